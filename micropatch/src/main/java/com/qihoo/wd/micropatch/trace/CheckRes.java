/*
 * Holds the outcome of a check: a result signal that starts as ResultSkip, expression and tag
 * strings, a key/value map keyed by tag signals, and a warning message. CheckResBuilder fills it
 * in, and toString renders all of it as a multi-line text dump.
 */
package com.qihoo.wd.micropatch.trace;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CheckRes {
    public ThreadInfoTagSig checkRet;
    public String[] expr;
    public HashMap kv;
    public String[] tags;
    public String windowWarnMsg;

    public static CheckResBuilder builder() {
        return new CheckResBuilder();
    }

    public CheckRes() {
        this.checkRet = ThreadInfoTagSig.ResultSkip;
        this.kv = new HashMap();
        this.windowWarnMsg = "";
    }

    public String toString() {
        String str_e;
        String str_k_v;
        StringBuilder sb_e = new StringBuilder();
        // Each element is followed by a comma, so the array {"a","b"} prints as [a,b,]. A null or
        // empty array prints as an empty string, with no brackets.
        if (this.expr != null && this.expr.length > 0) {
            sb_e.append("[");
            for (String e : this.expr) {
                sb_e.append(e + ",");
            }
            sb_e.append("]");
        }
        str_e = sb_e.toString();
        StringBuilder sb_tag = new StringBuilder();
        if (this.tags != null && this.tags.length > 0) {
            sb_tag.append("[");
            for (String t : this.tags) {
                sb_tag.append(t + ",");
            }
            sb_tag.append("]");
        }
        String str_tag = sb_tag.toString();
        StringBuilder sb_k_v = new StringBuilder();
        sb_k_v.append("{\n");
        // Java code values are left out of the dump
        for (Map.Entry entry : (Set<Map.Entry>) this.kv.entrySet()) {
            // Comparing by identity is enough because enum constants are singletons. Keys of any
            // other type never match it, so they are always printed.
            if (entry.getKey() != ThreadInfoTagSig.KeyJavaCode) {
                sb_k_v.append(String.format("\t[k:%s]:[v:%s]\n", new Object[]{entry.getKey(), entry.getValue()}));
            }
        }
        sb_k_v.append("}\n");
        str_k_v = sb_k_v.toString();
        return String.format("CheckRes{\n\tRet:%s\n\texpr:%s\n\ttags:%s\n\tkv:%s\n\twindowWranMsg:%s}\n", new Object[]{this.checkRet, str_e, str_tag, str_k_v, this.windowWarnMsg});
    }
}
