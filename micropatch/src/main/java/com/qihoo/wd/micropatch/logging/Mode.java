package com.qihoo.wd.micropatch.logging;

/**
 * FILE appends lines to the log file, while STREAM sends them through sendMsg.
 */
public enum Mode {
    /**
     * Log storage mode
     */
    FILE,
    STREAM;
}
