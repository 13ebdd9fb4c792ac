package com.qihoo.wd.micropatch.structure;

public class BitUtils {

    /**
     * True when every bit of flag is set in target.
     */
    public static boolean isIn(int target, int flag) {
        return (target & flag) == flag;
    }

}
