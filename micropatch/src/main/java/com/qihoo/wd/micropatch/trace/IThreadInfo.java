/*
 * Contract for per-thread trace data: tag signals, a value map, and merging another record into
 * this one.
 */
package com.qihoo.wd.micropatch.trace;

import java.util.ArrayList;
import java.util.HashMap;

public interface IThreadInfo extends IThreadUniq {
    ArrayList get_tags();

    HashMap get_value();

    void merge(IThreadInfo info);

    void clean_tags();

    void set_tags(ThreadInfoTagSig... sigs);
}
