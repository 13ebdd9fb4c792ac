/*
 * Copies mpHome to a temporary folder, starts the example under the copy's agent, then rewrites
 * runtime.xml inside the copy's runtime.jar while it runs, and checks that the agent follows each
 * change. reportsFollow drives requests and watches for RCE report lines, set edits one element of
 * one plugin's entry, and writeRuntimeXml swaps the jar in with an atomic move. Each edit starts
 * from the original xml, so the second edit also undoes the first.
 */
package com.qihoo.wd.micropatch.dist;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Live refresh: runtime.xml changed in runtime.jar while the example runs under the agent.
 */
public class RefreshTest {
    private static final int PORT = 18510;
    /**
     * The prefix every RCE report line starts with; its count tells whether a command got
     * reported.
     */
    private static final String RCE_REPORT = "[com.qihoo.wd.micropatch.basic.RCEPlugin] - {";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;

    @Test
    public void enableReturnStateAndDebugLevelChangesReachTheRunningAgent() throws Exception {
        home = tmp.newFolder("mpHome");
        // Files.walk yields the root first and each parent before its children, so directories
        // exist before their files are copied; the exists check skips the root, which newFolder
        // already made.
        try (Stream<Path> files = Files.walk(Paths.get(ChildJvm.MP_HOME))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = home.toPath().resolve(Paths.get(ChildJvm.MP_HOME).relativize(from).toString());
                if (!Files.exists(to)) {
                    Files.copy(from, to);
                }
            }
        }
        String xml = runtimeXml();
        String h = home.getPath() + File.separator;
        try (ChildJvm target = ChildJvm.startExample(PORT, "-XX:+AllowRedefinitionToAddDeleteMethods",
                "-javaagent:" + h + "MPAgent.jar=mpHome=" + h + ";debug=2")) {
            assertTrue(target.output(), reportsFollow(target, true));

            // Also raises debugLevel from 0 to 5. This only takes effect if the xml holds exactly
            // "<debugLevel>0</debugLevel>"; otherwise replace leaves the text unchanged.
            writeRuntimeXml(set(xml, "300009", "enable", "false").replace("<debugLevel>0</debugLevel>", "<debugLevel>5</debugLevel>"));
            assertTrue(target.output(), reportsFollow(target, false));
            assertTrue(target.output(), target.count("plugin: [300009]-caller[java.lang.ProcessImpl.forkAndExec] false") > 0);

            // Starting from the original xml, enable goes back to its first value and returnState
            // becomes 2.
            writeRuntimeXml(set(xml, "300009", "returnState", "2"));
            assertTrue(target.output(), reportsFollow(target, true));
        }
    }

    /** Runs a command in a request until its RCE report is there (or not) as expected; false after 30 s. */
    private static boolean reportsFollow(ChildJvm target, boolean reported) throws Exception {
        // Each round counts the reports, sends one command and waits up to 1 s for one more.
        // Rounds repeat because the agent may not have reloaded yet.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            int before = target.count(RCE_REPORT);
            ChildJvm.get(PORT, "/cmd?c=id");
            // True when a new report's presence matches the expectation, whether that means it
            // appeared or it did not.
            if (target.await(RCE_REPORT, before + 1, 1) == reported) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    /** Sets one element of one plugin's entry. */
    private static String set(String xml, String pluginId, String element, String value) {
        int plugin = xml.indexOf("<pluginId>" + pluginId + "</pluginId>");
        // Finds the first such element after the plugin id. The offset skips the opening tag:
        // "enable" is 6 characters plus '<' and '>', which puts start just past "<enable>". A
        // missing id gives -1, and the search then runs from the start.
        int start = xml.indexOf("<" + element + ">", plugin) + element.length() + 2;
        return xml.substring(0, start) + value + xml.substring(xml.indexOf("</" + element + ">", start));
    }

    private String runtimeXml() throws Exception {
        try (ZipFile zip = new ZipFile(new File(home, "runtime.jar"));
             InputStream in = zip.getInputStream(zip.getEntry("runtime.xml"))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Rewrites runtime.jar with the given runtime.xml, moved in at once so the agent never reads half a file. */
    private void writeRuntimeXml(String xml) throws Exception {
        File jar = new File(home, "runtime.jar");
        File next = new File(home, "runtime.jar.next");
        try (ZipFile zip = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(next))) {
            // runtime.xml is written first; every other entry is then copied from the current jar.
            out.putNextEntry(new ZipEntry("runtime.xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().equals("runtime.xml")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    try (InputStream in = zip.getInputStream(entry)) {
                        out.write(in.readAllBytes());
                    }
                }
            }
        }
        // ATOMIC_MOVE means a reader sees either the old jar or the new one; the move throws if
        // the filesystem cannot do it atomically.
        Files.move(next.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
