/*
 * Defines two logger levels as plain constants, INFO then BLOCK.
 */
package com.qihoo.wd.micropatch.logging;

public enum Level {
    /**
     * ILogger level
     */
    INFO,
    BLOCK;
}
