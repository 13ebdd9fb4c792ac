/*
 * Concrete IPatchAssist that carries one intercepted call's state: arguments, receiver, return
 * value, return state, exception, check result, and the match structure that names the class,
 * method and descriptor. Messages and enable checks go through NativeMsg, which is fetched only on
 * Windows. A shared instance is lazily created and registered with the singleton registry, while
 * the public constructors allow separate instances too. The match structure must be set before the
 * name and descriptor getters are used, and the parameter array before any parameter access, or
 * they throw NullPointerException.
 */
package com.qihoo.wd.micropatch.ipatch;

import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.trace.CheckRes;

public class PatchAssistImpl implements IPatchAssist,IPatchSingleton {
    private static volatile PatchAssistImpl patchAssistImpl;
    private NativeMsg nativeMsg_;
    protected Object[] paramArray;

    protected Object mayThis;
    protected Object returnValue;
    protected Throwable exception;
    /**
     * 0 at construction and after release; hooks set other values through setReturnState, and the
     * caller reads them with getReturnState.
     */
    protected int returnState;

    String pluginId_;

    String className_;
    String methodName_;
    String descriptor_;

    PluginMatchStructure pluginMatchStructure_;
    CheckRes checkRes;


    public static PatchAssistImpl getPatchAssistImpl(){
        if(patchAssistImpl == null) {
            synchronized (PatchAssistImpl.class) {
                if(patchAssistImpl == null) {
                    patchAssistImpl = new PatchAssistImpl();
                    IPatchSingletonAbstract.getInstance().appendSingleton(patchAssistImpl);
                }
            }
        }
        return patchAssistImpl;
    }

    public static boolean isWindows(){
        // Throws NullPointerException if the os.name property is absent.
        if (System.getProperties().getProperty("os.name").toUpperCase().contains("WINDOWS")){
            return true;
        }
        return false;
    }

    public static boolean isLinux(){
        if (System.getProperties().getProperty("os.name").toUpperCase().contains("LINUX")){
            return true;
        }
        return false;
    }


    public void setNativeMsg(NativeMsg nativeMsg){
        this.nativeMsg_ = nativeMsg;
    }

    public void setPluginId(String pluginId){
        this.pluginId_ = pluginId;
    }

    public String getPluginId(){
        return this.pluginId_;
    }

    public void setPluginMatchStructure(PluginMatchStructure pluginMatchStructure){
        this.pluginMatchStructure_ = pluginMatchStructure;
    }

    public PluginMatchStructure getPluginMatchStructure(){
        return this.pluginMatchStructure_;
    }

    public String getClassName() {
        return pluginMatchStructure_.getJavaClassName();
    }

    public String getMethodName() {
        return pluginMatchStructure_.getJavaMethodName();
    }

    public void setCheckRes(CheckRes checkRes){
        this.checkRes = checkRes;
    }

    public CheckRes getCheckRes(){
        return this.checkRes;
    }

    /**
     * Off Windows every patch counts as enabled. On Windows an id starting with "0000" is enabled
     * without asking native code; otherwise it is enabled only when native isEnable returns 1. An
     * Exception in the inner block, such as a null nativeMsg_ or patchId, gives false. The outer
     * handler only sees failures of the OS check, and then logs and enables. Errors such as
     * UnsatisfiedLinkError are caught by neither block.
     */
    public boolean isPatchEnable(String patchId, int type) {
        try{
            //非windows 全启用
            if (!isWindows()){
                return true;
            }

            try {
                if(patchId.startsWith("0000") ){//支持 0000 id
                    return true;
                }

                if (nativeMsg_.isEnable(patchId,type)== 1){
                    return true;
                }else {
                    return false;
                }
            } catch (Exception e){
            }

            return false;

        } catch (Exception e){
            LogFactory.getLogger(PatchAssistImpl.class).fatal(e, "Preferences.systemRoot().node wdjavapatch Exception : " + e.getMessage() + "\n");
            return true;
        }

    }

