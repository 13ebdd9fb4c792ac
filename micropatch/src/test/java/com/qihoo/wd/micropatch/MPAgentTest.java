package com.qihoo.wd.micropatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class MPAgentTest {

    @Test
    public void parseMapKeepsOrderFurtherEqualsAndTheLastDuplicate() {
        Map<String, String> map = MPAgent.parseMap("mpHome=/opt/mp/;debug=2;x=a=b;debug=vvv");
        assertEquals(Arrays.asList("mpHome", "debug", "x"), Arrays.asList(map.keySet().toArray()));
        assertEquals("/opt/mp/", MPAgent.getMPHome(map));
        assertEquals("a=b", map.get("x"));
        assertEquals("vvv", map.get("debug"));
    }

    @Test
    public void parseMapRejectsAnEntryWithoutEquals() {
        try {
            MPAgent.parseMap("mpHome=/opt/mp/;debug");
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void engLoaderFindsItsJarsClassesAndDelegatesTheRestToItsParents() throws Exception {
        File classes = new File(MPAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        MPEngLoader loader = new MPEngLoader(classes.getPath() + "/", "/no/such/JavaMPDep.jar");
        assertSame(String.class, loader.loadClass("java.lang.String"));
        assertSame(ClassLoader.getSystemClassLoader(), loader.getParent());
        assertSame(URLClassLoader.class, MPEngLoader.class.getSuperclass());
        loader.closeLoader();
        try {
            new MPEngLoader("/no/such/JavaMPEngCore.jar").loadClass("com.qihoo.wd.micropatch.NoSuchClass");
            fail();
        } catch (ClassNotFoundException expected) {
        }
    }
}
