/*
 * Attachment that ignores what it is given and always yields null.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

public class
Advice implements Attachment{
    @Override
    public void attach(Object attachment) {

    }

    @Override
    public Object attachment() {
        return null;
    }
}
