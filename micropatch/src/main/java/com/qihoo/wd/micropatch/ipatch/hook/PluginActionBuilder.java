/*
 * Stores plugin details in the manager's id map, skipping nulls; a repeated id replaces the
 * earlier detail, and a null id makes ConcurrentHashMap.put throw.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

public class PluginActionBuilder {
    private EZHookActionManager hookActionManager;
    public PluginActionBuilder(EZHookActionManager hookManager){
        this.hookActionManager = hookManager;
    }
    public PluginActionBuilder plugin(PluginDetail... plugin){
        for (PluginDetail p:plugin){
            if (p == null){continue;}
            this.hookActionManager.getPdm().put(p.pluginId,p);
        }
        return this;
    }
    public void apply(){
    }
}
