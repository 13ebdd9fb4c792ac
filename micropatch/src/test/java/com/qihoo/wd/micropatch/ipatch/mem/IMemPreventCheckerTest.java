/*
 * Checks IMemPreventChecker's static helpers: reading a class's bytes from its loader, judging
 * whether a class has a local class file, and matching loader names and bytecode text against rule
 * maps. BytesLoader defines Shell's bytes again under a loader whose resource answer the test
 * chooses.
 */
package com.qihoo.wd.micropatch.ipatch.mem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class IMemPreventCheckerTest {

    /** Runs a command, as a memory shell does; its class file is what the loaders below define. */
    static class Shell {
        /**
         * Calls ProcessBuilder, so Shell's bytecode contains the text java/lang/ProcessBuilder
         * that the bytecode rule looks for.
         */
        Process run(String command) throws Exception {
            return new ProcessBuilder(command).start();
        }
    }

    /** Defines a class from bytes and answers the given URL (or none) for every resource. */
    static class BytesLoader extends ClassLoader {
        private final URL resource;

        BytesLoader(URL resource) {
            super(IMemPreventCheckerTest.class.getClassLoader());
            this.resource = resource;
        }

        Class<?> define(byte[] bytes) {
            // A null name makes defineClass take the name from the bytes, so the new class is
            // named like Shell but belongs to this loader.
            return defineClass(null, bytes, 0, bytes.length);
        }

        @Override
        public URL getResource(String name) {
            // Answers the same URL for every name. A null URL means no class file can be found.
            return resource;
        }
    }

    /**
     * Builds a rule map with one type key, "regex" or "context" as used here, mapped to a mutable
     * list of the given values.
     */
    static HashMap<String, ArrayList<String>> rules(String type, String... values) {
        HashMap<String, ArrayList<String>> rules = new HashMap<String, ArrayList<String>>();
        rules.put(type, new ArrayList<String>(Arrays.asList(values)));
        return rules;
    }

    @Test
    public void aClassWithoutItsFileOrFromHttpLooksInjected() throws Exception {
        byte[] bytes = IMemPreventChecker.getClassBytes(Shell.class.getClassLoader(), Shell.class);
        // The first four bytes form the class-file magic 0xCAFEBABE, which shows getClassBytes
        // returned a real class file.
        assertEquals(0xCAFEBABE, ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
        assertTrue(IMemPreventChecker.ifClassFileExistsOrFromRemote(Shell.class));

        Class<?> defined = new BytesLoader(null).define(bytes);
        // The defined copy's loader finds no resource, so the check gives false and, below,
        // getClassBytes gives an empty array.
        assertFalse(IMemPreventChecker.ifClassFileExistsOrFromRemote(defined));
        assertArrayEquals("no class file: no bytes", new byte[0], IMemPreventChecker.getClassBytes(defined.getClassLoader(), defined));
        // A resource with an http URL gives false like a missing file, while a file URL gives
        // true.
        assertFalse(IMemPreventChecker.ifClassFileExistsOrFromRemote(new BytesLoader(new URL("http://127.0.0.1:18699/Shell.class")).define(bytes)));
        assertTrue(IMemPreventChecker.ifClassFileExistsOrFromRemote(new BytesLoader(new URL("file:/tmp/Shell.class")).define(bytes)));
    }

    @Test
    public void loaderNamesAndBytecodeTextAreMatchedAgainstTheRules() throws Exception {
        // "TransletClassLoader$" is anchored at the end, so a loader name ending in it matches and
        // BytesLoader's name does not.
        IMemPreventChecker.illegalClassLoader = rules("regex", "TransletClassLoader$");
        assertTrue(IMemPreventChecker.ifClassLoaderIllegal("com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl$TransletClassLoader"));
        assertFalse(IMemPreventChecker.ifClassLoaderIllegal(BytesLoader.class.getName()));

        IMemPreventChecker.illegalByteCode = rules("context", "java/lang/ProcessBuilder");
        assertTrue(IMemPreventChecker.ifClassByteCodeIllegal(IMemPreventChecker.getClassBytes(Shell.class.getClassLoader(), Shell.class)));
        assertFalse(IMemPreventChecker.ifClassByteCodeIllegal(IMemPreventChecker.getClassBytes(BytesLoader.class.getClassLoader(), BytesLoader.class)));
        // Null rules make the check fail inside. The next line shows that the failure is swallowed
        // and the result is false.
        IMemPreventChecker.illegalByteCode = null;
        assertFalse("a failure counts as not illegal", IMemPreventChecker.ifClassByteCodeIllegal(new byte[]{1}));
    }
}
