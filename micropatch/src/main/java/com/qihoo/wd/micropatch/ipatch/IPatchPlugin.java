/*
 * Basic plugin contract: version, init from a config string, class and target-name matching, the
 * three method hook callbacks, and the plugin id.
 */
package com.qihoo.wd.micropatch.ipatch;

public interface IPatchPlugin {

    public String getVersion();

    public boolean init(String config);

    public boolean isClassMatch(String name);

    public boolean isMatch(String targetName);

    public void handleMethodEnter(IPatchAssist args);

    public void handleMethodLeave(IPatchAssist args);

    public void handleMethodThrows(IPatchAssist args);

    public String getPluginId();
}
