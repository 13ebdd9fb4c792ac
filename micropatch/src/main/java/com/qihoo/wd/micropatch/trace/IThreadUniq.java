/*
 * Gives an object a string identity for the thread it describes.
 */
package com.qihoo.wd.micropatch.trace;

public interface IThreadUniq {
    String thread_uniq();
}
