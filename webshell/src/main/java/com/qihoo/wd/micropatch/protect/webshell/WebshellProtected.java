/*
 * Sets up a patch that switches on a fixed set of plugins in the hook action manager and then
 * reports one patch for matching. init registers the plugin settings before handing config to the
 * parent init. getMatchPatches builds its single entry from getPluginId, so the map key and the
 * plugin id always agree.
 */
package com.qihoo.wd.micropatch.protect.webshell;

import com.qihoo.wd.micropatch.common.PluginSig;
import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;
import com.qihoo.wd.micropatch.ipatch.hook.PluginActionBuilder;
import com.qihoo.wd.micropatch.ipatch.hook.PluginDetail;
import com.qihoo.wd.micropatch.ipatch.hook.PluginDetailBuilder;
import com.qihoo.wd.micropatch.logging.ILogger;
import com.qihoo.wd.micropatch.logging.LogFactory;

import java.util.LinkedHashMap;

public class WebshellProtected extends IPatchAbstract {
    private static ILogger logger = LogFactory.getLogger(WebshellProtected.class);

    public WebshellProtected() {
    }

    /**
     * The config string is not read here; it is only passed to the parent, and the parent's result
     * is returned unchanged. Each plugin call receives a one-element array, so adding a plugin
     * means appending one more such call before apply.
     */
    @Override
    public boolean init(String config) {
        // Builds one entry per plugin id, twelve in all, each with block and trace set to true, on
        // a builder bound to hookActionManager. apply() runs before the parent init receives config.
        new PluginActionBuilder(hookActionManager).plugin(new PluginDetail[]{
                new PluginDetailBuilder().pluginId(PluginSig.RCE.getPluginId()).block(true).trace(true).build()
        }).plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.FileWrite.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.Native.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.CodeSecurity.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.TomcatRequest.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.WebLogicRequest.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.JettyRequest.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.UndertowRequest.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.CVE_2023_0669.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.CVE_2022_36537.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.SeeyonSecurity.getPluginId()).block(true).trace(true).build()
                })
                .plugin(new PluginDetail[]{
                        new PluginDetailBuilder().pluginId(PluginSig.YongyouSecuirty.getPluginId()).block(true).trace(true).build()
                }).apply();
        return super.init(config);
    }

    /**
     * The targetClassInfoMap argument is never consulted, so the result is the same for any input,
     * including an empty or null map. A fresh map is returned on every call, so callers can change
     * it without touching later results.
     */
    public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> targetClassInfoMap) {
        LinkedHashMap<String, String> matchPatches = new LinkedHashMap<String, String>();

        // The key comes from getPluginId rather than a literal, so a subclass that overrides
        // getPluginId changes this key too. For example, the default call yields one entry mapping
        // the WebShellProtected id to "WebShell_Default".
        matchPatches.put(this.getPluginId(), "WebShell_Default");

        return matchPatches;
    }

    /**
     * Returns a fixed id from PluginSig, so every instance reports the same value, and it serves
     * as the key in getMatchPatches.
     */
    public String getPluginId() {
        return PluginSig.WebShellProtected.getPluginId();
    }
}
