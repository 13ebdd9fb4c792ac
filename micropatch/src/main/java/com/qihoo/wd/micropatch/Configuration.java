package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide settings holder, built once from the first map given to getConfiguration(Map) and
 * registered with the singleton registry.
 */
public class Configuration implements IPatchSingleton {

    private static Configuration configuration;
    private Map configMap = new LinkedHashMap();
    private final Map localPluginInfo = new ConcurrentHashMap();

    private final Map pluginCfg = new ConcurrentHashMap();

    public static Configuration getConfiguration() {
        return configuration;
    }

    public Map getConfigMap() {
        return configMap;
    }

    public Map getLocalPluginInfo() {
        return localPluginInfo;
    }

    public String getLogPath() {
        return (String)configMap.get("mp_log_path");
    }

    public String getMPHome() {
        return (String)configMap.get("mpHome");
    }

    /**
     * Paths are plain concatenation, so mpHome must already end with a separator; for example
     * "/opt/mp/" gives "/opt/mp/zerojp.xml".
     */
    public String getPluginConfigXml() {
        return getMPHome() + "zerojp.xml";
    }

    public String getRuntimeXml() {
        return getMPHome() + "runtime.jar";
    }

    public String getUpdateXml() {
        return getMPHome() + "update.xml";
    }

    public String getPluginHome() {
        return PluginPathUtil.buildPluginPath(getMPHome(), "", "");
    }

    public String getPluginHandlerHome() {
        return PluginPathUtil.buildPluginPath(getMPHome(),"","MPPluginSpy");
    }

    public String getAgentCoreVersion() {
        return "1.0.0";
    }

    /**
     * Returns true for every id, including null.
     */
    public boolean isPluginEnable(String pluginId) {
        return true;
    }

    /**
     * Entries are copied into an insertion-ordered map, so later changes to the caller's map are
     * not seen here.
     */
    private Configuration(Map config) {
        configMap.putAll(config);
    }

    /**
     * Only the first call's map is used; maps passed once an instance exists are ignored.
     */
    public static synchronized Configuration getConfiguration(Map config) {

        if (configuration == null) {
            synchronized (Configuration.class) {

                if (configuration == null) {
                    configuration = new Configuration(config);
                    IPatchSingletonAbstract.getInstance().appendSingleton(configuration);
                }
            }
        }

        return configuration;
    }


    public Map getPluginCfg(){

        return pluginCfg;
    }


    public String getValue(String key) {
        return (String)configMap.get(key);
    }

    /**
     * After release, getConfiguration() returns null until getConfiguration(Map) runs again.
     */
    public void release() {
        configMap = null;
        configuration = null;
    }
}
