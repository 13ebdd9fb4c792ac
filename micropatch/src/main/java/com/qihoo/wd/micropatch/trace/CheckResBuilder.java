/*
 * Builds a check result step by step. The result signal and map entries go straight into one
 * CheckRes, while expressions and tags are kept in lists and copied into arrays only when build is
 * called.
 */
package com.qihoo.wd.micropatch.trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CheckResBuilder {
    private ArrayList exprs;
    private CheckRes res;
    private ArrayList tags;

    public CheckResBuilder() {
        this.res = new CheckRes();
        this.exprs = new ArrayList();
        this.tags = new ArrayList();
    }

    public CheckResBuilder setCheckRet(ThreadInfoTagSig ret) {
        this.res.checkRet = ret;
        return this;
    }

    public CheckResBuilder setKV(HashMap kv) {
        this.res.kv.putAll(kv);
        return this;
    }

    /**
     * Reads back a value already merged in through setKV. A value that is not a String makes the
     * cast throw ClassCastException.
     */
    public String getKV(ThreadInfoTagSig k) {
        return (String) this.res.kv.get(k);
    }

    public CheckResBuilder setTags(String... newTags) {
        this.tags.addAll(Arrays.asList(newTags));
        return this;
    }

    public CheckResBuilder setExpr(String... expr) {
        this.exprs.addAll(Arrays.asList(expr));
        return this;
    }

    public CheckResBuilder setExpr(String expr) {
        this.exprs.add(expr);
        return this;
    }

    public CheckResBuilder setWindowWranMsg(String windowWarnMsg) {
        this.res.windowWarnMsg = windowWarnMsg;
        return this;
    }

    /**
     * Returns the same CheckRes every time, so setter calls made after build still change a result
     * that was already handed out.
     */
    public CheckRes build() {
        this.res.expr = (String[]) this.exprs.toArray(new String[0]);
        this.res.tags = (String[]) this.tags.toArray(new String[0]);
        return this.res;
    }
}
