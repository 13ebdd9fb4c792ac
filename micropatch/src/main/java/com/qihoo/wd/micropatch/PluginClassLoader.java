/*
 * URLClassLoader for plugin code that can also define classes from an in-memory map of class
 * bytes, caching each class it defines. Resource lookups try its own URLs before the parent. Class
 * loading sends a fixed list of shared packages to the agent's own loader, then tries the context
 * loader, the in-memory bytes and finally normal delegation, returning null when all fail. The
 * constructors that take a parent rewrite the inherited AccessControlContext to drop domains of
 * loaders of this class. releaseResources drops the maps and closes the jars.
 */
package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

public class PluginClassLoader extends URLClassLoader {
    private static final Logger logger = LogFactory.getLogger(PluginClassLoader.class);
    /**
     * Dotted class name to byte[]; filled only by the map constructor.
     */
    private Map classBytes = new HashMap();
    /**
     * Classes already defined from classBytes, so each name is passed to defineClass once; a
     * second definition of the same name in one loader fails.
     */
    private Map definedClasses = new HashMap();

    /**
     * Returns null instead of throwing, e.g. for malformed bytes; loadClass stores that null in
     * definedClasses like any other result.
     */
    public Class defineClassFromBytes(String name, byte[] data) {
        try {
            return defineClass(name, data, 0, data.length);
        } catch (Throwable e) {
            return null;
        }
    }
    public PluginClassLoader(URL[] urls) {
        super(urls);
    }

    public PluginClassLoader(java.util.HashMap classesMap, ClassLoader parent) {
        super(new URL[0], parent);
        classBytes = classesMap;
        patchAccessControl();
    }

    public PluginClassLoader(byte[] jar) {
        super(new URL[0]);
    }

