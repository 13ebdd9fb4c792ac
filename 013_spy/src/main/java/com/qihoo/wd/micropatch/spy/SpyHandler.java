/*
 * Declares callbacks for method entry, method leave and return events; each gets details of the
 * call and answers with a Spy.Ret.
 */
package com.qihoo.wd.micropatch.spy;

public interface SpyHandler {

    /**
     * type Enter
     */
    public abstract Spy.Ret handleMethodEnter(Object[] args, String className, String methodName,
                                       String description, String srcFileName, Object stackTraceElement);

    /**
     * type Leave
     */
    public abstract Spy.Ret handleMethodLeave(Object ret, Object[] args, String className, String methodName,
                                       String description, String srcFileName, Object stackTraceElement);

    /**
     * Unlike the other two callbacks, this one gets only the returned value, with no arguments or
     * method identity.
     */
    public abstract Spy.Ret handleOnReturn(Object ret);

}
