/*
 * Creates Logger instances and caches them in a static map, so repeated lookups for the same key
 * return the same object. A new logger starts enabled and takes the global debug level from
 * LogAttributes. Later changes to a cached logger go through loggerUpdate, and clearLoggerInstance
 * releases every cached logger.
 */
package com.qihoo.wd.micropatch.logging;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LogFactory {

    private final String logPath;

    /**
     * Keyed by the string passed in or by a class's simple name. So getLogger("Foo") and
     * getLogger(Foo.class) share one entry, and so do two classes with the same simple name.
     */
    private static final HashMap loggerInstance = new HashMap();

    public static Logger getLogger(String className){
        if (loggerInstance.get(className) != null) {
            return (Logger) loggerInstance.get(className);
        }
        Logger logger = new Logger(className);
        logger.setEnable(true);
        logger.setDebugLevel(LogAttributes.getDebugLevel());
        loggerInstance.put(className, logger);
        return logger;
    }
    public static Logger getLogger(Class clazz){

        if (loggerInstance.get(clazz.getSimpleName()) != null) {
            return (Logger) loggerInstance.get(clazz.getSimpleName());
        }
        Logger logger = new Logger(clazz);
        String key = clazz.getSimpleName();

        logger.setEnable(true);
        logger.setDebugLevel(LogAttributes.getDebugLevel());
        loggerInstance.put(key, logger);
        return logger;
    }

    /**
     * Reaches only loggers already in the cache: an unknown name does nothing, and a null mode
     * keeps the current mode.
     */
    public static void loggerUpdate(String className, String mode, boolean enable) {
        Logger logger = (Logger) loggerInstance.get(className);
        if(logger !=null){
            logger.setEnable(enable);
            if(mode != null){
                logger.setMode(mode);
            }
        }
    }

    public static void initLogFactory(Boolean enable){
        LogAttributes.setTotal_enable(enable);
    }

    protected LogFactory(String logPath){
        this.logPath = logPath;
    }

    public static void clearLoggerInstance() {
        for (Map.Entry entry : (Set<Map.Entry>) loggerInstance.entrySet()) {
            Logger logger = (Logger)entry.getValue();
            Class<? extends Logger> clazz = logger.getClass();
            ClassLoader classLoader = clazz.getClassLoader();
            try{
                // Calls a closeLoader method on each logger's class loader by reflection. A loader
                // without that method throws, and the exception is ignored, so the loop moves on
                // to the next entry.
                Method closeLoader = classLoader.getClass().getDeclaredMethod("closeLoader");
                closeLoader.setAccessible(true);
                closeLoader.invoke(classLoader);
            }catch (Exception ignored){
            }
        }
        loggerInstance.clear();
    }
}
