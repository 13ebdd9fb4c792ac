/*
 * Watches the Log4j2 JNDI lookup path at runtime and reports the lookup strings it sees, and also
 * supplies SHA-256 hashes for matching JndiManager class files. init first applies plugin details
 * for the RCE and TomcatRequest signatures, then installs three enter-stage hooks:
 * Interpolator.lookup, JndiLookup.lookup and JndiManager.lookup. Each hook reads its String
 * argument and, if it qualifies, sends one message with a JNDI-expression trigger type, return
 * state 2 and this class's logger. Only after all three hooks are applied does init hand over to
 * the superclass. getMatchPatches passes the class path and hash list to a shared helper.
 */
package com.qihoo.wd.micropatch.log4j2;

import com.qihoo.wd.micropatch.common.PluginSig;
import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionBuilder;
import com.qihoo.wd.micropatch.ipatch.hook.HookStage;
import com.qihoo.wd.micropatch.ipatch.hook.PluginActionBuilder;
import com.qihoo.wd.micropatch.ipatch.hook.PluginDetail;
import com.qihoo.wd.micropatch.ipatch.hook.PluginDetailBuilder;
import com.qihoo.wd.micropatch.ipatch.message.IPatchParamCreator;
import com.qihoo.wd.micropatch.ipatch.message.TriggerType;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Log4ShellPlugin extends IPatchAbstract {

    /**
     * Passed to every hook's message through confirmLogger, so all three hooks report under this
     * class.
     */
    private static final Logger logger = LogFactory.getLogger(Log4ShellPlugin.class);

    /**
     * Archive entry path, in slash form with the .class suffix, that getMatchPatches looks up in
     * the scanned class map; it is the same string getClassName returns.
     */
    private static final String[] checkClassList = new String[]{"org/apache/logging/log4j/core/net/JndiManager.class"};

    /**
     * Hex SHA-256 digests handed with checkClassList to getMatchPatchesHelper, which compares them
     * against the hashed JndiManager entry.
     */
    private static final String[] sha256BlackList = new String[]{
            "1fa92c00fa0b305b6bbe6e2ee4b012b588a906a20a05e135cbe64c9d77d676de",
            "ae950f9435c0ef3373d4030e7eff175ee11044e584b7f205b7a9804bbe795f9c",
            "3bff6b3011112c0b5139a5c3aa5e698ab1531a2f130e86f9e4262dd6018916d7",
            "6540d5695ddac8b0a343c2e91d58316cfdbfdc5b99c6f3f91bc381bc6f748246",
            "c3e95da6542945c1a096b308bf65bbd7fcb96e3d201e5a2257d85d4dedc6a078",
            "293d7e83d4197f0496855f40a7745cfcdd10026dc057dfc1816de57295be88a6",
            "293d7e83d4197f0496855f40a7745cfcdd10026dc057dfc1816de57295be88a6",
            "1fa92c00fa0b305b6bbe6e2ee4b012b588a906a20a05e135cbe64c9d77d676de",
            "764b06686dbe06e3d5f6d15891250ab04073a0d1c357d114b7365c70fa8a7407",
            "293d7e83d4197f0496855f40a7745cfcdd10026dc057dfc1816de57295be88a6",
            "c3e95da6542945c1a096b308bf65bbd7fcb96e3d201e5a2257d85d4dedc6a078",
            "3bff6b3011112c0b5139a5c3aa5e698ab1531a2f130e86f9e4262dd6018916d7",
            "ae950f9435c0ef3373d4030e7eff175ee11044e584b7f205b7a9804bbe795f9c",
            "5210e6aae7dd8a61cd16c56937c5f2ed43941487830f46e99d0d3f45bfa6f953",
            "1584b839cfceb33a372bb9e6f704dcea9701fa810a9ba1ad3961615a5b998c32",
            "3bff6b3011112c0b5139a5c3aa5e698ab1531a2f130e86f9e4262dd6018916d7",
            "c3e95da6542945c1a096b308bf65bbd7fcb96e3d201e5a2257d85d4dedc6a078",
            "`77323460255818f4cbfe180141d6001bfb575b429e00a07cbceabd59adf334d6`",
            "1584b839cfceb33a372bb9e6f704dcea9701fa810a9ba1ad3961615a5b998c32",
            "293d7e83d4197f0496855f40a7745cfcdd10026dc057dfc1816de57295be88a6",
            "b1960d63a3946f9e16e1920624f37c152b58b98932ed04df99ed5d9486732afb",
            "77323460255818f4cbfe180141d6001bfb575b429e00a07cbceabd59adf334d6",
            "6540d5695ddac8b0a343c2e91d58316cfdbfdc5b99c6f3f91bc381bc6f748246",
            "ae950f9435c0ef3373d4030e7eff175ee11044e584b7f205b7a9804bbe795f9c",
            "c3e95da6542945c1a096b308bf65bbd7fcb96e3d201e5a2257d85d4dedc6a078",
            "6540d5695ddac8b0a343c2e91d58316cfdbfdc5b99c6f3f91bc381bc6f748246",
            "1584b839cfceb33a372bb9e6f704dcea9701fa810a9ba1ad3961615a5b998c32",
            "293d7e83d4197f0496855f40a7745cfcdd10026dc057dfc1816de57295be88a6",
            "db07ef1ea174e000b379732681bd835cfede648a7971bf4e9a0d31981582d69e",
            "293d7e83d4197f0496855f40a7745cfcdd10026dc057dfc1816de57295be88a6"};

    /**
     * Returns the same path as the single entry of checkClassList, so the two must be changed
     * together.
     */
    public String getClassName() {
        return "org/apache/logging/log4j/core/net/JndiManager.class";
    }

    /**
     * Order matters: the plugin details and all hooks are applied before super.init runs, and its
     * result is what init returns.
     */
    @Override
    public boolean init(String config) {
        // Both details set block and trace, and are applied as one chain through the shared
        // hookActionManager.
        PluginActionBuilder builder = new PluginActionBuilder(hookActionManager);
        builder.plugin(
                new PluginDetail[]{new PluginDetailBuilder().pluginId(PluginSig.RCE.getPluginId()).block(true).trace(true).build()}
        ).plugin(
                new PluginDetail[]{new PluginDetailBuilder().pluginId(PluginSig.TomcatRequest.getPluginId()).block(true).trace(true).build()}
        ).apply();

        // The parameter types are given as one comma-joined string inside the array, not as two
        // elements.
        EZHookActionBuilder hookActionBuilder = new EZHookActionBuilder(hookActionManager);
        hookActionBuilder.match(
                "org.apache.logging.log4j.core.lookup.Interpolator",
                "lookup",
                new String[]{"org.apache.logging.log4j.core.LogEvent,java.lang.String"}
        ).stages(
                new HookStage[]{HookStage.ENTER}
        ).action(new EZHookAction() {
            public void doBlock() {
                IPatchAssist patchAssist = this.getAssist();
                // Index 1 is the String key, because index 0 is the LogEvent in this two-argument
                // signature.
                String expr = (String) patchAssist.getParam(1);
                // The check ignores case and needs no colon, so "JNDI:x" and "jndix" are both
                // reported while "env:HOME" is not. No try/catch surrounds this, unlike the third
                // hook.
                if(expr.toLowerCase().startsWith("jndi")){
                    // The message takes a list of expressions, so the one key is wrapped in a
                    // single-element list.
                    ArrayList<String> exprList = new ArrayList<String>();
                    exprList.add(expr);
                    IPatchParamCreator paramCreator = new IPatchParamCreator(patchAssist);
                    paramCreator.getMsgBuilder()
                            .confirmPlugin(Log4ShellPlugin.this)
                            .confirmLogger(Log4ShellPlugin.logger)
                            .confirmReturnState(2)
                            .confirmWindowsWarning("CVE-2021-44228")
                            .confirmTriggerType(TriggerType.TYPE_JNDI_EXPR)
                            .confirmExpr(exprList)
                            .send();
                }
            }
        }).apply();
        // Each hook gets its own builder, built on the same hookActionManager as the first.
        hookActionBuilder = new EZHookActionBuilder(hookActionManager);
        hookActionBuilder.match(
                "org.apache.logging.log4j.core.lookup.JndiLookup",
                "lookup",
                new String[]{"java.lang.String"}
        ).stages(
                new HookStage[]{HookStage.ENTER}
        ).action(new EZHookAction() {
            public void doBlock() {
                IPatchAssist patchAssist = this.getAssist();
                // With one String parameter, index 0 is the whole argument.
                String expr = (String) patchAssist.getParam(0);
                // Here there is no prefix test: any non-empty argument is reported, and "" is
                // skipped.
                if (expr.length() > 0) {
                    ArrayList<String> exprList = new ArrayList<String>();
                    exprList.add(expr);
                    IPatchParamCreator paramCreator = new IPatchParamCreator(patchAssist);
                    paramCreator.getMsgBuilder()
                            .confirmPlugin(Log4ShellPlugin.this)
                            .confirmLogger(Log4ShellPlugin.logger)
                            .confirmReturnState(2)
                            .confirmWindowsWarning("CVE-2021-44228")
                            .confirmTriggerType(TriggerType.TYPE_JNDI_EXPR)
                            .confirmExpr(exprList)
                            .send();
                }
            }
        }).apply();
        // This hook watches JndiManager.lookup, the same class that checkClassList and
        // getClassName name.
        hookActionBuilder = new EZHookActionBuilder(hookActionManager);
        hookActionBuilder.match(
                "org.apache.logging.log4j.core.net.JndiManager",
                "lookup",
                new String[]{"java.lang.String"}
        ).stages(
                new HookStage[]{HookStage.ENTER}
        ).action(new EZHookAction() {
            public void doBlock() {
                IPatchAssist patchAssist = this.getAssist();
                String name = (String) patchAssist.getParam(0);
                // Catching Throwable keeps any failure while reading or reporting the name, such
                // as a NullPointerException when it is null, inside this action.
                try {
                    if (name.length() > 0) {
                        ArrayList<String> exprList = new ArrayList<String>();
                        exprList.add(name);
                        IPatchParamCreator paramCreator = new IPatchParamCreator(patchAssist);
                        // Same fields as the other two hooks; only the builder call order differs,
                        // with the trigger type set before the return state.
                        paramCreator.getMsgBuilder()
                                .confirmPlugin(Log4ShellPlugin.this)
                                .confirmLogger(Log4ShellPlugin.logger)
                                .confirmTriggerType(TriggerType.TYPE_JNDI_EXPR)
                                .confirmReturnState(2)
                                .confirmWindowsWarning("CVE-2021-44228")
                                .confirmExpr(exprList)
                                .send();
                    }
                } catch (Throwable t) {
                    //ignore
                }
            }
        }).apply();
        // Runs after every hook above has been applied.
        return super.init(config);
    }


    /**
     * Delegates with this plugin's fixed class list and hash list; the map keys are class entry
     * paths, as in checkClassList.
     */
    public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> targetClassInfoMap) {
        return getMatchPatchesHelper(targetClassInfoMap, checkClassList, sha256BlackList);
    }

    /**
     * Reports under the CVE_2021_44228 signature, not the RCE or TomcatRequest ids whose details
     * init applies.
     */
    public String getPluginId() {
        return PluginSig.CVE_2021_44228.getPluginId();
    }
}
