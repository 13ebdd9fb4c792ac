/*
 * Bean of three strings for one sub-plugin entry; Config.hashCode requires pluginId, block and
 * trace to be non-null whenever the plugin lists sub-plugins.
 */
package com.qihoo.wd.micropatch.yml;

/**
 * Child-subPlugins
 */
public class SubPlugin {

  private String pluginId;
  private String block;
  private String trace;

  public String getPluginId() {

    return pluginId;
  }

  public void setPluginId(String pluginId) {

    this.pluginId = pluginId;
  }

  public String getBlock() {

    return block;
  }

  public void setBlock(String block) {

    this.block = block;
  }

  public String getTrace() {

    return trace;
  }

  public void setTrace(String trace) {

    this.trace = trace;
  }

}
