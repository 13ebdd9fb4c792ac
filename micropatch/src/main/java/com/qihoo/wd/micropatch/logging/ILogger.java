/*
 * Declares a logging abstraction; only fatal carries a throwable plus variable message parts.
 */
package com.qihoo.wd.micropatch.logging;

/**
 * Abstract logger
 */
public interface ILogger {

    void info(String msg);

    void fatal(Throwable e, String... message);

    void debug(String msg);

    void error(String msg);


}
