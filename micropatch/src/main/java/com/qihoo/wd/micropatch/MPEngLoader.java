package com.qihoo.wd.micropatch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the engine (JavaMPEngCore.jar) and its libraries (JavaMPDep.jar) apart from the target
 * application, under the system class loader. It extends URLClassLoader directly: deleteagent
 * reaches ClassLoader's own fields three superclasses up.
 */
public class MPEngLoader extends URLClassLoader {

    public MPEngLoader(String... paths) throws MalformedURLException {
        super(toUrls(paths));
    }

    private static URL[] toUrls(String... paths) throws MalformedURLException {
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = new File(paths[i]).toURI().toURL();
        }
        return urls;
    }

    /**
     * Closes the jars; classes already loaded stay usable, new ones can no longer be found.
     */
    public void closeLoader() {
        try {
            close();
        } catch (Throwable ignored) {
        }
    }
}
