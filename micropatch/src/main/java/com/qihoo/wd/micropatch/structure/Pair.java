/*
 * A mutable list of the given objects in argument order, such as new Pair(a, b).
 */
package com.qihoo.wd.micropatch.structure;

import java.util.ArrayList;
import java.util.Arrays;

public class Pair extends ArrayList<Object> {

    public Pair(Object... objects) {
        super(Arrays.asList(objects));
    }

}
