/*
 * Computes a value once through the subclass's initialValue and returns the cached result
 * afterwards; a throwing initialValue surfaces wrapped in an unchecked exception and is tried
 * again on the next get.
 */
package com.qihoo.wd.micropatch.advice;

public abstract class LazyValue {
    private volatile Object value;
    private volatile boolean initialized = false;

    protected abstract Object initialValue() throws  Throwable;

    public Object get() {
        if(initialized) {
            return value;
        }
        try {
            this.value = initialValue();
            // The flag is written after value, so a reader that sees it true also sees the value.
            this.initialized = true;
            return this.value;
        }catch (Throwable t) {
            throw new WrappedException(t);
        }
    }

    private static class WrappedException extends RuntimeException {
        WrappedException(Throwable cause) {super(cause);}
    }
}