    public boolean sendMsg(String line) {
        // Wraps the caller's fragment as the value of "sata", e.g. {"a":1} becomes {"sata":
        // {"a":1}}. The fragment is not escaped, so it must already be valid JSON. The native type
        // is 3 at debug level above 0 and 1 otherwise. Any Throwable, including a null nativeMsg_
        // off Windows, gives false.
        line = "{\"sata\": " + line + "}";
        try{
            if(LogAttributes.getDebugLevel() > 0 ){
                return nativeMsg_.sendMsg(line, 3);
            } else {
                return nativeMsg_.sendMsg(line, 1);
            }
        }
        catch (Throwable e){
            return false;
        }
    }

    /**
     * Builds the JSON by hand: type "x", content 7, show true and canIgnore false give
     * {"wnd":{"name":"x", "wnd":1,"patchid":7,"showonce":0}}. The type goes inside quotes and the
     * content is inserted raw, both unescaped. There is no catch here, so a null nativeMsg_ on
     * Windows, e.g. after release, throws.
     */
    public boolean showWarningWnd(String type, String content, boolean canIgnore, boolean show) {

        if (isWindows()){
            StringBuilder json = new StringBuilder();
            json.append("{\"wnd\":{\"name\":\"");
            json.append(type);
            json.append("\", \"wnd\":");
            if(show){
                json.append("1,\"patchid\":");
            }else {
                json.append("0,\"patchid\":");
            }

            json.append(content);
            json.append(",\"showonce\":");
            if(canIgnore){
                json.append("1}}");
            }else {
                json.append("0}}");
            }

            return nativeMsg_.sendMsg(json.toString(), 1);
        }

        return false;
    }

    public void setParamArray(Object[] paramArray){
        this.paramArray = paramArray;
    }

    public void setThis(Object mayThis){
        this.mayThis = mayThis;
    }

    public PatchAssistImpl() {
        // nativeMsg_ is always null inside a constructor, so only the Windows test decides; off
        // Windows it stays null.
        if (nativeMsg_ == null && isWindows()){
            nativeMsg_ = NativeMsg.getNativeMsg();
        }
        returnState = 0;
    }

    public PatchAssistImpl(Object object) {
        if (nativeMsg_ == null && isWindows()){
            nativeMsg_ = NativeMsg.getNativeMsg();
        }
        returnState = 0;
        this.returnValue = object;
    }

    public void setException(Throwable exception){
        this.exception = exception;
    }

    public Throwable getException(){
        return this.exception;
    }

    public int getParamCount() {
        return this.paramArray.length;
    }

    public Object getParam(int pos) {
        // An index past the end gives null; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (pos < this.paramArray.length) return this.paramArray[pos];
        else
            return null;
    }

    public Object getThis() {
        return this.mayThis;
    }

    public String getDescriptor() {
        return pluginMatchStructure_.getJavaParamsDescriptor();
    }

    public Object getReturnValue() {
        return this.returnValue;
    }

    public int getReturnState(){
        return this.returnState;
    }

    public boolean changeParam(int i, Object o) {
        // Returns true only when the slot was written; an index past the end is rejected, while a
        // negative index throws.
        if (i < this.paramArray.length) {
            this.paramArray[i] = o;
            return true;
        }
        return false;
    }

    public void setReturnValue(Object o) {
        this.returnValue = o;
    }

    public void setReturnState(int state) {
        this.returnState = state;
    }

    /**
     * Clears the per-call state, and the static reference when this is the shared instance;
     * pluginMatchStructure_, pluginId_ and exception are kept.
     */
    public void release(){
        checkRes = null;
        if (patchAssistImpl == this) {
            patchAssistImpl = null;
        }
        mayThis = null;
        returnState = 0;
        returnValue = null;
        paramArray = null;
        // Afterwards sendMsg returns false, and on Windows isPatchEnable returns false for ids not
        // starting with "0000", until setNativeMsg supplies a NativeMsg again.
        nativeMsg_ = null;
    }


}
