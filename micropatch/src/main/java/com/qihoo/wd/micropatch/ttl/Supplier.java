package com.qihoo.wd.micropatch.ttl;

/**
 * The initial-value supplier that ThreadLocalUtil hands to TransmittableThreadLocal.withInitial.
 */
public interface Supplier<T> extends java.util.function.Supplier<T> {
}
