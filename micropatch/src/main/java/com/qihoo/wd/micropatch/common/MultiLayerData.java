/*
 * Holds a raw HashMap field root; get returns null regardless.
 */
package com.qihoo.wd.micropatch.common;

import java.util.HashMap;

public class MultiLayerData {
    private HashMap root ;

    public MultiLayerData() {

    }

    public Object get() {
        return null;
    }
}
