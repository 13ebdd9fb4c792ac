package com.qihoo.wd.micropatch.spy;

/**
 * Extending Cloneable lets implementations rely on Object.clone without it throwing
 * CloneNotSupportedException.
 */
public interface SpyHandler extends Cloneable {
    Spy.Ret handleMethodEnter(Object[] callArgs, String mts, String clz, String mtd, String mtd_sig, String callStack, String methodUUID,
                              Object extraInfo);

    Spy.Ret handleMethodLeave(Object retObj, Object[] callArgs, String mts, String clz, String mtd,
                              String mtd_sig, String callStack, String methodUUID, Object extraInfo);

    Spy.Ret handleMethodThrows(Throwable retObj, String mts, String clz, String mtd,
                               String mtd_sig, String callStack, String methodUUID, Object extraInfo);

    Spy.Ret handleOnReturn(Object retObj);

    void Enable();
    void Disable();


    void setState(int newState);
    int getState();
    boolean isEnable();


    /**
     * Redeclared because Object.clone is protected, so callers can copy a handler through this
     * interface type.
     */
    Object clone() throws CloneNotSupportedException;
}
