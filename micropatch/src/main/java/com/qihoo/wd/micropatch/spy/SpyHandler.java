/*
 * Declares the callbacks a handler supplies for a method's entry, normal exit and thrown
 * exception, each given the class, method, parameter descriptor and receiver, plus calls to switch
 * the handler on or off and to read or set its state.
 */
package com.qihoo.wd.micropatch.spy;

public interface SpyHandler extends Cloneable {
    Spy.Ret handleMethodEnter(Object[] args, String className, String methodName, String paramsDesc, String ifacesName, String extName, String pluginId,
                              Object thiz);

    Spy.Ret handleMethodLeave(Object ret, Object[] args, String className, String methodName, String paramsDesc,
                              String ifacesName, String extName, String pluginId, Object thiz);

    Spy.Ret handleMethodThrows(Throwable throwable, String className, String methodName, String paramsDesc,
                               String ifacesName, String extName, String pluginId, Object thiz);

    Spy.Ret handleOnReturn(Object ret);

    void Enable();
    void Disable();


    void setState(int newState);
    int getState();
    boolean isEnable();


    /**
     * Declaring clone here lets callers clone through the interface type, since Object.clone is
     * protected.
     */
    Object clone() throws CloneNotSupportedException;
}
