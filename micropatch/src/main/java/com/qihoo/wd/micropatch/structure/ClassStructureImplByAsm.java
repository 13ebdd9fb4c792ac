/*
 * Wraps a parsed class file and answers its name, modifiers and super types without loading the
 * class. The super class and interfaces are found by reading "<internal name>.class" from the
 * given loader, or from the system loader when it is null. They are re-read on every request, with
 * no caching. getAncestors walks the super chain and then the interfaces depth first into an
 * insertion-ordered set. Equality by name lets the set drop a type reached twice, and a class file
 * that cannot be found ends that branch.
 */
package com.qihoo.wd.micropatch.structure;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;

/**
 * Reads a class file with ASM's ClassReader. Super types are read lazily from the class loader's
 * resources; two structures are equal when they name the same class.
 */
class ClassStructureImplByAsm implements ClassStructure {

    private final ClassReader classReader;
    private final ClassLoader classLoader;
    private final Access access;

    /**
     * read closes the stream in its finally block after this constructor returns.
     */
    ClassStructureImplByAsm(InputStream classInputStream, ClassLoader classLoader) throws IOException {
        this(new ClassReader(classInputStream), classLoader);
    }

    ClassStructureImplByAsm(byte[] bytes, ClassLoader classLoader) {
        this(new ClassReader(bytes), classLoader);
    }

    private ClassStructureImplByAsm(ClassReader classReader, ClassLoader classLoader) {
        this.classReader = classReader;
        this.classLoader = classLoader;
        // Flags are read once here, and getModifiers returns this same object each time.
        this.access = new AccessImplByAsm(classReader.getAccess());
    }

    private ClassStructure read(String internalName) {
        if (internalName == null) {
            return null;
        }
        // The child keeps the original, possibly null, loader, so its own lookups also fall back.
        // For example, "java/util/List" becomes the resource "java/util/List.class".
        ClassLoader loader = classLoader == null ? ClassLoader.getSystemClassLoader() : classLoader;
        InputStream is = loader.getResourceAsStream(internalName + ".class");
        if (is == null) {
            return null;
        }
        try {
            // An IOException while parsing gives null, the same as a missing resource.
            return new ClassStructureImplByAsm(is, classLoader);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    public String getJavaClassName() {
        // ASM gives the internal form, so "java/util/ArrayList" becomes "java.util.ArrayList".
        return classReader.getClassName().replace('/', '.');
    }

    public Access getModifiers() {
        return access;
    }

    public ClassStructure getSuperClass() {
        return read(classReader.getSuperName());
    }

    public Set<ClassStructure> getAncestors() {
        Set<ClassStructure> ancestors = new LinkedHashSet<ClassStructure>();
        collect(this, ancestors);
        return ancestors;
    }

    private static void collect(ClassStructureImplByAsm structure, Set<ClassStructure> ancestors) {
        ClassStructure superClass = structure.getSuperClass();
        // add returns false for a type already collected, so that branch stops and each type is
        // expanded once. For ArrayList, List is first reached through AbstractList, so ArrayList's
        // own List entry is skipped later.
        if (superClass != null && ancestors.add(superClass)) {
            // This cast holds because read only creates ClassStructureImplByAsm.
            collect((ClassStructureImplByAsm) superClass, ancestors);
        }
        for (String iface : structure.classReader.getInterfaces()) {
            ClassStructure structureOfIface = structure.read(iface);
            if (structureOfIface != null && ancestors.add(structureOfIface)) {
                collect((ClassStructureImplByAsm) structureOfIface, ancestors);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two structures with the same name are equal even when they come from different loaders
        // or implementations.
        return obj instanceof ClassStructure && getJavaClassName().equals(((ClassStructure) obj).getJavaClassName());
    }

    @Override
    public int hashCode() {
        return getJavaClassName().hashCode();
    }
}
