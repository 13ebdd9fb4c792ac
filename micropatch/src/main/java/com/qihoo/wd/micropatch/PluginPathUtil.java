package com.qihoo.wd.micropatch;

import java.io.File;

public class PluginPathUtil {

    static final boolean DEBUG_ENABLED = false;
    public static String emptyPath(){
        return "";
    }
    /**
     * libName is not used. The result is mpHome + "plugins" + separator + pluginPath, so mpHome
     * must end with a separator.
     */
    public static String buildPluginPath(String mpHome,String pluginPath,String libName){
        return mpHome + "plugins" + File.separator + pluginPath;
    }

}
