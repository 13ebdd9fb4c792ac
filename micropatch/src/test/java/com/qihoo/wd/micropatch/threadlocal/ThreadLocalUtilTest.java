/*
 * Checks that ThreadLocalUtil.getTraceTree gives a non-null tree right after
 * ThreadLocalUtil.remove, saving both static thread-local fields first and putting them back
 * afterwards.
 */
package com.qihoo.wd.micropatch.threadlocal;

import static org.junit.Assert.assertNotNull;

import com.qihoo.wd.micropatch.ttl.TransmittableThreadLocal;

import org.junit.Test;

public class ThreadLocalUtilTest {

    @Test
    public void aTraceTreeIsGivenAfterTheThreadLocalsAreRemoved() {
        TransmittableThreadLocal info = ThreadLocalUtil.infoThreadLocal;
        TransmittableThreadLocal trace = ThreadLocalUtil.traceTreeTL;
        try {
            ThreadLocalUtil.remove();
            assertNotNull(ThreadLocalUtil.getTraceTree());
        } finally {
            // This runs in finally even when the assertion fails, so later tests see the same
            // field values as before.
            ThreadLocalUtil.infoThreadLocal = info;
            ThreadLocalUtil.traceTreeTL = trace;
        }
    }
}
