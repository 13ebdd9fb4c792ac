/*
 * Acts as a Java agent entry point that exposes helper jars and drives a patch engine loaded
 * through a separate class loader. premain and agentmain parse a semicolon-separated key=value
 * string into a map and pass it to doagent. doagent appends the spy jar to the bootstrap search
 * path, then either tears the engine down through deleteagent when an update key is present, or
 * loads Configuration and PatchAgent reflectively from the cached engine loader and installs the
 * engine once. The static update flag and the single cached loader in mpEngLoaderMap are shared
 * across calls. main either attaches to a running JVM by pid to load an agent jar, or runs a jar
 * check through a fresh loader.
 */
package com.qihoo.wd.micropatch;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public class MPAgent {

    //SDK
    static final String PluginHandlerJarName = "MPPluginSpy.jar";
    static final String EngineJarName = "JavaMPEngCore.jar";
    static final String DepJarName = "JavaMPDep.jar";
    //whether load or  update
    private static boolean update = false;
    /**
     * Only the key mpLoader is used in this class, so at most one loader is cached here;
     * deleteagent removes it so the next getMpEngLoader builds a new one.
     */
    public static volatile LinkedHashMap<String, MPEngLoader> mpEngLoaderMap = new LinkedHashMap<String, MPEngLoader>();

    static final boolean is_use_target_dir = false;

    /**
     * Returns the cached loader, or creates and caches one from path; path is ignored once a
     * loader exists, and synchronized keeps two callers from each creating a loader.
     */
    private static synchronized ClassLoader getMpEngLoader(String... path) throws Exception {
        MPEngLoader mpEngLoader = null;
        if (mpEngLoaderMap.get("mpLoader") != null) {
            mpEngLoader = mpEngLoaderMap.get("mpLoader");
        } else {
            mpEngLoader = new MPEngLoader(path);
            mpEngLoaderMap.put("mpLoader", mpEngLoader);
        }
        return mpEngLoader;
    }

    /**
     * Joins mpHome and jarName with no separator, so mpHome must already end with one: /opt/mp/
     * plus JavaMPDep.jar gives /opt/mp/JavaMPDep.jar. dirName does not affect the result.
     */
    private static String getSDKJarPath(String mpHome, String jarName, String dirName) {
        return mpHome + jarName;
    }

    // main logic
    public static void doagent(Map<String, String> configMap, Instrumentation inst, Boolean isstatic) {
        String debug = configMap.get("debug");
        int debugLevel = 0;
        boolean is_debug = false;
        // Any non-empty debug value turns on printing of the map and of stack traces, and its
        // length becomes the level, so debug=vvv gives 3.
        if (debug != null && !debug.isEmpty()) {
            is_debug = true;
            System.out.println(configMap);
            debugLevel = debug.length();
        }

        String mpHome = getMPHome(configMap);
        // Builds mpHome/log/mpEng_pid_<pid>.log and hands it to the engine through the map under
        // mp_log_path.
        String logPath = mpHome + "log" + File.separator + "mpEng_pid_" + getCurrentPid() + ".log";
        configMap.put("mp_log_path", logPath);

        //让JavaMPEngCore.jar与JavaMPDep.jar可用
        String MPEngCoreJarPath = getSDKJarPath(mpHome, EngineJarName, "JavaMPEngCore");
        String MPDepJarPath = getSDKJarPath(mpHome, DepJarName, "JavaMPDep");

        // The spy jar is appended on every call before the update check, so update calls append it
        // too.
        try {
            //让MPPluginSpy.jar可用
            inst.appendToBootstrapClassLoaderSearch(new JarFile(new File(getSDKJarPath(mpHome, PluginHandlerJarName, "MPPluginSpy"))));

            //判断是否加载完毕
            if (getUpdate(configMap) == null) {
                update = false;
            }

            // The first call with update set flips the flag and uninstalls. The flag then stays
            // true, so later update calls skip deleteagent, and only a call without the update key
            // clears it.
            if (getUpdate(configMap) != null && update == false) {
                try {
                    update = true;
                    deleteagent(configMap);
                } catch (Throwable e) {
                    if (is_debug == true) {
                        e.printStackTrace();
                    }
                }
            }

            // An update call returns here and never installs.
            if (update) {
                return;
            }

            //获取类加载器
            MPEngLoader engLoader = (MPEngLoader) getMpEngLoader(MPEngCoreJarPath, MPDepJarPath); //获取mpEngLoader

            // Configuration must come from the engine loader so that configurationClz is the exact
            // type install takes as its first parameter; the same class loaded by another loader
            // would not match getMethod.
            Class<?> configurationClz = engLoader.loadClass("com.qihoo.wd.micropatch.Configuration");
            Object configuration = configurationClz.getMethod("getConfiguration", Map.class).invoke(null, configMap);

            Class<?> patchAgentClz = engLoader.loadClass("com.qihoo.wd.micropatch.PatchAgent");
            Object patchAgent = patchAgentClz.getMethod("getPatchAgent").invoke(null);
            // install runs only when the engine reports it is not initialized, so attaching twice
            // does not install twice.
            boolean initialized = (Boolean) patchAgentClz.getMethod("isInitialized").invoke(patchAgent);

            if (!initialized) {
                patchAgentClz.getMethod("install", configurationClz, Instrumentation.class, Boolean.class, int.class).invoke(patchAgent, configuration, inst, isstatic, debugLevel);
            }
            update = false;
        } catch (Throwable e) {
            if (is_debug == true) {
                e.printStackTrace();
            }
        }
    }

    public static void premain(String configString, Instrumentation inst) {
        Map<String, String> configMap = parseMap(configString);
        doagent(configMap, inst, true);
    }

    /**
     * The runtime name usually has the form pid@host, so the text before @ is taken as the pid.
     */
    public static String getCurrentPid() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String name = runtime.getName();
        return name.split("@")[0];
    }

    public static void agentmain(String configString, Instrumentation inst) {
        Map<String, String> configMap = parseMap(configString);
        doagent(configMap, inst, false);
    }

    /**
     * Reuses the cached loader, or creates one, then uninstalls the engine, drops jpnative entries
     * from the JDK native-library bookkeeping, and finally closes and forgets the loader.
     */
    public static synchronized void deleteagent(Map<String, String> configMap) throws Throwable {
        String mpHome = getMPHome(configMap);
        String MPEngCoreJarPath = getSDKJarPath(mpHome, EngineJarName, "JavaMPEngCore");
        String MPDepJarPath = getSDKJarPath(mpHome, DepJarName, "JavaMPDep");
        MPEngLoader engLoader = (MPEngLoader) getMpEngLoader(MPEngCoreJarPath, MPDepJarPath); //获取mpEngLoader

        Class<?> patchAgentClz = engLoader.loadClass("com.qihoo.wd.micropatch.PatchAgent");
        Object patchAgent = patchAgentClz.getMethod("getPatchAgent").invoke(null);
        patchAgentClz.getMethod("uninstall").invoke(patchAgent);

        // unregister the jpnative library from the ClassLoader's internal bookkeeping
        Field field = engLoader.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("nativeLibraries");
        field.setAccessible(true);
        String jdk_version = System.getProperty("java.version");

        // 1.8.0_292 matches and takes the Vector branch. 11.0.2 and 17 fail because the third
        // character is not a digit or is missing, so they take the map branch.
        if (!Pattern.matches("^1.[0-9](.*?)", jdk_version)) {
            ConcurrentHashMap<String, Object> libs = (ConcurrentHashMap<String, Object>) field.get(engLoader);

            // Removing from a ConcurrentHashMap while iterating its entry set does not throw,
            // because that iteration is weakly consistent.
            for (Map.Entry<String, Object> entry : libs.entrySet()) {
                String name = entry.getKey();
                if (name.contains("jpnative")) {
                    libs.remove(entry.getKey());
                }
            }

            Field loadedLibraryNames_field = engLoader.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("loadedLibraryNames");
            loadedLibraryNames_field.setAccessible(true);
            HashSet<String> loadedLibraryNames = (HashSet<String>) loadedLibraryNames_field.get(engLoader);

            // The break ends the loop after the first removal, because continuing to iterate a
            // HashSet that was changed directly would throw ConcurrentModificationException; at
            // most one jpnative name is removed.
            for (String loadedLibrary : loadedLibraryNames) {
                if (loadedLibrary.contains("jpnative")) {
                    loadedLibraryNames.remove(loadedLibrary);
                    break;
                }
            }
        } else {
            Vector<Object> libs = (Vector<Object>) field.get(engLoader);

            // For each entry, the private name field is read reflectively and the private finalize
            // is invoked when the name contains jpnative; the Vector itself is left unchanged.
            for (Object lib : libs) {
                Field nameField = lib.getClass().getDeclaredField("name");
                nameField.setAccessible(true);
                String name = (String) nameField.get(lib);
                if (name.contains("jpnative")) {
                    Method finalize = lib.getClass().getDeclaredMethod("finalize");
                    finalize.setAccessible(true);
                    finalize.invoke(lib);
                }
            }
        }

        // Removing the map entry makes the next getMpEngLoader build a fresh loader from the jar
        // paths.
        engLoader.closeLoader();
        mpEngLoaderMap.remove("mpLoader");


    }

    /**
     * Splits on semicolons, then each part at its first equals sign, so a=b=c gives key a with
     * value b=c, and mpHome=/opt/mp/;debug=1 gives two entries. A later duplicate key overwrites
     * an earlier one, a trailing semicolon is dropped by split, and a part without an equals sign,
     * including an empty string, makes substring throw.
     */
    public static Map<String, String> parseMap(String configString) {
        Map<String, String> configMap = new LinkedHashMap<String, String>();
        String[] results = configString.split(";");
        int idx;
        for (String result : results) {
            idx = result.indexOf("=");
            String key = result.substring(0, idx);
            String value = result.substring(idx + 1, result.length());
            configMap.put(key, value);
        }
        return configMap;
    }

    public static String getMPHome(Map<String, String> configMap) {
        return configMap.get("mpHome");
    }

    public static String getUpdate(Map<String, String> configMap) {
        return configMap.get("update");
    }

    public static String getMPCheckID(Map<String, String> configMap) {
        return configMap.get("cid");
    }

    /**
     * Uses a new engine loader rather than the cached one, calls JarPatchScan.checkJar on jarPath,
     * and prints any error.
     */
    private static void checkJar(Map<String, String> configMap, String jarPath) {
        String mpHome = getMPHome(configMap);
        String MPEngCoreJarPath = getSDKJarPath(mpHome, EngineJarName, "JavaMPEngCore");
        String MPDepJarPath = getSDKJarPath(mpHome, DepJarName, "JavaMPDep");
        try {
            MPEngLoader engLoader = new MPEngLoader(MPEngCoreJarPath, MPDepJarPath);
            Class<?> scanJarClz = engLoader.loadClass("com.qihoo.wd.micropatch.JarPatchScan");
            Object scanJar = scanJarClz.getMethod("getScanJar").invoke(null);
            LinkedHashMap map = (LinkedHashMap) scanJarClz.getMethod("checkJar", Map.class, String.class).invoke(scanJar, configMap, jarPath);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With three arguments the form is -check jar cfg. With four it is mode pid jar cfg, where
     * -check ignores the pid and -agent attaches to that JVM and loads the jar with cfg as its
     * options string. Any other argument count does nothing, and all exceptions are dropped.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 3) {
                String agentJarPath = args[1];
                String cfg = args[2];
                if (args[0].equals("-check")) {
                    checkJar(parseMap(cfg), agentJarPath);
                }
            } else if (args.length == 4) {
                String jvmPid = args[1];
                String agentJarPath = args[2];
                String cfg = args[3];
                if (args[0].equals("-check")) {
                    checkJar(parseMap(cfg), agentJarPath);
                }
                if (args[0].equals("-agent")) {
                    VirtualMachine vm = VirtualMachine.attach(jvmPid);
                    vm.loadAgent(agentJarPath, cfg);
                    vm.detach();
                }
            }
        } catch (Throwable e) {

        }
    }

}
