/*
 * Builds an ASM-backed ClassStructure from either an input stream or raw class bytes, passing the
 * given class loader through to it.
 */
package com.qihoo.wd.micropatch.structure;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public class ClassStructureFactory {

    public static ClassStructure createClassStructure(InputStream classInputStream, ClassLoader classLoader) {
        try {
            return new ClassStructureImplByAsm(classInputStream, classLoader);
        } catch (IOException e) {
            return null;
        }
    }

    public static ClassStructure createClassStructure(byte[] bytes, ClassLoader classLoader) {
        return new ClassStructureImplByAsm(bytes, classLoader);
    }

}
