/*
 * Runs one engine per JVM. install sets logging, opens JDK modules, reads the runtime
 * configuration and plugin bytes, builds the plugin manager and transformer, registers the
 * transformer, then retransforms already loaded classes that plugins target. uninstall reverses
 * this: it removes the transformer, retransforms instrumented classes, drops spy handlers,
 * releases the manager and clears the singleton, so the next getPatchAgent builds a fresh agent.
 * Both methods are synchronized and guarded by initialized, so a repeated call does nothing.
 */
package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.ipatch.ExtIPatchPlugin;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.spy.Spy;
import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The engine's life cycle in the target JVM: install joins the runtime configuration, the plugin
 * manager and the class transformer; uninstall takes them away again and restores the classes.
 */
public class PatchAgent {
    private static final Logger logger = LogFactory.getLogger(PatchAgent.class);
    /**
     * uninstall sets this back to null, so an agent obtained earlier stays detached from the one
     * built next.
     */
    private static volatile PatchAgent patchAgent;

    /**
     * Volatile because retransformLoadedClasses reads it without holding the lock.
     */
    private volatile boolean initialized = false;
    private Instrumentation inst;
    private PluginManager pluginManager;
    private AgentTransformer transformer;

    public static synchronized PatchAgent getPatchAgent() {
        if (patchAgent == null) {
            patchAgent = new PatchAgent();
        }
        return patchAgent;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void install(Configuration cfg, Instrumentation inst, Boolean isStatic, int debugLevel) {
        if (initialized) {
            return;
        }
        this.inst = inst;
        LogAttributes.setDebugLevel(debugLevel);
        LogAttributes.setLogPath(cfg.getLogPath());
        // MPAgent's own module too, for deleteagent's look into the loader's native libraries.
        openModules(inst, PatchAgent.class, PatchAgent.class.getClassLoader().getClass());

        RuntimeInfo runtimeInfo = RuntimeInfo.getRuntimeInfo(cfg.getRuntimeXml());
        // One map serves twice: its runtime.xml entry refreshes the runtime info, and the whole
        // map goes to initPlugins for the plugin classes.
        HashMap allJarBytes = RuntimeInfo.getBytesMapFromPath(cfg.getRuntimeXml());
        runtimeInfo.refresh((byte[]) allJarBytes.get("runtime.xml"));
        ThreadLocalUtil.init();

        pluginManager = new PluginManager(cfg, inst, cfg.getValue("patch"));
        pluginManager.syncDebugLevel();
        // The transformer takes the manager, so the manager must exist first.
        transformer = new AgentTransformer(pluginManager, inst);
        transformer.setDebugLevel(debugLevel);
        // Plugins are loaded before the transformer is registered, so its first transform already
        // sees every plugin key.
        pluginManager.initPlugins(allJarBytes);
        // The true flag lets the transformer take part in retransformation, which both the call
        // below and uninstall rely on.
        inst.addTransformer(transformer, true);
        try {
            transformer.installNativePrefix();
        } catch (Throwable t) {
            logger.debug(t, "native prefix");
        }
        // This must be set before the retransform, because retransformLoadedClasses returns at
        // once while initialized is false.
        initialized = true;
        retransformLoadedClasses(inst.getAllLoadedClasses());
        logger.debug("installed, plugins: " + pluginManager.getLoadedPlugins().size(), 1);
    }

    /**
     * Retransforms the given classes that a plugin targets; a class that fails is skipped.
     */
    public void retransformLoadedClasses(Class[] classes) {
        if (!initialized) {
            return;
        }
        for (Class clazz : classes) {
            try {
                // Non-modifiable classes, such as primitives and arrays, are skipped before the
                // manager is asked about them.
                if (inst.isModifiableClass(clazz) && pluginManager.isNeedTransWithClazz(clazz)) {
                    inst.retransformClasses(clazz);
                }
            } catch (Throwable t) {
                logger.debug(t, "retransform failed: " + clazz.getName());
            }
        }
    }

    public synchronized void uninstall() {
        if (!initialized) {
            return;
        }
        // Cleared first, so retransformLoadedClasses returns early during and after teardown.
        initialized = false;
        // The transformer is removed before retransforming, so the classes below get their bytes
        // back without plugin changes.
        inst.removeTransformer(transformer);
        try {
            inst.setNativeMethodPrefix(transformer, null);
        } catch (Throwable ignored) {
        }
        for (Class clazz : inst.getAllLoadedClasses()) {
            try {
                // Only classes the manager marked as transformed are retransformed; the rest are
                // left alone.
                if (pluginManager.isClassTransformed(clazz.getName())) {
                    inst.retransformClasses(clazz);
                }
            } catch (Throwable t) {
                logger.debug("restore failed: " + clazz.getName(), 3);
            }
        }
        // This must precede release, because getLoadedPlugins returns the live list that release
        // empties.
        for (ExtIPatchPlugin plugin : (ArrayList<ExtIPatchPlugin>) pluginManager.getLoadedPlugins()) {
            Spy.removeHandler(plugin.getPluginId());
        }
        pluginManager.release();
        logger.debug("uninstalled", 1);
        ThreadLocalUtil.remove();
        IPatchSingletonAbstract.getInstance().releaseSingleton();
        pluginManager = null;
        transformer = null;
        inst = null;
        patchAgent = null;
    }

    /**
     * On Java 9 and later: the JDK's modules read the bootstrap path's unnamed module, where Spy
     * lies, so that their instrumented methods can call it, and open their packages to the modules
     * of the given classes (the engine's, a plugin's) for their reflection. Java 8 has no modules,
     * and nothing is done.
     */
    static void openModules(Instrumentation inst, Class<?>... classes) {
        try {
            // On Java 8 this lookup throws, and the catch below makes the whole method do nothing.
            Method getModule = Class.class.getMethod("getModule");
            Object spyModule = getModule.invoke(Spy.class);
            Set<Object> targets = new HashSet<Object>();
            for (Class<?> clazz : classes) {
                targets.add(getModule.invoke(clazz));
            }
            Class<?> layerClass = Class.forName("java.lang.ModuleLayer");
            Class<?> moduleClass = Class.forName("java.lang.Module");
            Object bootLayer = layerClass.getMethod("boot").invoke(null);
            Method getPackages = moduleClass.getMethod("getPackages");
            // The arguments are the module, extra reads, extra exports, extra opens, extra uses
            // and extra provides; only reads and opens are filled.
            Method redefineModule = Instrumentation.class.getMethod("redefineModule", moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class);
            for (Object module : (Set) layerClass.getMethod("modules").invoke(bootLayer)) {
                Map<String, Set> opens = new HashMap<String, Set>();
                for (String pkg : (Set<String>) getPackages.invoke(module)) {
                    // Every package of each boot module is opened to the same set of target
                    // modules.
                    opens.put(pkg, targets);
                }
                redefineModule.invoke(inst, module, Collections.singleton(spyModule), Collections.emptyMap(), opens, Collections.emptySet(), Collections.emptyMap());
            }
        } catch (Throwable ignored) {
        }
    }
}
