/*
 * Guards the JVM's instrumentation entry points by hooking the native retransform and redefine
 * methods of sun.instrument.InstrumentationImpl on entry and sending a message built from the call
 * when they fire. init stores the plugin's own agent handle, which the retransform hook reads at
 * call time to let that agent through. The redefine hook does no such check.
 */
package com.qihoo.wd.micropatch.basic;

import com.qihoo.wd.micropatch.common.CastUtils;
import com.qihoo.wd.micropatch.common.PluginSig;
import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionBuilder;
import com.qihoo.wd.micropatch.ipatch.hook.HookStage;
import com.qihoo.wd.micropatch.ipatch.message.IPatchParamCreator;
import com.qihoo.wd.micropatch.ipatch.message.TriggerType;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 代码安全防护
 */
public class CodeSecurityPlugin extends IPatchAbstract {
    /**
     * Decimal text of this plugin's agent handle, parsed to a long on every intercepted
     * retransform call.
     */
    private String nativeAgentStr = "";
    private static final Logger logger = LogFactory.getLogger(CodeSecurityPlugin.class);

    @Override
    public boolean init(String nativeAgent) {

        // Stored before the hooks are registered, because the retransform action reads this field
        // each time it fires.
        this.nativeAgentStr = nativeAgent;
        // Matches retransformClasses0 with a single signature string "long,java.lang.Class[]",
        // acting only at the ENTER stage.
        new EZHookActionBuilder(hookActionManager)
                .match("sun.instrument.InstrumentationImpl",
                        "retransformClasses0",
                        new String[]{"long,java.lang.Class[]"})
                .stages(new HookStage[]{HookStage.ENTER})
                .action(new EZHookAction() {
                    public void doBlock() {
                        IPatchAssist assist = getAssist();
                        // Any failure here, such as a bad cast or an unparsable handle, is
                        // swallowed, so no message is sent for that call.
                        try {
                            // Parameter 0 is the native agent handle of the caller. It is compared
                            // with the plugin's own parsed handle, so a call carrying handle 7
                            // when the plugin holds 7 sends nothing.
                            long callerAgent = CastUtils.toLong(assist.getParam(0));
                            long ownAgent = Long.parseLong(nativeAgentStr);
                            // calls from this plugin's own agent are allowed
                            if (ownAgent != callerAgent) {
                                // The message carries return state 2, the warning text, a
                                // method-call trigger type and the native method name as its
                                // expression.
                                IPatchParamCreator iPatchParamCreator = new IPatchParamCreator(assist);
                                iPatchParamCreator.getMsgBuilder()
                                        .confirmLogger(logger)
                                        .confirmPlugin(CodeSecurityPlugin.this)
                                        .confirmReturnState(2)
                                        .confirmWindowsWarning("不允许的Agent注入")
                                        .confirmTriggerType(TriggerType.TYPE_METHOD_CALL)
                                        .confirmExpr(new ArrayList<String>(){{add("retransformClasses0");}})
                                        .send();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                })
                .apply();

        // Unlike the hook above, this one compares no handle, so every redefineClasses0 call sends
        // a message, including one from this plugin's own agent.
        new EZHookActionBuilder(hookActionManager)
                .match("sun.instrument.InstrumentationImpl",
                        "redefineClasses0",
                        new String[]{"long,java.lang.Class[]"})
                .stages(new HookStage[]{HookStage.ENTER})
                .action(new EZHookAction() {
                    public void doBlock() {
                        IPatchAssist assist = getAssist();
                        IPatchParamCreator iPatchParamCreator = new IPatchParamCreator(assist);
                        iPatchParamCreator.getMsgBuilder()
                                .confirmLogger(logger)
                                .confirmPlugin(CodeSecurityPlugin.this)
                                .confirmReturnState(2)
                                .confirmWindowsWarning("不允许的Agent注入")
                                .confirmTriggerType(TriggerType.TYPE_METHOD_CALL)
                                .confirmExpr(new ArrayList<String>(){{add("redefineClasses0");}})
                                .send();
                    }
                })
                .apply();

        // The superclass result is returned only after both hooks are applied.
        return super.init(nativeAgent);
    }

    public String getPluginId() {
        return PluginSig.CodeSecurity.getPluginId();
    }

    /**
     * Returns null and maps no class patches; the plugin acts only through the hooks set up in
     * init.
     */
    public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> sha256Classes) {
        return null;
    }
}
