package com.qihoo.wd.micropatch.bytecode;

/**
 * A method of a class file: its access flags, name and descriptor.
 */
public class MethodEntry {
    public final int access;
    private final String name;
    private final String descriptor;

    public MethodEntry(int access, String name, String descriptor) {
        this.access = access;
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
