/*
 * Wraps an ASM access-flag integer and answers each modifier question by testing one ACC_*
 * constant against it through BitUtils.isIn. The value is fixed at construction, so every query
 * reads the same flags. isStatic is the one query that depends on more than its own flag: it also
 * returns true for any interface.
 */
package com.qihoo.wd.micropatch.structure;

import org.objectweb.asm.Opcodes;

class AccessImplByAsm implements Access {

    /**
     * Combination of ASM ACC_* flags for a class, method or field. Each is* method checks one of
     * those flags against this value.
     */
    private final int access;

    AccessImplByAsm(int access) {
        this.access = access;
    }

    private int getAccess() {
        return access;
    }

    public boolean isPublic() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_PUBLIC);
    }

    public boolean isPrivate() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_PRIVATE);
    }

    public boolean isProtected() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_PROTECTED);
    }

    public boolean isStatic() {
        // An interface always reports static here, even when ACC_STATIC is not set.
        return isInterface() || BitUtils.isIn(getAccess(), Opcodes.ACC_STATIC);
    }

    public boolean isFinal() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_FINAL);
    }

    public boolean isInterface() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_INTERFACE);
    }

    public boolean isNative() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_NATIVE);
    }

    public boolean isAbstract() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_ABSTRACT);
    }

    public boolean isEnum() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_ENUM);
    }

    public boolean isAnnotation() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_ANNOTATION);
    }

}
