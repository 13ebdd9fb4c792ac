/*
 * Static helpers for plugins. They block a call by setting a marker Throwable as its return value
 * and convert to and from Base64, returning "" on failure. They also trim an array at a run of
 * zero bytes, flatten Properties and stack traces into strings, and read the Java specification
 * version once into a nested holder.
 */
package com.qihoo.wd.micropatch.ipatch;

import com.qihoo.wd.micropatch.logging.ILogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class IPatchPluginUtil {

    public static void init() {
    }

    /**
     * Marks the call as blocked by setting the shared EBlockable Throwable as its return value;
     * any failure is swallowed so the hook itself never throws.
     */
    public static void blockProcess(IPatchAssist assist, String pluginId, ILogger logger) {
        String message =  "The method " + assist.getMethodName() + " in the class " + assist.getClassName() + ", has been blocked by "+ pluginId;
        try{
            assist.setReturnValue(EBlockable.create(message));
        }
        catch (Throwable t){
        }
    }

    public static String encoderWithBase64(byte[] bytes) {
        try {
            return new String(Base64.encodeBase64(bytes));
        } catch (Throwable e) {
            return "";
        }
    }

    public static String decoderWithBase64(byte[] data) {
        try {
            // The decoded bytes become a String in the platform default charset.
            return new String(Base64.decodeBase64(data));
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * A counter rises on each zero byte and falls, never below 0, on each non-zero byte; when it
     * reaches 20 the array is cut at i - 19. For 5 data bytes followed by 20 zeros, the counter
     * hits 20 at i = 24, giving a 5-byte result. The 20 zeros need not be consecutive, and if 20
     * is never reached the same array is returned.
     */
    public static byte[] bytePurge(byte[] bytes){
        int index = 0;
        int cutCount = 0;
        for(int i=0; i<bytes.length; i++){
            if(bytes[i] == 0){
                cutCount++;
                if(cutCount == 20){
                    index = i;
                    break;
                }
            }else{
                if(cutCount > 0)
                    cutCount--;
            }
        }

        if(cutCount == 20){
            index -= 19;
            byte[] res = new byte[index];
            System.arraycopy(bytes,0,res,0,index);
            return res;
        }

        return bytes;
    }



    /**
     * Each entry becomes "key -> value". A non-String key or value throws ClassCastException,
     * which is caught, and the entries gathered so far are returned.
     */
    public static ArrayList getPropertiesList(Properties properties){
        ArrayList res = new ArrayList();
        try{

            Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
            Iterator<Map.Entry<Object, Object>> iterator = entrySet.iterator();

            while (iterator.hasNext()) {
                Map.Entry<Object, Object> entry = iterator.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                res.add(key+" -> "+value);
            }

            return res;
        }catch (Throwable t){
            return res;
        }
    }

    /**
     * Formats every frame as "class#method(line)", then returns the frames after the last
     * Spy.onMethodEnter frame, up to absolute index max (or to the end when max is -1). With 10
     * frames, onMethodEnter at index 2 and max 6, frames 3 to 5 are returned. Without a Spy frame,
     * enterCount stays 0, so frame 0 is always dropped. max must exceed that start position or
     * subList throws.
     */
    public static List getStackTraceList(StackTraceElement[] st, int max) {

        int enterCount = 0;

        List res = new ArrayList();
        int size = st.length;

        for (int i = 0; i < size; i++) {
            //过滤 onMethodEnter
            if(st[i].getClassName().equals("com.qihoo.wd.micropatch.spy.Spy")
                    && st[i].getMethodName().equals("onMethodEnter")){
                enterCount = i;
            }

            res.add(st[i].getClassName() + "#" + st[i].getMethodName() + "(" + st[i].getLineNumber() + ")");
        }

        if (max != -1) {
            size = Math.min(max, st.length);
        }

        return res.subList(enterCount+1, size);
    }


    /**
     * Holds the specification version, read once when the class initializes; parseFloat turns
     * "1.8" into 1.8f and "11" into 11f.
     */
    public static class JavaVersionCheck {

        private static final String VERSION_PROP_NAME = "java.specification.version";

        private static final String JAVA_VERSION_STR = System.getProperty(VERSION_PROP_NAME);

        private static final float JAVA_VERSION = Float.parseFloat(JAVA_VERSION_STR);

        public static String javaVersionStr() {
            return JAVA_VERSION_STR;
        }

        /**
         * Returns null when no properties are given.
         */
        public static String javaVersionStr(Properties systemProperties) {
            return null != systemProperties ? systemProperties.getProperty(VERSION_PROP_NAME) : null;
        }

        public static float javaVersion() {
            return JAVA_VERSION;
        }

        public static boolean isJava5() {
            return JAVA_VERSION_STR.equals("1.5");
        }

        public static boolean isJava6() {
            return JAVA_VERSION_STR.equals("1.6");
        }

        public static boolean isJava7() {
            return JAVA_VERSION_STR.equals("1.7");
        }

        public static boolean isJava8() {
            return JAVA_VERSION_STR.equals("1.8");
        }

        public static boolean isJava9() {
            return JAVA_VERSION_STR.equals("9");
        }

        public static boolean isLessThanJava9() {
            return JAVA_VERSION < 9;
        }

        public static boolean isGreaterThanJava6() {
            return JAVA_VERSION > 1.6f;
        }

        public static boolean isGreaterThanJava7() {
            return JAVA_VERSION > 1.7f;
        }

        public static boolean isGreaterThanJava8() {
            return JAVA_VERSION > 1.8f;
        }

        public static boolean isGreaterThanJava9() {
            // Compares against 1.9f: "1.8" (1.8f) gives false, while "9" (9f) and any later
            // version give true.
            return JAVA_VERSION > 1.9f;
        }

        public static boolean isGreaterThanJava11() {
            return JAVA_VERSION > 11f;
        }
    }
}
