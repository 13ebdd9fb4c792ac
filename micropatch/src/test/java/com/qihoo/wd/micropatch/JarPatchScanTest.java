package com.qihoo.wd.micropatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarPatchScanTest {
    private static final byte[] RENAMED = "bytes of a class moved to another path".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checkJarWalksClassPathsAndNestedJarsAndMatchesByClassPathHashAndDefaultKeys() throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(RENAMED)) {
            hash.append(String.format("%02x", b));
        }
        File home = tmp.newFolder("mpHome");
        try (ZipOutputStream runtime = new ZipOutputStream(new FileOutputStream(new File(home, "runtime.jar")))) {
            runtime.putNextEntry(new ZipEntry("runtime.xml"));
            runtime.write(("<runtime><config><plugins>"
                    + plugin("1", "<classpath>a/Hit.class</classpath>")
                    + plugin("2", "<classpath>x/Absent.class</classpath><sha256>" + hash + "</sha256>")
                    + plugin("3", "<classpath>webshell</classpath>")
                    + plugin("4", "<classpath>all_class</classpath>")
                    + plugin("5", "<classpath>x/Absent.class</classpath><sha256>0000</sha256>")
                    + "</plugins></config></runtime>").getBytes());
        }
        // main.jar -> dep.jar (-> main.jar again) and missing.jar; dep.jar holds a jar that holds a/Hit.class.
        File main = jar("main.jar", "dep.jar missing.jar .", "shaded/Renamed.class", RENAMED);
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        write(inner, null, "a/Hit.class", new byte[]{1});
        File dep = jar("dep.jar", "main.jar", "lib/in.jar", inner.toByteArray());

        Configuration old = Configuration.getConfiguration();
        if (old != null) {
            old.release();
        }
        Map<String, String> cfg = MPAgent.parseMap("mpHome=" + home.getPath() + "/;debug=0");
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("1", dep.getPath() + "!/lib/in.jar!/a/Hit.class");
        expected.put("2", main.getPath() + "!/shaded/Renamed.class");
        expected.put("3", "webshell_default");
        expected.put("4", "allclass_default");
        assertEquals(expected, JarPatchScan.getScanJar().checkJar(cfg, "/no/such.jar|" + main.getPath()));
        TargetClassInfo renamed = (TargetClassInfo) JarPatchScan.getScanJar().getJarInnerClasses(main.getPath()).get("shaded/Renamed.class");
        assertEquals(hash.toString(), renamed.getClassSha256());
        assertEquals("shaded/Renamed.class", renamed.getClassNamePath());
    }

    @Test
    public void getJarInnerClassesLeavesNoHandleOnTheJar() throws Exception {
        File jar = jar("plain.jar", null, "a/B.class", new byte[]{1});
        JarPatchScan.getScanJar().getJarInnerClasses(jar.getPath());
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(jar.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    private static String plugin(String id, String checker) {
        return "<plugin><pluginId>" + id + "</pluginId><checker>" + checker + "</checker></plugin>";
    }

    private File jar(String name, String classPath, String entry, byte[] bytes) throws Exception {
        File jar = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(jar)) {
            write(out, classPath, entry, bytes);
        }
        return jar;
    }

    private static void write(OutputStream to, String classPath, String entry, byte[] bytes) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null) {
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        try (JarOutputStream jar = new JarOutputStream(to, manifest)) {
            jar.putNextEntry(new ZipEntry(entry));
            jar.write(bytes);
        }
    }
}
