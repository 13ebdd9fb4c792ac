/*
 * Loads a native library from the directory of the jar that holds this class, and exposes its two
 * native methods for sending messages and querying whether a patch id is enabled. The object is a
 * lazily built singleton registered with the singleton registry, so releasing the registry drops
 * it.
 */
package com.qihoo.wd.micropatch.ipatch;

import com.qihoo.wd.micropatch.logging.LogAttributes;

import java.io.File;

public class NativeMsg implements IPatchSingleton {

    private static volatile NativeMsg nativeMsg;

    /**
     * These calls need the library loaded; if no library file was found, they throw
     * UnsatisfiedLinkError.
     */
    public native boolean sendMsg(String msg, int type);
    public native int isEnable(String pathId, int mode);

    public static NativeMsg getNativeMsg() {
        if(nativeMsg == null) {
            synchronized (NativeMsg.class) {
                if(nativeMsg == null) {
                    nativeMsg = new NativeMsg();
                    IPatchSingletonAbstract.getInstance().appendSingleton(nativeMsg);
                }
            }
        }
        return  nativeMsg;
    }

    private NativeMsg(){
        // Keeps everything up to and including the last '/' of the code-source path, e.g.
        // "/a/b/agent.jar" gives "/a/b/".
        String jarPath = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        int ind = jarPath.lastIndexOf("/");
        String basePath = jarPath.substring(0, ind+1);
        try
        {
            // The OS name is matched case-insensitively. The file name uses 64 when the data model
            // is "64" and 32 otherwise, with .dll, .so or .dylib by OS. For any other OS nothing
            // is loaded.
            if(System.getProperties().getProperty("os.name").toUpperCase()
                    .indexOf("WINDOWS") != -1)
            {

                String libfile = "";
                if(System.getProperty("sun.arch.data.model").equals("64"))
                    libfile = basePath + "jpnative64.dll";
                else
                    libfile = basePath +  "jpnative32.dll";

                File tf = new File(libfile);
                // A missing file or a directory is skipped silently, leaving the native methods
                // unlinked.
                if(tf.exists() && !tf.isDirectory())
                    System.load(libfile);

            }
            else if(System.getProperties().getProperty("os.name")
                    .toUpperCase().indexOf("LINUX") != -1)
            {
                String libfile = "";
                if(System.getProperty("sun.arch.data.model").equals("64"))
                    libfile = basePath +  "jpnative64.so";
                else
                    libfile = basePath +  "jpnative32.so";

                File tf = new File(libfile);
                if(tf.exists() && !tf.isDirectory())
                    System.load(libfile);
            }
            else if(System.getProperties().getProperty("os.name")
                    .toUpperCase().indexOf("MAC OS X") != -1)
            {
                String libfile = "";
                if(System.getProperty("sun.arch.data.model").equals("64"))
                    libfile = basePath +  "jpnative64.dylib";
                else
                    libfile = basePath +  "jpnative32.dylib";

                File tf = new File(libfile);
                if(tf.exists() && !tf.isDirectory())
                    System.load(libfile);
            }
        } catch (Throwable t) {
            if (LogAttributes.getDebugLevel() >= 3) {
                t.printStackTrace();
            }
        }
    }

    public void release(){
        nativeMsg = null;
    }



}
