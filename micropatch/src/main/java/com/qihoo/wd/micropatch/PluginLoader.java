/*
 * Builds class loaders for plugins and creates a plugin's main class from a jar. A new loader has
 * no URLs of its own and uses the thread's context class loader as its parent, or the system
 * loader when there is none. The jar is added to the loader, the main class is loaded and
 * instantiated with its no-argument constructor, and any Throwable is logged and leaves the plugin
 * null. The instance constructor follows the same steps with a fresh loader and keeps the result
 * for getPlugin.
 */
package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.ipatch.ExtIPatchPlugin;
import com.qihoo.wd.micropatch.ipatch.IPatchPlugin;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;

import java.io.File;
import java.net.URL;

public class PluginLoader {

    private Object plugin_ = null;
    private static final Logger logger = LogFactory.getLogger(PluginLoader.class);

    public static PluginClassLoader createPluginClassLoader(){
        final URL[] urls = {};
        final ClassLoader parent;
        //noinspection ConstantConditions,ConstantConditions
        parent = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : ClassLoader.getSystemClassLoader();
        // The empty URL array means classes come from jars added later through addJar.
        return new PluginClassLoader(urls, parent);
    }


    /**
     * A loader that defines classes from the bundle's map of dotted class names to bytes, with the
     * same parent as createPluginClassLoader.
     */
    public static PluginClassLoader createLoaderFromMap(java.util.HashMap classesMap) {
        final ClassLoader parent = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : ClassLoader.getSystemClassLoader();
        // Uses the same parent rule as createPluginClassLoader.
        return new PluginClassLoader(classesMap, parent);
    }

    /**
     * 为插件创建新的类加载器并加载插件主类
     */
    public static IPatchPlugin loadPlugin(String name,String jarPath, String mainClass) {
        // Each call gets a new loader, so classes loaded for one plugin are not reused by another
        // call.
        return loadPlugin(name,jarPath,mainClass,createPluginClassLoader());
    }


    public static ExtIPatchPlugin loadPlugin(String name,String jarPath, String mainClass,PluginClassLoader classLoader) {
        ExtIPatchPlugin plugin = null;
        try {
            classLoader.addJar(new File(jarPath).toURI().toURL());
            Class<?> clazz = classLoader.loadClass(mainClass);
            // The main class needs an accessible no-argument constructor and must implement
            // ExtIPatchPlugin; otherwise the cast or instantiation fails and null is returned.
            plugin = (ExtIPatchPlugin) clazz.newInstance();
            return plugin;
        } catch (Throwable e) {
            logger.fatal(e);
            // Here plugin is still null, because an assignment only happens after a successful
            // cast.
            return plugin;
        }
    }


    public PluginLoader(String name,String jarPath, String mainClass,ClassLoader loader) {
        super();
        final URL[] urls = new URL[]{};
        final ClassLoader parent;
        //noinspection ConstantConditions,ConstantConditions
        parent = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : ClassLoader.getSystemClassLoader();

        logger.info("PluginLoader jarPath : " + jarPath);
        // The loader passed to this constructor is not used; a new PluginClassLoader is built
        // instead.
        final PluginClassLoader classLoader = new PluginClassLoader(urls, parent);
        try {
            classLoader.addJar(new File(jarPath).toURI().toURL());
            final Class<?> clazz = classLoader.loadClass(mainClass);
            this.plugin_ = clazz.newInstance();
        } catch (Throwable e) {
            logger.fatal(e);
        }
    }

    public Object getPlugin() {
        // Returns null when loading failed in the constructor.
        return plugin_;
    }

}
