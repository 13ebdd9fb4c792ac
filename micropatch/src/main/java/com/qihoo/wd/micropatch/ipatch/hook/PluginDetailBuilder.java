/*
 * Fills one PluginDetail through chained setters; build returns that same instance on every call,
 * or null when the id is the empty string, which PluginActionBuilder.plugin then skips.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

public class PluginDetailBuilder {
    private PluginDetail pluginDetail = new PluginDetail();
    public PluginDetailBuilder(){ }

    public PluginDetailBuilder pluginId(String pid){
        this.pluginDetail.pluginId = pid;
        return this;
    }

    public PluginDetailBuilder block (boolean t){
        this.pluginDetail.block = t;
        return this;
    }

    public PluginDetailBuilder trace(boolean t){
        this.pluginDetail.trace = t;
        return this;
    }

    public PluginDetail build(){
        if ("".equals(this.pluginDetail.pluginId)){
            return null;
        }
        return this.pluginDetail;
    }

}
