/*
 * Per-thread trace record made of an insertion-ordered tag set and a concurrent value map keyed by
 * tag signals, identified by a thread string. The builder assembles records, and merge folds
 * another record's tags and values into this one. get_tags and get_value hand out copies, while
 * getTags and getValue expose the live collections.
 */
package com.qihoo.wd.micropatch.trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadInfo implements IThreadInfo {
    public LinkedHashSet tags = new LinkedHashSet();
    String thread_uniq;
    private ConcurrentHashMap value = new ConcurrentHashMap();

    public LinkedHashSet getTags() {
        return this.tags;
    }

    public String getThread_uniq() {
        return this.thread_uniq;
    }

    public ConcurrentHashMap getValue() {
        return this.value;
    }

    public static ThreadInfoBuilder builder() {
        return new ThreadInfoBuilder();
    }

    public String thread_uniq() {
        return getThread_uniq();
    }

    /**
     * Because this is a copy, callers can change the returned map without touching this record.
     */
    public HashMap get_value() {
        HashMap ret = new HashMap();
        if (this.value == null) {
            this.value = new ConcurrentHashMap();
        }
        ret.putAll(getValue());
        return ret;
    }

    public ArrayList get_tags() {
        return new ArrayList(this.tags);
    }

    public void setSigTag(ThreadInfoTagSig... sigs) {
        for (ThreadInfoTagSig s : sigs) {
            this.tags.add(s);
        }
    }

    public void clean_tags() {
        this.tags.clear();
    }

    public void set_tags(ThreadInfoTagSig... sigs) {
        setSigTag(sigs);
    }

    /**
     * Records merge only when both ids are non-null and equal; otherwise the call does nothing. A
     * tag that is already present keeps its first position, and on a shared key the incoming value
     * replaces the current one.
     */
    public void merge(IThreadInfo info) {
        if (thread_uniq() == null || info.thread_uniq() == null) {
            return;
        }
        if (!thread_uniq().equals(info.thread_uniq())) {
            return;
        }
        Iterator it = info.get_tags().iterator();
        while (it.hasNext()) {
            ThreadInfoTagSig tag = (ThreadInfoTagSig) it.next();
            set_tags(tag);
        }
        if (this.value == null) {
            this.value = new ConcurrentHashMap();
        }
        this.value.putAll(info.get_value());
    }

    public String toString() {
        // Example: id t1 with tags ResultLog then FromHttp gives Thread[t1]{result_log, from_http,
        // }.
        String str_thread_info = ("Thread[" + this.thread_uniq + "]") + "{";
        Iterator it = getTags().iterator();
        while (it.hasNext()) {
            str_thread_info = str_thread_info + ((ThreadInfoTagSig) it.next()) + ", ";
        }
        return str_thread_info + "}";
    }

    public static class ThreadInfoBuilder {
        /**
         * build returns this same instance, so setter calls made after build still change the
         * record that was already returned.
         */
        private ThreadInfo inner = new ThreadInfo();

        ThreadInfoBuilder() {
        }

        public ThreadInfoBuilder thread_uniq(String uniq) {
            this.inner.thread_uniq = uniq;
            return this;
        }

        public ThreadInfoBuilder tags(ThreadInfoTagSig... sigs) {
            this.inner.tags.addAll(Arrays.asList(sigs));
            return this;
        }

        /**
         * ConcurrentHashMap rejects null keys and null values, so passing null here throws
         * NullPointerException.
         */
        public ThreadInfoBuilder value_one(ThreadInfoTagSig k, String v) {
            if (this.inner.value == null) {
                this.inner.value = new ConcurrentHashMap();
            }
            this.inner.value.put(k, v);
            return this;
        }

        public ThreadInfo build() {
            return this.inner;
        }
    }
}
