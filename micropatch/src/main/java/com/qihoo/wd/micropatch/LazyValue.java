package com.qihoo.wd.micropatch;

/**
 * 延迟计算的值
 */
public abstract class LazyValue {
    private volatile boolean initialized = false;
    private volatile Object value;

    protected abstract Object initialValue() throws Throwable;

    /**
     * A failing initialValue leaves initialized false, so the next get() retries. The value is
     * written before the flag, so a reader that sees true also sees the value.
     */
    public Object get() {
        if (initialized) {
            return value;
        } else {
            try {
                value = initialValue();
                initialized = true;
                return value;
            } catch (Throwable exception) {
                // Throwables are wrapped so get() needs no throws clause.
                throw new WrappedException(exception);
            }
        }
    }

    private static class WrappedException extends RuntimeException {
        WrappedException(Throwable cause) {
            super(cause);
        }
    }
}
