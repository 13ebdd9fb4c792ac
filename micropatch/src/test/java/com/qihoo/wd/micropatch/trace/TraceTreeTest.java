/*
 * Loads a runtime blacklist that blocks file names ending in .jsp. It then checks that
 * TraceTree.check gives ResultBlock for a thread tagged as a file write reached from readObject.
 */
package com.qihoo.wd.micropatch.trace;

import static org.junit.Assert.assertEquals;

import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import org.junit.Test;

public class TraceTreeTest {

    @Test
    public void fileWriteReachedThroughReadObjectToABlacklistedExtensionIsBlocked() {
        RuntimeInfo.getRuntimeInfo().release();
        // The regex \.jsp$ sits under blacklist/extends.
        RuntimeInfo.getRuntimeInfo().refresh(
                "<runtime><blacklist><extends><regex>\\.jsp$</regex></extends></blacklist></runtime>".getBytes());
        ThreadInfo info = ThreadInfo.builder().thread_uniq("t1")
                .tags(ThreadInfoTagSig.FromReadObject, ThreadInfoTagSig.ActionFileWrite)
                .value_one(ThreadInfoTagSig.KeyFileDst, "/tmp/a.jsp").build();
        assertEquals(ThreadInfoTagSig.ResultBlock, new TraceTree().check(info).checkRet);
    }
}
