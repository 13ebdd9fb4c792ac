/*
 * Reports whether any regex in a list finds a match anywhere in an input string; a null input
 * returns false. Like ContextMatcher, it is one lazily built instance that is handed to
 * appendSingleton when created and cleared by release.
 */
package com.qihoo.wd.micropatch.xml.matcher;

import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * @Title: RegexMatcher
 * @Description: 正则匹配器
 */
public class RegexMatcher implements IPatchSingleton, Matcher {

    private static volatile RegexMatcher regexMatcher;

    private RegexMatcher() {

    }

    public static RegexMatcher getRegexMatcher() {

        if (null == regexMatcher) {
            synchronized (RegexMatcher.class) {
                if (null == regexMatcher) {
                    regexMatcher = new RegexMatcher();
                    IPatchSingletonAbstract.getInstance().appendSingleton(regexMatcher);
                }
            }
        }

        return regexMatcher;
    }

    public boolean doMatch(String input, ArrayList regexs) {

        if (input == null) {
            return false;
        }

        boolean match = false;
        // Each pattern is compiled afresh on every call, and the loop stops at the first match; an
        // empty list returns false.
        for (String regex : (ArrayList<String>) regexs) {

            Pattern pattern = Pattern.compile(regex);

            if (pattern == null) {
                return false;
            }

            // find() accepts a match at any position, so "ab" matches "xaby"; an invalid pattern
            // throws PatternSyntaxException.
            match = pattern.matcher(input).find();

            if (match) {
                break;
            }
        }

        return match;
    }

    @Override
    public void release() {

        regexMatcher = null;
    }
}
