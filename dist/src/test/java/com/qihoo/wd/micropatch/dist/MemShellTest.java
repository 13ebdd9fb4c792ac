package com.qihoo.wd.micropatch.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The memory-shell checks: in the example's Tomcat, Jetty and Undertow, and in its Resin (a JVM of its own,
 * started beside it), a class defined from bytes at run time and registered through the container's
 * API as a filter, a servlet at /shell and a request listener is reported when the engine's check
 * runs, a minute after start (the code's own delay, waited once for all), and removed (Undertow's
 * listener is only reported); the application's filter stays and is not reported.
 */
public class MemShellTest {
    private static final int PORT = 18610;
    private static final int RESIN = 18615;

    @Test
    public void injectedShellsAreRemovedAndReportedOnceTheCheckRuns() throws Exception {
        String agent = ChildJvm.agentOption("debug=2");
        String target = new File(ChildJvm.MP_HOME).getParentFile().getParentFile().getParent() + "/example/target/";
        try (ChildJvm example = ChildJvm.startExample(PORT, "-XX:+AllowRedefinitionToAddDeleteMethods", agent);
             ChildJvm resin = new ChildJvm(ChildJvm.JAVA, agent, "-cp", target + "example.jar:" + target + "resin-lib/*", "example.ResinApp", String.valueOf(RESIN))) {
            assertTrue(resin.output(), resin.await("example up on " + RESIN, 1, 60));
            String[][] pages = {{"tomcat", PORT + "", ""}, {"jetty", PORT + 2 + "", "/app"}, {"undertow", PORT + 3 + "", "/app"}, {"resin", RESIN + "", "/app"}};
            for (String[] page : pages) {
                assertEquals("200 app;injected example.ShellInjected", ChildJvm.get(Integer.parseInt(page[1]), page[2] + "/inject"));
                String hello = ChildJvm.get(Integer.parseInt(page[1]), page[2] + "/hello");
                assertTrue(page[0] + hello, hello.contains("shell;") && hello.endsWith("listener;hello"));
                assertTrue(page[0], ChildJvm.get(Integer.parseInt(page[1]), page[2] + "/shell").matches("200 .*servlet"));
            }

            assertTrue(example.output(), example.await("\"urlsArray\"", 3, 90));
            assertTrue(resin.output(), resin.await("\"urlsArray\"", 1, 30));
            for (String[] page : pages) {
                assertEquals(page[0], page[0].equals("undertow") ? "200 app;listener;hello" : "200 app;hello", ChildJvm.get(Integer.parseInt(page[1]), page[2] + "/hello"));
                assertTrue(page[0], ChildJvm.get(Integer.parseInt(page[1]), page[2] + "/shell").startsWith("404"));
                int n = 0;
                for (String line : (example.output() + "\n" + resin.output()).split("\n")) {
                    if (line.contains("\"urlsArray\"") && line.contains("\"component\":\"" + page[0] + "\"")) {
                        for (String type : new String[]{"filter", "servlet", "listener"}) {
                            assertTrue(line, line.contains("\"name\":\"example.ShellInjected\",\"type\":\"" + type + "\""));
                        }
                        assertTrue(line, line.contains("\"patterns\":[\"/shell\"]"));
                        assertTrue(line, line.contains("\"classLoader\":\"example.MemShell$ShellLoader\""));
                        n++;
                    }
                }
                assertEquals(page[0], 1, n);
            }
            // Tomcat's shell wrapper is gone too: a child still named "shell" would fail addChild.
            assertEquals("200 app;injected example.ShellInjected", ChildJvm.get(PORT, "/inject"));
            assertEquals(0, example.count("AppFilter") + resin.count("AppFilter"));
        }
    }
}
