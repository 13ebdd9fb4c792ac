/*
 * Wraps another ILogger and forwards info, debug, fatal and error to it. A null delegate turns
 * every call into a no-op, so callers can hold a LoggerUtil whether or not a real logger exists.
 */
package com.qihoo.wd.micropatch.logging;

public class LoggerUtil implements ILogger {
    ILogger logger;
    public LoggerUtil(ILogger l){
        this.logger = l;
    }


    @Override
    public void info(String msg) {
        if (logger != null) {
            logger.info(msg);
        }
    }

    @Override
    public void debug(String msg) {
        if (logger != null) {
            logger.debug(msg);
        }
    }

    @Override
    public void fatal(Throwable t, String... err) {
        if (logger != null) {
            logger.fatal(t, err);
        }
    }

    @Override
    public void error(String msg) {
        if (logger != null) {
            logger.error(msg);
        }
    }
}
