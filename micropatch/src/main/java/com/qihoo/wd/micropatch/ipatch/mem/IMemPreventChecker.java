/*
 * Static checks that decide whether a loaded class looks like an injected web component. The rule
 * tables for class loader names and bytecode content are read from RuntimeInfo once, when this
 * class is initialized, and ifClassLoaderIllegal and ifClassByteCodeIllegal match against them
 * through MPMatcher. getClassBytes reads a class's bytes back through its loader, and
 * ifClassFileExistsOrFromRemote checks where its .class resource resolves. Callers combine these
 * checks with OR, so any single one can flag a component.
 */
package com.qihoo.wd.micropatch.ipatch.mem;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.xml.MPMatcher;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.objectweb.asm.ClassReader;

public class IMemPreventChecker {

    /**
     * 规则信息
     */
    static HashMap illegalClassLoader = RuntimeInfo.getRuntimeInfo("").getBlackClassLoader();

    /**
     * Bytecode patterns, read once at class initialization like the loader rules above.
     */
    static HashMap illegalByteCode = RuntimeInfo.getRuntimeInfo("").getBlackByteCode();


    public IMemPreventChecker() {
    }

    public static boolean ifClassByteCodeIllegal(byte[] bytes) {
        try {
            // The bytes are decoded with the platform default charset so the patterns are matched
            // as text; any failure during matching counts as not illegal.
            String byteCode = new String(bytes);
            if (MPMatcher.matcher(byteCode, illegalByteCode)) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public static byte[] getClassBytes(ClassLoader cl, Class clazz) {
        try {
            // Turns the binary name into a resource path, e.g. a.b.C becomes a/b/C.class.
            String className = clazz.getName().replaceAll("\\.", "/") + ".class";
            InputStream inputStream = cl.getResourceAsStream(className);
            if (inputStream == null) {
                // A missing resource yields an empty array rather than null, so callers can always
                // pass the result on.
                return new byte[0];
            }
            ClassReader classReader;
            try {
                classReader = new ClassReader(inputStream);
            } finally {
                inputStream.close();
            }
            // The reader's internal buffer field b is read by reflection instead of reading the
            // stream again; any failure falls back to an empty array.
            byte[] bytes = (byte[]) ReflectUtils.getClassFieldValue(classReader.getClass(), "b", classReader);
            if (bytes != null) {
                return bytes;
            }
        } catch (Throwable e) {
            return new byte[0];
        }
        return new byte[0];
    }

    /**
     * Returns false when the class has no .class resource in its own loader or the resource is
     * served over http or https; any other URL, such as a jar or file URL, gives true.
     */
    public static boolean ifClassFileExistsOrFromRemote(Class clazz) {
        String filename = clazz.getName();
        String resource = filename.replace(".", "/");
        String classFile = resource + ".class";
        ClassLoader classLoader = clazz.getClassLoader();
        URL url = classLoader.getResource(classFile);
        if (url == null) {
            return false; //this classfile not exists
        } else if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
            return false;
        }
        return true;
    }

    /**
     * Matches the loader's class name, not the loaded class's name, against the blacklist.
     */
    public static boolean ifClassLoaderIllegal(String clName) {
        return MPMatcher.matcher(clName, illegalClassLoader);
    }


}
