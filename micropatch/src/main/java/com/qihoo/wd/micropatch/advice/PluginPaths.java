/*
 * Path helpers: the root directory is empty, and a plugin jar resolves under pluginDir's plugins
 * folder, so pluginDir needs a trailing separator.
 */
package com.qihoo.wd.micropatch.advice;

import java.io.File;

public class PluginPaths {
    static final boolean DEBUG = false;

    public static String getRootDir() {
        return "";
    }

    public static String pluginFilePath(String pluginDir, String jarName, String separator) {
        return pluginDir + "plugins" + File.separator + jarName;
    }
}
