package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.ipatch.ExtIPatchPlugin;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.PatchAssistImpl;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.spy.Spy;
import com.qihoo.wd.micropatch.spy.SpyHandler;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Bridges spy callbacks to the loaded plugin and turns the plugin's return state into a Spy.Ret.
 * State 0 lets the method run on, 1 returns the value, and any other state throws the value as a
 * Throwable.
 */
public class PluginHandler implements SpyHandler {


    private final ExtIPatchPlugin plugin_;
    private static volatile PluginHandler pluginHandler;
    private static final Logger logger = LogFactory.getLogger(PluginHandler.class);

    public static PluginHandler getPluginHandler(String np, ExtIPatchPlugin plugin) {
        // Each call replaces the shared instance; np is not stored.
        pluginHandler = new PluginHandler(np,plugin);
        return pluginHandler;
    }

    private PluginHandler(String np, ExtIPatchPlugin plugin) {
        this.plugin_ = plugin;
    }

    /**
     * Callback when a methods enter
     * Possible implementation: look for class_name method_name, forbid call and return.
     *
     * @param arrParam         args
     * @param className        the class name of Spy Method
     * @param methodName       the method name of Spy Method
     * @param paramsDescriptor the descriptor of Spy Method
     * @param uniqueSign       the unique sign of Spy Method
     * @param mayThis          the this of Spy Method
     * @return the handled result
     */
    public Spy.Ret handleMethodEnter(Object[] arrParam,
                                     String className,
                                     String methodName,
                                     String paramsDescriptor,
                                     String uniqueSign,
                                     Object mayThis) {

        PatchAssistImpl assist = new PatchAssistImpl();
        //convert
        assist.setParamArray(arrParam);
        assist.setThis(mayThis);
        assist.setReturnValue(null);
        assist.setReturnState(0);
        assist.setClassName(className);
        assist.setMethodName(methodName);
        assist.setDescriptor(paramsDescriptor);

        try {


            // Looked up by name on every call. A missing method or any Throwable from the plugin
            // ends in the catch, and the spied method then runs unchanged.
            Method method = plugin_.getClass().getMethod("handleMethodEnter", IPatchAssist.class);
            // When the plugin is disabled for this sign, the state stays at 0.
            if (RuntimeInfo.getRuntimeInfo().getPlugins(uniqueSign).getPluginEnable()) {
                //根据配置和 spySign 注册情况 决定 return_state
                method.invoke(plugin_,assist);

                //是否在运行时检测到父节点为block,若是block,拦截请求
                int enabledRoots = 0;
                ArrayList<String> parentIds = plugin_.getRootPluginId();
                // Counts the root plugins for which isPatchEnable(rootId, 1) holds; empty root ids
                // are skipped.
                for (String rootId :parentIds){
                    if (rootId.length()==0)
                        continue;
                    if (assist.isPatchEnable(rootId,1))
                        enabledRoots += 1;
                }

                // With no blocking root, the call passes through unless this sign itself is
                // enabled.
                if (enabledRoots == 0 && !assist.isPatchEnable(uniqueSign,1))
                    assist.setReturnState(0);

                // A plugin that has any roots acts only when at least one of them blocks. For
                // example, roots ["", "A"] with A not enabled give state 0 even if this sign is
                // enabled.
                if (enabledRoots == 0 && parentIds.size() > 0)
                    assist.setReturnState(0);

                // State 2 is replaced by the return state configured for this sign.
                if (assist.getReturnState() == 2)
                    assist.setReturnState(RuntimeInfo.getRuntimeInfo().getPlugins(uniqueSign).getReturnState());
            }
        } catch (Throwable e) {
            logger.fatal(e,"plugin.handleMethodEnter call fail -----------");
            if (RuntimeInfo.getRuntimeInfo().getDebugMode())
                e.printStackTrace();
            return Spy.Ret.newInstanceForNone();
        }

        // State and value are read before the assist is released.
        int returnState = assist.getReturnState();
        Object value = assist.getReturnValue();
        assist.release();

        if (returnState == 0)
            return Spy.Ret.newInstanceForNone();
        else if (returnState == 1)
            return Spy.Ret.newInstanceForReturn(value);
        // A value that is not a Throwable fails this cast, which sits outside the try.
        return Spy.Ret.newInstanceForThrows((Throwable) value);
    }

    /**
     * Callback when a method is executed and will return
     *
     * @param object the return value of Spy Method
     * @return the handled result
     */
    public Spy.Ret handleOnReturn(Object object) {

        return handleOnEnd(object,true);
    }

    private Spy.Ret handleOnEnd(Object object,boolean isReturn){

        return Spy.Ret.newInstanceForNone();
    }


    /**
     * Callback when a method is leave(normally or abnormally)
     *
     * @param ret              the return value of Spy Method
     * @param arrParam         args
     * @param className        the class name of Spy Method
     * @param methodName       the method name of Spy Method
     * @param paramsDescriptor the descriptor of Spy Method
     * @param uniqueSign       the unique sign of Spy Method
     * @return the handled result
     */
    public Spy.Ret handleMethodLeave(Object ret, Object[] arrParam,
                                     String className, String methodName, String paramsDescriptor,
                                     String uniqueSign, Object mayThis) {

        PatchAssistImpl assist = new PatchAssistImpl();
        assist.setParamArray(arrParam);
        assist.setThis(mayThis);
        assist.setReturnValue(null);
        assist.setReturnState(0);
        assist.setClassName(className);
        assist.setMethodName(methodName);
        assist.setDescriptor(paramsDescriptor);

        try {
            Method method = plugin_.getClass().getMethod("handleMethodLeave", IPatchAssist.class);
            // Unlike the enter path, there is no plugin-enable check and no root check here.
            method.invoke(plugin_, assist);
        } catch (Exception e) {
            logger.fatal(e,"plugin.handleMethodLeave call fail -----------");
            return Spy.Ret.newInstanceForNone();
        }
        logger.info("plugin.handleMethodLeave return "+String.valueOf(assist.getReturnState()));
        if (assist.getReturnState() == 0)
            return Spy.Ret.newInstanceForNone();
        else if (assist.getReturnState() == 1)
            return Spy.Ret.newInstanceForReturn(assist.getReturnValue());
        // Maps the state to a Spy.Ret the same way as on enter.
        return Spy.Ret.newInstanceForThrows((Throwable) assist.getReturnValue());
    }

}
