package com.qihoo.wd.micropatch.xml.matcher;

import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;

import java.util.ArrayList;

/**
 * @Title: ContextMatcher
 * @Description: 上下文匹配器(内容匹配器)
 */
public class ContextMatcher implements IPatchSingleton, Matcher {

    /**
     * volatile lets the double-checked locking in getContextMatcher publish a fully built instance
     * to other threads.
     */
    private static volatile ContextMatcher contextMatcher;

    private ContextMatcher() {

    }

    public static ContextMatcher getContextMatcher() {

        if (null == contextMatcher) {
            synchronized (ContextMatcher.class) {
                if (null == contextMatcher) {
                    contextMatcher = new ContextMatcher();
                    IPatchSingletonAbstract.getInstance().appendSingleton(contextMatcher);
                }
            }
        }
        return contextMatcher;
    }

    @Override
    public boolean doMatch(String trace, ArrayList blocks) {

        boolean match = false;

        for (String block : (ArrayList<String>) blocks) {

            // Blocks are tried in list order and the first hit ends the loop; an empty list gives
            // false, and a null trace or block throws NullPointerException.
            if (trace.contains(stringToChar(block))) {
                match = true;
                break;
            }
        }
        return match;
    }

    public String stringToChar(String str) {

        if (str.startsWith("\\u")) {
            int code_point = Integer.parseInt(str.replace("\\u", ""), 16);
            return String.valueOf(Character.toChars(code_point));
        }
        return str;
    }

    @Override
    public void release() {

        contextMatcher = null;

    }

}
