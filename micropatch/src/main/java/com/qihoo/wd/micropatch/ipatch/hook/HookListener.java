package com.qihoo.wd.micropatch.ipatch.hook;

/**
 * X-Plugin API
 * <p>
 * Method hook listener. Register a {@link HookListener} to implement the code that should be executed
 * when a hook is called.
 */
public class HookListener {

    /**
     * Inserts a code of this method before the given method is executed.
     * <p>
     * -- Currently not implemented.
     *
     * @param advice which gives specific information about the target method and further information
     *               exchange between the before() and after() methods.
     * @throws Throwable which will have impact to whole invocation chain
     */
    protected void before(Advice advice) throws Throwable {

    }
}
