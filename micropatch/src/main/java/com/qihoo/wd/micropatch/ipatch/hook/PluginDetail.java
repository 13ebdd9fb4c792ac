/*
 * Mutable holder pairing plugin and root plugin ids with block and trace flags.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

public class PluginDetail {
    public String pluginId;
    public boolean block;
    public boolean trace;
    public String rootPluginId;
}
