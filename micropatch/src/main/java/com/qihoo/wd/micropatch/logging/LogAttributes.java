/*
 * Holds process-wide logging settings in static fields: a global switch, a global debug level and
 * a list of name fragments that decides which loggers may write. Logger reads the level and the
 * filter on every call, so a setter takes effect on the next log call.
 */
package com.qihoo.wd.micropatch.logging;

import java.util.ArrayList;
import java.util.Arrays;

public class LogAttributes {
    private static String logPath ="";

    private static boolean total_enable = false;

    private static int debugLevel = 0;

    private static ArrayList<String> keys = new ArrayList<String>();

    public static void addKeys(String... c) {
        keys.addAll(Arrays.asList(c));
    }

    /**
     * Matches by substring, not equality, and an empty list lets every name through. Example: with
     * keys ["Patch"], "a.PatchLoader" passes and "a.Loader" does not.
     */
    public static Boolean contains(String name) {
        if (keys.size() == 0) {
            return true;
        }
        for (String k : keys) {
            if (name.contains(k)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean isTotal_enable() {
        return total_enable;
    }

    public static int getDebugLevel() {
        return debugLevel;
    }

    public static void setDebugLevel(int debugLevel) {
        LogAttributes.debugLevel = debugLevel;
    }

    public static void setLogPath(String path) {
        logPath = path;
    }

    public static void setTotal_enable(boolean enable) {
        total_enable = enable;
    }
}
