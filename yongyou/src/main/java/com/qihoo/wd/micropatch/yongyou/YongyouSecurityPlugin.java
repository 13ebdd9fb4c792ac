/*
 * Guards a servlet-based server by hooking its invoker servlet and reporting requests whose path
 * info points at the BeanShell servlet. The init method registers the hook before delegating to
 * the base class, and the hook's doBlock callback reads the request through reflection.
 * getMatchPatches names the class files whose presence makes the plugin apply, and getPluginId
 * ties the plugin to its shared signature constant.
 */
package com.qihoo.wd.micropatch.yongyou;

import com.qihoo.wd.micropatch.common.PluginSig;
import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionBuilder;
import com.qihoo.wd.micropatch.ipatch.message.IPatchParamCreator;
import com.qihoo.wd.micropatch.ipatch.message.TriggerType;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.xml.MPMatcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class YongyouSecurityPlugin extends IPatchAbstract {
    private static final Logger logger =  LogFactory.getLogger(YongyouSecurityPlugin.class);
    /**
     * The hook is built and applied on the shared hookActionManager before super.init runs, so it
     * is in place whatever the base initialisation returns.
     */
    @Override
    public boolean init(String config) {
        // Block requests routed to the BeanShell servlet through InvokerServlet
        new EZHookActionBuilder(hookActionManager).
                match("nc.bs.framework.server.InvokerServlet",
                        "doAction",
                        new String[]{"javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse"}
                ).
                action(new EZHookAction() {
                    @Override
                    public void doBlock() {
                        IPatchAssist param = getAssist();
                        Object request = param.getParam(0);
                        // Reflection is used because the request arrives as a plain Object; if the
                        // runtime class has no getPathInfo, the hook returns and lets the call
                        // proceed unreported.
                        Method getPathInfoMethod = ReflectUtils.getClassMethod(request.getClass(), "getPathInfo", new Class[]{});
                        if (getPathInfoMethod == null)
                            return;
                        String pathInfo = (String) ReflectUtils.ezInvokeMethod(getPathInfoMethod, request,new Object[] {});
                        // The matcher takes a map of rule kinds to pattern lists; here only a
                        // "regex" rule is given, and its escaped dots match literal dots only, so
                        // a path such as "/bsh.servlet.BshServlet" fits it.
                        final HashMap<String, ArrayList<String>> trafficDict = new HashMap<String, ArrayList<String>>() {
                            {
                                put("regex", new ArrayList<String>() {
                                    {
                                        add("bsh\\.servlet\\.BshServlet");
                                    }
                                });
                            }
                        };

                        if(MPMatcher.matcher(pathInfo,trafficDict)){
                            ArrayList<String> expr = new ArrayList<String>();
                            // The hooked method's name is the only expression attached to the
                            // report.
                            expr.add(param.getMethodName());
                            // On a match, a report is built from the hook's own assist object with
                            // return state 2, a fixed warning text and a method-call trigger, then
                            // sent.
                            new IPatchParamCreator(param)
                                    .getMsgBuilder()
                                    .confirmPlugin(YongyouSecurityPlugin.this)
                                    .confirmLogger(logger)
                                    .confirmReturnState(2)
                                    .confirmWindowsWarning("用友NC Bsh代码执行")
                                    .confirmTriggerType(TriggerType.TYPE_METHOD_CALL)
                                    .confirmExpr(expr)
                                    .send();
                        }
                    }
                }).apply();
        return super.init(config);
    }

    @Override
    public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> sha256Classes) {
        // Class files are given as slash-separated paths ending in .class; both servlets are
        // listed.
        String[] classNames = new String[]{
                "nc/bs/framework/server/InvokerServlet.class",
                "bsh/servlet/BshServlet.class"
        };
        // The single "all" feature is passed to the shared helper, which does the matching against
        // the hashed classes.
        String[] matchFeatures = new String[]{"all"};
        return getMatchPatchesHelper(sha256Classes,classNames,matchFeatures);
    }


    @Override
    public String getPluginId() {
        return PluginSig.YongyouSecuirty.getPluginId();
    }

}
