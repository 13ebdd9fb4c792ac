package com.qihoo.wd.micropatch.structure;

/**
 * Wraps a raw access-flag bitmask using the standard JVM access flag values. Each query tests a
 * single bit.
 */
class AccessImplByAsm implements Access {

    private final int access;

    AccessImplByAsm(int access) {
        this.access = access;
    }

    private int getAccess() {
        return access;
    }

    public boolean isPublic() {
        return BitUtils.isIn(getAccess(), 1);
    }

    public boolean isPrivate() {
        return BitUtils.isIn(getAccess(), 2);
    }

    public boolean isProtected() {
        return BitUtils.isIn(getAccess(), 4);
    }

    public boolean isStatic() {
        // An interface always reports static here, even when bit 8 is not set.
        return isInterface() || BitUtils.isIn(getAccess(), 8);
    }

    public boolean isFinal() {
        return BitUtils.isIn(getAccess(), 16);
    }

    public boolean isInterface() {
        return BitUtils.isIn(getAccess(), 512);
    }

    public boolean isNative() {
        return BitUtils.isIn(getAccess(), 256);
    }

    public boolean isAbstract() {
        return BitUtils.isIn(getAccess(), 1024);
    }

    public boolean isEnum() {
        return BitUtils.isIn(getAccess(), 16384);
    }

    public boolean isAnnotation() {
        return BitUtils.isIn(getAccess(), 8192);
    }

}
