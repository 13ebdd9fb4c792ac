/*
 * Starts the example application once for the whole class, from a copied mpHome whose runtime.jar
 * carries rewritten runtime.xml rules, with the example jar as a second -javaagent. Each test
 * sends HTTP GETs through get and then reads the child's collected output through reports to see
 * which reports a plugin id logged and with which return status. All tests share one JVM, one
 * output and one files directory, so reports filters by trigger value and each test uses its own
 * file names. The webshell test alone builds a PluginManager inside this JVM instead.
 */
package com.qihoo.wd.micropatch.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.qihoo.wd.micropatch.Configuration;
import com.qihoo.wd.micropatch.PluginManager;
import com.qihoo.wd.micropatch.basic.FileWritePlugin;
import com.qihoo.wd.micropatch.basic.RCEPlugin;
import com.qihoo.wd.micropatch.ipatch.ExtIPatchPlugin;
import com.qihoo.wd.micropatch.protect.webshell.WebshellProtected;
import java.util.Collections;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The guarding plugins' jobs, through HTTP requests to the example started with the built agent
 * (and the example's own second agent), on a copy of mpHome whose runtime.xml carries rules.
 */
public class GuardedJobsTest {
    /**
     * startExample returns only after the example logs that it is up on this port.
     */
    private static final int PORT = 18310;
    /**
     * Temporary directory beside mpHome; requests write their files here, so paths differ from run
     * to run and between tests.
     */
    private static File files;
    private static ChildJvm target;

    /** A copy of the built mpHome whose runtime.xml has each {old, new} pair replaced. */
    static String mpHomeWith(String name, String[][] replacements) throws Exception {
        // The copy is a sibling of the built mpHome; if it already exists, mkdirs leaves it in
        // place and REPLACE_EXISTING overwrites the files.
        File home = new File(new File(ChildJvm.MP_HOME).getParentFile(), name);
        home.mkdirs();
        // Only top-level regular files are copied; subdirectories are skipped, and runtime.jar is
        // rebuilt separately below.
        for (File f : new File(ChildJvm.MP_HOME).listFiles()) {
            if (f.isFile() && !f.getName().equals("runtime.jar")) {
                Files.copy(f.toPath(), new File(home, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Rebuilds runtime.jar entry by entry and copies each entry's bytes unchanged, except
        // runtime.xml.
        try (ZipFile in = new ZipFile(ChildJvm.MP_HOME + "runtime.jar");
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(new File(home, "runtime.jar").toPath()))) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                if (e.getName().equals("runtime.xml")) {
                    String xml = new String(data, StandardCharsets.UTF_8);
                    // Replacements apply in order to the text as it stands so far. Each old string
                    // must be present at that point, so a runtime.xml without it fails the test
                    // instead of quietly keeping the default rule.
                    for (String[] r : replacements) {
                        assertTrue(r[0], xml.contains(r[0]));
                        xml = xml.replace(r[0], r[1]);
                    }
                    data = xml.getBytes(StandardCharsets.UTF_8);
                }
                // A fresh ZipEntry carries only the name, so no size or compression fields are
                // taken from the source entry.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
            }
        }
        // The trailing separator lets callers append "MPAgent.jar" directly, the same way MP_HOME
        // is used.
        return home.getPath() + File.separator;
    }

    /**
     * Produces three consecutive elements with runtime.xml's own line breaks and indentation, so
     * the result can serve as an exact search string in mpHomeWith.
     */
    private static String plugin(String name, String enable, String returnState) {
        return "<pluginName>" + name + "</pluginName>\n                <enable>" + enable + "</enable>\n                <returnState>" + returnState + "</returnState>";
    }

    @BeforeClass
    public static void startExample() throws Exception {
        files = Files.createTempDirectory(new File(ChildJvm.MP_HOME).getParentFile().toPath(), "guarded-files").toFile();
        // RCEPlugin's returnState goes from 0 to 2, the placeholder command context becomes a
        // regex for commands starting with "touch ", the path placeholder becomes "illegal-", and
        // the class placeholder becomes ".phtml". The tests below rely on each of these rules.
        String home = mpHomeWith("guarded-mpHome", new String[][]{
                {plugin("com.qihoo.wd.micropatch.basic.RCEPlugin", "true", "0"), plugin("com.qihoo.wd.micropatch.basic.RCEPlugin", "true", "2")},
                {"<context>/definitely/not/a/command</context>\n        </commands>\n        <stacks>", "<regex>^touch </regex>\n        </commands>\n        <stacks>"},
                {"<context>/definitely/not/a/path</context>", "<context>illegal-</context>"},
                {"<context>/definitely/not/a/class</context>", "<context>.phtml</context>"},
        });
        // The example jar sits three directory levels above mpHome, under example/target.
        String example = new File(ChildJvm.MP_HOME).getParentFile().getParentFile().getParent() + "/example/target/example.jar";
        // Two agents load: the copied home's MPAgent.jar at debug=2, then the example jar itself.
        target = ChildJvm.startExample(PORT, "-XX:+AllowRedefinitionToAddDeleteMethods",
                "-javaagent:" + home + "MPAgent.jar=mpHome=" + home + ";debug=2", "-javaagent:" + example);
    }

    @AfterClass
    public static void stopExample() {
        // target is still null if startExample threw before the assignment.
        if (target != null) {
            target.close();
        }
    }

    private static String get(String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder(path);
        // params alternate name and value, so an odd count would read past the end. For example,
        // ("/cmd", "c", "echo hi") gives "/cmd?c=echo+hi", because URLEncoder turns a space into
        // '+'.
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return ChildJvm.get(PORT, query.toString());
    }

    /** The reports of the plugin whose trigger value holds the text, as "state:n" per report. */
    private static String reports(String pluginId, String value) throws InterruptedException {
        // A fixed pause lets the reader thread collect the report lines from the request just
        // made; nothing waits on a marker, so a later report would be missed.
        Thread.sleep(300);
        StringBuilder states = new StringBuilder();
        for (String line : target.output().split("\n")) {
            if (line.contains("\"id\":\"" + pluginId + "\"") && line.contains(value)) {
                // Adds one character per matching line, "2" when the line holds return_status 2
                // and "0" otherwise. "20" means two reports with the first blocking; "" means
                // none.
                states.append(line.contains("\"return_status\":2") ? "2" : "0");
            }
        }
        return states.toString();
    }

    @Test
    public void rceReportsCommandsAndStopsBlacklistedOnes() throws Exception {
        File touched = new File(files, "touched");
        // echo does not match the touch regex, so it runs and is reported with state 0.
        assertEquals("200 ran: hi\n", get("/cmd", "c", "echo hi"));
        assertEquals("0", reports("300009", "\"value\":[\"echo hi\"]"));

        // Matches ^touch, so it is stopped before it runs: the error body carries MPENG_BLOCK and
        // the file never appears.
        String blocked = get("/cmd", "c", "touch " + touched);
        assertTrue(blocked, blocked.startsWith("500 failed: java.lang.Throwable: MPENG_BLOCK"));
        assertFalse(touched.exists());
        assertEquals("2", reports("300009", "\"value\":[\"touch " + touched + "\"]"));

        // An empty command fails when the process starts, yet it is still reported, with state 0.
        assertTrue(get("/cmd", "c", "").startsWith("500 failed: java.io.IOException"));
        assertEquals("0", reports("300009", "\"value\":[\"\"]"));
    }

    @Test
    public void fileWriteReportsScriptsIllegalPathsAndDeletes() throws Exception {
        String jsp = new File(files, "x.jsp").getPath();
        assertEquals("200 done: wrote " + jsp, get("/write", "f", jsp, "d", "<% %>"));
        // startsWith rather than equals, because more than one report line can hold the path.
        assertTrue(reports("300012", "\"value\":[\"" + jsp + "\"]").startsWith("2"));

        String illegal = new File(files, "illegal-a.txt").getPath();
        assertEquals("200 done: wrote " + illegal, get("/write", "f", illegal, "d", "x"));
        // An "illegal-" name produces a report whose value starts with "illegal_char".
        assertTrue(reports("300012", "\"value\":[\"illegal_char\",\"" + illegal + "\"]").startsWith("0"));
        assertEquals("200 done: deleted true", get("/delete", "f", illegal));
        // Deleting that file adds one report with state 0, whose value is just the path.
        assertEquals("0", reports("300012", "\"value\":[\"" + illegal + "\"]"));

        String plain = new File(files, "plain.txt").getPath();
        assertEquals("200 done: wrote " + plain, get("/write", "f", plain, "d", "x"));
        // A name matching no rule produces no report, and the empty string results.
        assertEquals("", reports("300012", plain));
        assertTrue(get("/write", "f", "", "d", "x").startsWith("500 /write failed: java.io.FileNotFoundException"));
    }

    @Test
    public void fileWriteChecksBlacklistedExtensionsOnWritesAndNewFilesAndReadsNativePathsToTheirEnd() throws Exception {
        String written = new File(files, "w.phtml").getPath();
        assertEquals("200 done: wrote " + written, get("/write", "f", written, "d", "x"));
        assertTrue(reports("300012", "\"value\":[\"" + written + "\"]").startsWith("2"));

        String created = new File(files, "n.phtml").getPath();
        assertEquals("200 done: created true", get("/create", "f", created));
        assertEquals("2", reports("300012", "\"value\":[\"" + created + "\"]"));

        String copied = new File(files, "c.phtml").getPath();
        // The copy target gets a report of its own, separate from the created file's.
        assertEquals("200 done: copied to " + copied, get("/copy", "f", created, "t", copied));
        assertEquals("2", reports("300012", "\"value\":[\"" + copied + "\"]"));

        String longer = new File(files, "illegal-with-a-longer-name.txt").getPath();
        String shorter = new File(files, "illegal-b.txt").getPath();
        get("/write", "f", longer, "d", "x");
        get("/write", "f", shorter, "d", "x");
        // Both paths go to /remove in one request; the shorter path must yield exactly one report,
        // with state 0.
        assertEquals("200 done: removed 2", get("/remove", "f", longer, "f", shorter));
        assertEquals("0", reports("300012", "\"value\":[\"" + shorter + "\"]"));
    }

    @Test
    public void nativeReportsUnsafeAddressCallsInARequest() throws Exception {
        assertEquals("200 done: read back 42", get("/unsafe", "v", "42"));
        assertEquals("2", reports("300013", "\"value\":[\"putAddress\"]"));
        assertEquals("2", reports("300013", "\"value\":[\"getAddress\"]"));
        assertTrue(get("/unsafe", "v", "").startsWith("500 /unsafe failed: java.lang.NumberFormatException"));
        // The request that fails in parsing adds no new putAddress report; the count stays at the
        // earlier one.
        assertEquals("2", reports("300013", "\"value\":[\"putAddress\"]"));
    }

    @Test
    public void codeSecurityReportsAnotherAgentsRetransform() throws Exception {
        assertEquals("200 done: retransformed example.ExampleApp", get("/retransform", "c", "example.ExampleApp"));
        assertEquals("2", reports("300014", "\"value\":[\"retransformClasses0\"]"));
        assertTrue(get("/retransform", "c", "").startsWith("500 /retransform failed: java.lang.ClassNotFoundException"));
        // A retransform that fails on an unknown class adds no further report.
        assertEquals("2", reports("300014", "\"value\":[\"retransformClasses0\"]"));
    }

    @Test
    public void webshellUmbrellaBecomesTheRootOfItsReferencedPlugins() throws Exception {
        // Runs in this test JVM, not the child, and builds its configuration from an empty map.
        PluginManager manager = new PluginManager(Configuration.getConfiguration(new HashMap()), null, "");
        ExtIPatchPlugin rce = new RCEPlugin();
        ExtIPatchPlugin fileWrite = new FileWritePlugin();
        ExtIPatchPlugin umbrella = new WebshellProtected();
        // Each plugin is initialised with an empty string and registered before any is enabled.
        for (ExtIPatchPlugin p : new ExtIPatchPlugin[]{rce, fileWrite, umbrella}) {
            p.init("");
            manager.registerPlugin(p);
        }
        // With only rce enabled, its root list stays empty. Enabling the umbrella makes its id the
        // root of both rce and fileWrite, even though fileWrite itself was never enabled.
        manager.enablePlugin(rce);
        assertEquals(Collections.emptyList(), rce.getRootPluginId());
        manager.enablePlugin(umbrella);
        assertEquals(Collections.singletonList("300015"), rce.getRootPluginId());
        assertEquals(Collections.singletonList("300015"), fileWrite.getRootPluginId());
        assertEquals(Collections.emptyList(), umbrella.getRootPluginId());
    }

    @Test
    public void log4ShellReportsJndiLookupsOnly() throws Exception {
        assertEquals("200 done: logged", get("/log", "m", "plain hello"));
        assertEquals("200 done: logged", get("/log", "m", "${env:NO_SUCH_VARIABLE}"));
        assertEquals("200 done: logged", get("/log", "m", "${jndi:ldap://127.0.0.1:1/x}"));
        assertEquals("Interpolator", "2", reports("300002", "\"value\":[\"jndi:ldap://127.0.0.1:1/x\"]"));
        assertEquals("JndiManager", "2", reports("300002", "\"value\":[\"ldap://127.0.0.1:1/x\"]"));
        // Exactly two lines carry this id in total, so the plain message and the env lookup
        // produced none.
        assertEquals(2, target.count("\"id\":\"300002\""));
    }
}
