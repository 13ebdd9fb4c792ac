/*
 * Contract for storing an arbitrary object and reading it back later.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

public interface Attachment {
    public void attach(Object attachment);

    public Object attachment();
}
