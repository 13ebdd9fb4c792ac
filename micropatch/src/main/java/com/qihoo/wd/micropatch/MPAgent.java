/*
 * Loads a patch engine into a starting or running JVM as a Java agent. premain and agentmain parse
 * a semicolon-separated key=value string and pass the map to doagent. doagent puts a spy jar on
 * the bootstrap search path, loads the engine classes through one cached MPEngLoader, and drives
 * them by reflection to install patches. A config holding an update key makes doagent call
 * deleteagent instead, which tears the engine down and drops the cached loader so that a later
 * call builds a fresh one. main either attaches to another JVM by pid to load this agent, or asks
 * the engine to scan a jar.
 */
package com.qihoo.wd.micropatch;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public class MPAgent {
	static final String SpyJarName = "MPPluginSpy.jar";
	static final String EngineJarName = "JavaMPEngCore.jar";
	static final String DepJarName = "JavaMPDep.jar";
	private static boolean update = false;
	/**
	 * Cache holding at most one engine loader, under the key "mpLoader"; deleteagent removes that
	 * entry after closing the loader.
	 */
	public static volatile LinkedHashMap<String,MPEngLoader> mpEngLoaderMap
	        = new LinkedHashMap<String, MPEngLoader>();

	static final boolean is_use_target_dir = false;

	/**
	 * Synchronized so that concurrent callers share one loader; path is used only when no loader
	 * is cached, and is ignored once one exists.
	 */
	private static synchronized ClassLoader getMpEngLoader(String...path) throws Exception {
		MPEngLoader mpEngLoader;
		if (mpEngLoaderMap.get("mpLoader") != null) {
			mpEngLoader = mpEngLoaderMap.get("mpLoader");
		} else {
			mpEngLoader = new MPEngLoader(path);
			mpEngLoaderMap.put("mpLoader", mpEngLoader);
		}
		return mpEngLoader;
	}

    /**
     * Plain concatenation with no separator added, so mpHome must end with one, e.g. "/opt/mp/" +
     * "JavaMPEngCore.jar"; dirName does not affect the result.
     */
    private static String getSDKJarPath(String mpHome, String jarName, String dirName) {
            return mpHome + jarName;
    }

	public static void doagent(Map<String, String> configMap, Instrumentation inst, Boolean isstatic){
		String debug = configMap.get("debug");
		int debugLevel = 0;
		boolean is_debug = (debug != null && !debug.isEmpty());
		if(is_debug){
			System.out.println(configMap);
			// The level falls back to the string's length and is replaced by its numeric value
			// when it parses, so "vvv" gives 3 and "2" gives 2.
			debugLevel = debug.length();
            try {
                debugLevel = Integer.parseInt(debug);
            } catch (Throwable e) {

            } // end of try
        }

		String mpHome = getMPHome(configMap);
		// Example: mpHome "/opt/mp/" and pid 1234 give "/opt/mp/log/mpEng_pid_1234.log" on a
		// system whose separator is "/".
		String logPath = mpHome + "log" + File.separator + "mpEng_pid_" + getCurrentPid() + ".log";
		configMap.put("mp_log_path", logPath);

        String MPEngCoreJarPath = getSDKJarPath(mpHome, EngineJarName, "JavaMPEngCore");
        String MPDepJarPath = getSDKJarPath(mpHome, DepJarName, "JavaMPDep");
 		try {
             String spyPath = getSDKJarPath(mpHome,SpyJarName,"MPPluginSpy");
			try {
				String specVersion = System.getProperty("java.specification.version");
				// Only on a 1.5 specification is the spy jar also added to the system loader,
				// through URLClassLoader's protected addURL; every failure in this step is
				// ignored.
				if (specVersion != null && specVersion.equals("1.5")) {
					URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
					Method addMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
					addMethod.setAccessible(true);
					addMethod.invoke(sysloader, new URL("file:///"+spyPath));
	            } // end if
        	} catch (Throwable e) {
	        } // end of try
        	try {
	            // Engine classes are loaded by a separate loader, so classes that patched code
	            // reaches must come from the bootstrap path; a failure here is ignored and the
	            // install still goes ahead.
	            inst.appendToBootstrapClassLoaderSearch(new JarFile(new File(spyPath)));
	        } catch (Throwable e) {
			} // end of try
            // The update flag is static and survives between calls. A call with an update key
            // tears the engine down once and then returns. Further update calls return without
            // acting. The next call without the key clears the flag and installs again.
            if(getUpdate(configMap) == null){
                update = false;
            }
            if(getUpdate(configMap) != null) {
                if(!update){
                    try {
                        update = true;
                        deleteagent(configMap);
                    } catch (Throwable e) {
                        if(is_debug){
                            e.printStackTrace();
                        }
                    } // end of try
                }
            }
            if (update) return;
            // After deleteagent has removed the cache entry, this call builds a new loader from
            // these two jars.
            MPEngLoader engLoader = (MPEngLoader) getMpEngLoader(MPEngCoreJarPath, MPDepJarPath);
            Class<?> configurationClz = engLoader.loadClass("com.qihoo.wd.micropatch.Configuration");

            // Configuration and PatchAgent are reached by reflection because they live in the
            // engine loader, not in the loader that holds this class.
            Object configuration = configurationClz.getMethod("getConfiguration", Map.class).invoke(null, configMap);

			Class<?> patchAgentClz = engLoader.loadClass("com.qihoo.wd.micropatch.PatchAgent");
			Object patchAgent = patchAgentClz.getMethod("getPatchAgent").invoke(null);

			// Checking isInitialized keeps a repeated premain or agentmain call from installing
			// the patch agent a second time.
			boolean initialized = (boolean)patchAgentClz.getMethod("isInitialized").invoke(patchAgent);
			if(!initialized) {
				patchAgentClz.getMethod("install", configurationClz, Instrumentation.class, Boolean.class, int.class).invoke(
						patchAgent, configuration, inst, isstatic, debugLevel);
			}
			update = false;
		} catch (Throwable e) {
			if(is_debug){
				e.printStackTrace();
			}
		}

	}


    /**
     * After a five-second pause, runs doagent with isstatic false; any error, including an
     * interrupt during the sleep, is swallowed.
     */
    static class DelayLoad implements Runnable {
	    Map<String, String> configmap;
	    Instrumentation inst;
	    public DelayLoad(Map<String, String> configmap, Instrumentation inst) {
	        this.configmap = configmap;
	        this.inst = inst;
        }
            public void run() {
	            try{
	                TimeUnit.SECONDS.sleep(5);
                    doagent(configmap, inst, false);
                } catch (Throwable e) {

                }
            }
    }

	/**
	 * Called at JVM start for a -javaagent option; the "patch" key tells the engine which entry
	 * point loaded it. Every error is swallowed, so the application still starts.
	 */
	public static void premain(String configString, Instrumentation inst){
        try{
            Map<String, String> configMap = parseMap(configString);
            configMap.put("patch","premain");
            final String mpHome = getMPHome(configMap);
            final String debugFile = mpHome + "debug.txt";
            File debugf = new File(debugFile);
            boolean envDebug = configString.contains("debug") && !configString.contains("wait");
            debugf.exists();
            doagent(configMap, inst, false);
        }catch (Throwable e){

        }
	}


	public static String getCurrentPid(){
        final String name = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is expected to look like "1234@host", which gives "1234"; a name
        // without "@" is returned whole.
        return name.split("@")[0];

    }
    @SuppressWarnings("unused")
	public static void agentmain(String configString, Instrumentation inst) {
        // Runs when main or another attach client loads this jar into a live JVM; cfg arrives here
        // as configString.
        final Map<String, String> parserMap = parseMap(configString);
        parserMap.put("patch","agentmain");
        doagent(parserMap, inst, false);
    }

	/**
	 * The steps run in a fixed order: uninstall patches, unregister the native library, close the
	 * loader, then forget it. Any exception propagates to doagent.
	 */
	public static synchronized void deleteagent(Map<String, String> configMap) throws Throwable{

            String mpHome = getMPHome(configMap);
            String MPEngCoreJarPath = getSDKJarPath(mpHome, EngineJarName, "JavaMPEngCore");
            String MPDepJarPath = getSDKJarPath(mpHome, DepJarName, "JavaMPDep");

            MPEngLoader engLoader = (MPEngLoader) getMpEngLoader(MPEngCoreJarPath, MPDepJarPath);

			Class<?> patchAgentClz = engLoader.loadClass("com.qihoo.wd.micropatch.PatchAgent");
			Object patchAgent = patchAgentClz.getMethod("getPatchAgent").invoke(null);

			patchAgentClz.getMethod("uninstall").invoke(patchAgent);
			// Unregister the engine's native library from the ClassLoader so it can be loaded again
			Class<?> libClass = engLoader.getClass().getSuperclass().getSuperclass().getSuperclass();
			Object libOwner = engLoader;
			Field field;
			try {
				field = libClass.getDeclaredField("nativeLibraries");
			} catch (NoSuchFieldException e) {
				// From JDK 12 reflection hides ClassLoader's fields. From JDK 15 the names of loaded
				// libraries are kept in jdk.internal.loader.NativeLibraries, reached here through a
				// fresh instance whose own map is empty.
				libClass = Class.forName("jdk.internal.loader.NativeLibraries");
				libOwner = libClass.getMethod("jniNativeLibraries", ClassLoader.class).invoke(null, engLoader);
				field = libClass.getDeclaredField("libraries");
			}
			field.setAccessible(true);
			String jdk_version = System.getProperty("java.version");
			// Tells old version strings such as "1.8.0_292" (map-based branch skipped) from ones
			// such as "17.0.1" (map-based branch taken).
			if(!Pattern.matches("^1.[0-9](.*?)", jdk_version)){
				ConcurrentHashMap<String,Object> libs = (ConcurrentHashMap< String,Object>) field.get(libOwner);
				// Removing keys from a ConcurrentHashMap while iterating over its entry set does
				// not throw.
				for (Map.Entry<String,Object> entry : libs.entrySet()) {
					String name = entry.getKey();
					if(name.contains("jpnative")){
						libs.remove(entry.getKey());
					}
				}

				Field loadedLibraryNamesField = libClass.getDeclaredField("loadedLibraryNames");
				loadedLibraryNamesField.setAccessible(true);
				HashSet<String> loadedLibraryNames = (HashSet<String>) loadedLibraryNamesField.get(libOwner);
				// The loop stops after the first removal because a HashSet iterator fails if the
				// set is changed while iteration goes on.
				for (String loadedLibrary : loadedLibraryNames) {
					if (loadedLibrary.contains("jpnative")) {
						loadedLibraryNames.remove(loadedLibrary);
						break;
					}
				}
			} else {
				// On old JVMs each element is a native library object; calling its finalize
				// through reflection unloads a library whose name contains "jpnative".
				Vector<Object> libs = (Vector<Object>) field.get(engLoader);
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
	        // The loader is closed only after the library has been unregistered, so a new loader
	        // can load "jpnative" again.
	        engLoader.closeLoader();

	        mpEngLoaderMap.remove("mpLoader");

	}
	

	/**
	 * Example: "mpHome=/opt/mp/;debug=2" gives {mpHome=/opt/mp/, debug=2}. Insertion order is
	 * kept, and a repeated key keeps its first position but takes the last value.
	 */
	public static Map<String, String> parseMap(String configString) {
		LinkedHashMap<String, String> configMap = new LinkedHashMap<String, String>();
		String[] results = configString.split(";");
		
		for(String result : results) {
			int idx = result.indexOf("=");
			// Only the first "=" splits a segment, so values may contain "="; a segment with no
			// "=" makes substring throw, and so does an empty configString.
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
	 * Builds its own uncached MPEngLoader, which is not stored in mpEngLoaderMap; the scan result
	 * is discarded and failures are printed.
	 */
	private static void checkJar(Map<String, String> configMap, String jarPath) {
        final String mpHome = getMPHome(configMap);
        String MPEngCoreJarPath = getSDKJarPath(mpHome, EngineJarName, "JavaMPEngCore");
        String MPDepJarPath = getSDKJarPath(mpHome, DepJarName, "JavaMPDep");
        try {
            MPEngLoader engLoader = new MPEngLoader(MPEngCoreJarPath, MPDepJarPath);
            Class<?> scanJarClz = engLoader.loadClass("com.qihoo.wd.micropatch.JarPatchScan");
            Object scanJar = scanJarClz.getMethod("getScanJar").invoke(null);
           LinkedHashMap<Object, Object> result = (LinkedHashMap)scanJarClz.getMethod("checkJar", Map.class, String.class).
                    invoke(scanJar, configMap, jarPath);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

	/**
	 * Accepts "-check <jar> <cfg>" or "<mode> <pid> <jar> <cfg>", where mode is -check or -agent;
	 * other argument counts do nothing, and every error is swallowed.
	 */
	public static void main(String[] args) {
        try {
            if (args.length == 3 ) {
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
                    // Attaching to the pid and loading the jar makes the target JVM run agentmain
                    // with cfg; detach then closes the attach connection.
                    VirtualMachine vm = VirtualMachine.attach(jvmPid);
                    vm.loadAgent(agentJarPath, cfg);
                    vm.detach();
                }
            }
        } catch (Throwable e) {

        }
		
	}

}
