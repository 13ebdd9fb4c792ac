package com.qihoo.wd.micropatch;

import java.io.File;

public class PluginPathUtil {

    static final boolean DEBUG_ENABLED = false;
    public static String emptyPath(){
        return "";
    }
    /**
     * libName is not used. The result is MPHome + "plugins" + separator + pluginPath, so MPHome
     * must end with a separator.
     */
    public static String buildPluginPath(String MPHome,String pluginPath,String libName){
        return MPHome + "plugins" + File.separator + pluginPath;
    }

}