    public PluginClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        patchAccessControl();
    }

    /**
     * Own URLs first, then the usual parent-first lookup.
     */
    public URL getResource(String name) {
        URL url = findResource(name);
        if (null != url) {
            return url;
        }
        return super.getResource(name);
    }

    /**
     * The parent is consulted only when this loader's own URLs hold no such resource.
     */
    public Enumeration getResources(String name)
            throws java.io.IOException {
        Enumeration urls = findResources(name);
        if (urls.hasMoreElements()) {
            return urls;
        }
        return super.getResources(name);
    }

    /**
     * Reads the private acc field of URLClassLoader by reflection and takes its protection
     * domains. It keeps the domains whose loader is the bootstrap loader (null) or whose loader
     * class has a different name than this class, then writes back a new context built from them.
     * Any failure becomes a RuntimeException, so the constructor fails.
     */
    private void patchAccessControl() {
        try {
            AccessControlContext acc = (AccessControlContext) ReflectUtils.getClassFieldValue(URLClassLoader.class, "acc", this);
            assert (ReflectUtils.getClassMethod(AccessControlContext.class, "getContext") != null);
            ProtectionDomain[] domains = (ProtectionDomain[]) ReflectUtils.ezInvokeMethod(ReflectUtils.getClassMethod(AccessControlContext.class, "getContext"), acc);
            Set keptDomains = new LinkedHashSet();
            if (domains != null && domains.length != 0) {
                for (ProtectionDomain domain : domains
                        ) {
                    String selfname = PluginClassLoader.class.getName();
                    String domainName = domain.getClassLoader() == null ? null : domain.getClassLoader().getClass().getName();
                    if (domain.getClassLoader() == null || !selfname.equals(domainName)) {
                        keptDomains.add(domain);
                    }
                }
            }
            AccessControlContext narrowedAcc = new AccessControlContext((ProtectionDomain[]) keptDomains.toArray(new ProtectionDomain[0]));
            ReflectUtils.setClassFieldValue(URLClassLoader.class, "acc", this, narrowedAcc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads without resolving the class.
     */
    public Class loadClassByName(String name){
        return this.loadClass(name, false);
    }

    /**
     * Lookup order: shared prefixes from this class's own loader, so agent and plugin see
     * identical Class objects; then the context loader, or the system loader if there is none;
     * then the in-memory bytes; then the parent and this loader's own URLs. Returns null instead
     * of throwing when nothing is found.
     */
    protected Class<?> loadClass(String name, boolean resolve) {
        try {
            // shared agent and library classes come from the loader that loaded this class
            if( name.startsWith("com.qihoo.wd.micropatch.trace") ||
                    name.startsWith("com.qihoo.wd.micropatch.ipatch") ||
                    name.startsWith("com.qihoo.wd.micropatch.logging") ||
                    name.startsWith("com.qihoo.wd.micropatch.threadlocal") ||
                    name.startsWith("com.qihoo.wd.micropatch.common") ||
                    name.startsWith("com.qihoo.wd.micropatch.xml") ||
                    name.startsWith("com.qihoo.wd.micropatch.yml") ||
                    name.startsWith("com.qihoo.wd.micropatch.ttl.TransmittableThreadLocal") ||
                    name.startsWith("org.json") ||
                    name.startsWith("com.alibaba.druid")
            ) {
                try {
                    // A miss here is wrapped in RuntimeException, which the outer catch handles by
                    // falling back to super.loadClass.
                    return PluginClassLoader.class.getClassLoader().loadClass(name);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }

            //load other class from context/lib
            try {
                // A thread with no context loader falls back to the system loader.
                if (Thread.currentThread().getContextClassLoader() == null) {
                    return ClassLoader.getSystemClassLoader().loadClass(name);
                }
                return Thread.currentThread().getContextClassLoader().loadClass(name);
            }catch (Throwable t) {
                // Slash-separated names are normalised, so "a/b/C" finds the entry "a.b.C".
                String realname = name.replace("/",".");
                if (definedClasses.containsKey(realname)) {
                    return (Class) definedClasses.get(realname);
                }
                if (classBytes.containsKey(realname)) {
                    byte[] b = (byte[]) classBytes.get(realname);
                    if (b!=null && b.length >0) {
                        Class c = defineClassFromBytes(realname, b);
                        definedClasses.put(realname, c);
                        return c;
                    }
                }

                // A ClassNotFoundException here reaches the outer catch, which retries
                // super.loadClass, then the context loader, then returns null.
                return super.loadClass(name, resolve);
            }
        } catch (Exception e) {
            try {
                return super.loadClass(name, resolve);
            } catch (Exception e1) {
                try {
                    // A null context loader throws here, and that is swallowed like any other
                    // failure.
                    return Thread.currentThread().getContextClassLoader().loadClass(name);
                }catch (Throwable t) {
                    // ignore
                }
                return null;
            }
        }
    }

    /**
     * After this the maps are null, so the in-memory fallback in loadClass throws and falls
     * through to the outer catch and super.loadClass.
     */
    public void releaseResources() {
        classBytes = null;
        definedClasses = null;
        // URLClassLoader is Closeable from Java 7 on, so close() is used there; the else branch
        // closes each loader's jar through the internal ucp object instead.
        if (this instanceof Closeable) {
            try{
                close();
            }catch (Throwable t) {
                //ignore
            }
        }else {
            try {
                Object ucp = ReflectUtils.getClassFieldValue(URLClassLoader.class, "ucp", this);
                Field loadersField = ucp.getClass().getDeclaredField("loaders");
                loadersField.setAccessible(true);
                Collection<Object> loaders = (Collection<Object>) loadersField.get(ucp);
                for (Object obj : loaders.toArray()) {
                    try {
                        Field jarField = obj.getClass().getDeclaredField("jar");
                        jarField.setAccessible(true);
                        JarFile jarFile = (JarFile)jarField.get(obj);
                        jarFile.close();
                    }catch (Throwable t) {
                            //ignore, continue with the next loader
                    }
                }
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    /**
     * The added URL is searched by findResource and by super.loadClass for later lookups.
     */
    public void addJar(URL url) {
        super.addURL(url);
    }

}
