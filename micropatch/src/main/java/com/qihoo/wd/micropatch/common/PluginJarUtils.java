package com.qihoo.wd.micropatch.common;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class PluginJarUtils {

    private static final String PLUGIN_CLASS_MANIFEST = "Plugin-Class";

    /**
     * Get plugin class name
     *
     * @param pluginJarPath plugin jar file path
     * @return plugin class name
     */
    public static String getPluginClassNameManifest(String pluginJarPath) {
        return PluginJarUtils.getPluginManifest(pluginJarPath, PLUGIN_CLASS_MANIFEST);
    }

    /**
     * Get plugin manifest file message
     *
     * @param pluginJarPath
     * @param manifestKey
     * @return
     */
    private static String getPluginManifest(String pluginJarPath, String manifestKey) {
        try (JarFile pluginJar = new JarFile(pluginJarPath)) {
            Manifest manifest = pluginJar.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            return attributes.getValue(manifestKey) == null ? "" : attributes.getValue(manifestKey);
        } catch (Exception e) {
            return "";
        }
    }

    public static File[] getMPHomePluginJar(String mpHome) {
        File f = new File(mpHome);
        return f.listFiles();
    }
}
