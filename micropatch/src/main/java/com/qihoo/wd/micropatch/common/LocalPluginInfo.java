/*
 * A plain holder pairing a class name with a path, with no checks.
 */
package com.qihoo.wd.micropatch.common;

public class LocalPluginInfo {
    public String className;
    public String path;
}
