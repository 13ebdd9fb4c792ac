package com.qihoo.wd.micropatch.xml;

import java.util.HashMap;

/**
 * Getters re-read the backing map on every call. The fields supply the value only when a key is
 * absent.
 */
public class PluginInfo {

    private final HashMap<String, Object> plugin;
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

    public boolean getPluginEnable() {
        // Map values must be Strings. Any other type throws ClassCastException here and in the
        // getters below.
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
     * Unlike getClassName, this returns null when "name" is missing.
     */
    public String getPluginClassName(){
        return (String) plugin.get("name");
    }

    public void setLoggerEnable(boolean enable){
        logger = enable;
        // The string form is written back into the map so that the next getter returns the same
        // value.
        plugin.put("logger", String.valueOf(this.logger));
    }

    public int getReturnState() {
        // Non-numeric text throws NumberFormatException.
        returnState = plugin.get("returnState") != null ? Integer.parseInt((String) plugin.get("returnState")) : returnState;
        return returnState;
    }

    public void setReturnState(int returnState) {
        this.returnState = returnState;
        plugin.put("returnState", String.valueOf(this.returnState));
    }
}
