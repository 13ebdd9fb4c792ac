/*
 * Maps a configured type to a shared matcher: "regex" selects RegexMatcher, while "context", null
 * or any other value falls back to ContextMatcher.
 */
package com.qihoo.wd.micropatch.xml.matcher;

public class MatcherDispatch {

    /**
     * 根据type 类型转发出具体的 Matcher
     *
     * @param type dsl 配置的 type 类型
     */
    public static Matcher dispatch(String type) {

        if ("context".equals(type)) {

            return ContextMatcher.getContextMatcher();

        } else if ("regex".equals(type)) {

            return RegexMatcher.getRegexMatcher();

        } else {

            return ContextMatcher.getContextMatcher();
        }
    }

}
