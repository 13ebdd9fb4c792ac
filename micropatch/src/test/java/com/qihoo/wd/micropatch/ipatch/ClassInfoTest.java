/*
 * Checks that ClassInfo's location URL is the URL its class loader gives for the internal name
 * plus ".class". The test passes an empty byte array as the class bytes.
 */
package com.qihoo.wd.micropatch.ipatch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClassInfoTest {

    @Test
    public void locationUrlIsTheClassFileItsLoaderFinds() throws Exception {
        ClassInfo info = new ClassInfo("com/qihoo/wd/micropatch/ipatch/ClassInfoTest", new byte[0], ClassInfoTest.class.getClassLoader());
        assertEquals(ClassInfoTest.class.getResource("ClassInfoTest.class"), info.getLocationUrl());
    }
}
