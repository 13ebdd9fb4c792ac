/*
 * Holds one plugin's settings in a string-keyed map, with typed getters that parse the stored
 * strings. Each getter falls back to a field default when its key is absent, and it caches the
 * parsed value in that field. The setters write both the field and a string form into the map, so
 * the getters read back what was set. Checker class paths and SHA-256 hashes accumulate under
 * list-valued keys, and getMatchMap turns them into a lookup from match key to plugin id.
 */
package com.qihoo.wd.micropatch.xml;

import java.util.ArrayList;
import java.util.HashMap;

public class PluginInfo {

    /**
     * Values are Strings, except "classpath" and "sha256", which hold ArrayList<String>. The
     * one-argument constructor keeps the caller's map itself, so later changes made through either
     * side are shared.
     */
    private final HashMap<String, Object> plugin;
    /**
     * Defaults that the getters return while the map has no entry for the key.
     */
    private boolean enable = true;
    private boolean logger = false;
    private boolean trigger = true;
    private int returnState = 0;
    private String jar = "";
    private String className = "";

    public PluginInfo(HashMap<String, Object> plugin) {
        this.plugin = plugin;
    }

    public PluginInfo() {
        this.plugin = new HashMap<String, Object>();
    }

    /**
     * Built from one config/plugins/plugin entry of runtime.xml; a null value leaves the default.
     */
    public PluginInfo(String pluginId, String pluginName, String enable, String returnState, String loggerEnable) {
        this();
        put("pluginId", pluginId);
        put("name", pluginName);
        put("enable", enable);
        put("returnState", returnState);
        put("logger", loggerEnable);
    }

    private void put(String key, String value) {
        if (value != null) {
            plugin.put(key, value);
        }
    }

    public static PluginInfo createDefault(String pluginId) {
        return new PluginInfo(pluginId, null, null, null, null);
    }

    public String getPluginId() {
        return (String) plugin.get("pluginId");
    }

    /**
     * Returns the "name" entry, not the id, and an empty string when no name is set.
     */
    public String getPluginName() {
        return getClassName();
    }

    public boolean isEnable() {
        return getPluginEnable();
    }

    public void addCheckClass(String[] classPaths) {
        addMatchKeys("classpath", classPaths);
    }

    public void addClassSha256(String[] sha256s) {
        addMatchKeys("sha256", sha256s);
    }

    private void addMatchKeys(String key, String[] values) {
        // Creates the list on first use and appends in order. Duplicates are kept, so adding ["A"]
        // twice leaves ["A", "A"].
        ArrayList<String> list = (ArrayList<String>) plugin.get(key);
        if (list == null) {
            list = new ArrayList<String>();
            plugin.put(key, list);
        }
        for (String value : values) {
            list.add(value);
        }
    }

    /**
     * The checker's class paths and class hashes, each a key that a scanned class can match, mapped
     * to this plugin's id. Null when the plugin has no checker.
     */
    public HashMap getMatchMap() {
        ArrayList<String> classPaths = (ArrayList<String>) plugin.get("classpath");
        ArrayList<String> sha256s = (ArrayList<String>) plugin.get("sha256");
        if (classPaths == null && sha256s == null) {
            return null;
        }
        HashMap<String, String> matchMap = new HashMap<String, String>();
        // Both lists map to the same id. For example, id "p1" with class path "a/B" and hash "f0"
        // gives {a/B=p1, f0=p1}.
        for (ArrayList<String> keys : new ArrayList[]{classPaths, sha256s}) {
            if (keys != null) {
                for (String key : keys) {
                    matchMap.put(key, getPluginId());
                }
            }
        }
        return matchMap;
    }

    public boolean getPluginEnable() {
        // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false, so a
        // value of "yes" disables the plugin.
        enable = plugin.get("enable") != null ? Boolean.parseBoolean((String) plugin.get("enable")) : enable;
        return enable;
    }

    public boolean getLoggerEnable() {
        logger = plugin.get("logger") != null ? Boolean.parseBoolean((String) plugin.get("logger")) : logger;
        return logger;
    }

    public String getClassName(){
        className = plugin.get("name") != null ? (String) plugin.get("name") : className;
        return className;
    }

    public String getJar(){
        jar =  plugin.get("jar") != null ? (String) plugin.get("jar") : jar;
        return jar;
    }

    /**
     * Unlike getClassName, returns null rather than "" when no name is set.
     */
    public String getPluginClassName(){
        return (String) plugin.get("name");
    }

    public void setLoggerEnable(boolean enable){
        logger = enable;
        plugin.put("logger", String.valueOf(this.logger));
    }

    public int getReturnState() {
        // Integer.parseInt throws NumberFormatException on a non-numeric value such as "ok".
        returnState = plugin.get("returnState") != null ? Integer.parseInt((String) plugin.get("returnState")) : returnState;
        return returnState;
    }

    public void setReturnState(int returnState) {
        this.returnState = returnState;
        plugin.put("returnState", String.valueOf(this.returnState));
    }
}
