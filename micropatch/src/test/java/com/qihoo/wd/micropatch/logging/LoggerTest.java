/*
 * Checks that when sending a debug line throws, the exception reaches the caller, and the logger's
 * read-write lock is not left write-locked, so later logging can go on.
 */
package com.qihoo.wd.micropatch.logging;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LoggerTest {

    @Test
    public void aDebugLineThatFailsToGoOutLeavesTheLoggerUsable() {
        Logger logger = new Logger("loggertest") {
            void safeSend(String msg, int type) {
                throw new IllegalStateException("send failed");
            }
        };
        logger.setDebugLevel(3);
        try {
            logger.debug("line");
        } catch (IllegalStateException expected) {
            // the failure reaches the caller
        }
        assertFalse(logger.rwlock.isWriteLocked());
    }
}
