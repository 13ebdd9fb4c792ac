/*
 * Declares an interface whose implementers supply one method, release, which takes no arguments
 * and returns nothing.
 */
package com.qihoo.wd.micropatch.ipatch;

public interface IPatchSingleton {
    void release();
}
