package com.qihoo.wd.micropatch;

public class HandlerHolder {
    /**
     * The field is static, so every HandlerHolder shares one handler; getHandler reads it without
     * locking.
     */
    private static LifecycleState handler;

    synchronized void setHandler(LifecycleState newHandler) {
        this.handler = newHandler;
    }

    LifecycleState getHandler() {
        return handler;
    }
}
