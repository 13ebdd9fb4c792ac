/*
 * Holds a pattern type, wildcard or regex, fixed at construction and never changed.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

public class HookWatchBuilder {
    private final PatternType patternType;

    public HookWatchBuilder(PatternType patternType) {
        this.patternType = patternType;
    }

    public enum PatternType {
        WILDCARD,
        REGEX
    }

}
