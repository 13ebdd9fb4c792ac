/*
 * Wraps a class's internal name, its raw class-file bytes and its defining loader, and reads the
 * class-file major version from those bytes at construction. Callers get the dotted class name, an
 * ASM ClassReader built fresh from the bytes on each call, or the class resource URL found through
 * the loader.
 */
package com.qihoo.wd.micropatch.ipatch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

import org.objectweb.asm.ClassReader;

public class ClassInfo {

    private final String transformerInternalClassName;

    private final String className;

    private final byte[] classBytes;

    private final ClassLoader loader;
    /**
     * Class-file major version from bytes 6 and 7 of the header; it stays 0 when the array is
     * shorter than 8 bytes or the read fails.
     */
    public int major;


    public ClassInfo(final String transformerInternalClassName, byte[] classBytes, ClassLoader loader) {
        this.transformerInternalClassName = transformerInternalClassName;
        this.className = toClassName(transformerInternalClassName);
        this.classBytes = classBytes;
        this.loader = loader;
        this.major = 0;
        // The header needs 8 bytes (4 magic, 2 minor, 2 major), so a shorter array leaves major at
        // 0 without reading.
        if(classBytes.length < 8) {
            return;
        }

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(classBytes));
        try {
            // Skips the magic number and the minor version so that the third read lands on the
            // major version.
            dis.readInt();
            dis.readUnsignedShort();
            major = dis.readUnsignedShort();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public String getClassName() {
        return this.className;
    }

    /**
     * The URL of the class file as its loader (the system loader for the bootstrap) finds it.
     */
    public URL getLocationUrl() throws IOException {
        String resource = this.transformerInternalClassName + ".class";
        return this.loader == null ? ClassLoader.getSystemResource(resource) : this.loader.getResource(resource);
    }

    public ClassLoader getClassLoader() {
        return this.loader;
    }


    public ClassReader getClassReader() {
        return new ClassReader(this.classBytes);
    }


    /**
     * Converts internal form to dotted form, e.g. "java/lang/String" becomes "java.lang.String".
     */
    private static String toClassName(String internalName) {
        return internalName.replace('/', '.');
    }
}
