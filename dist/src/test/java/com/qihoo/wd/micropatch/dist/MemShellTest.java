package com.qihoo.wd.micropatch.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The memory-shell checks: in the example's Tomcat and Jetty, a filter defined from bytes at run
 * time and registered through the container's API is removed and reported when the engine's check
 * runs, a minute after start (the code's own delay); the application's filter stays unreported.
 */
public class MemShellTest {
    private static final int PORT = 18610;

    @Test
    public void injectedFiltersAreRemovedAndReportedOnceTheCheckRuns() throws Exception {
        try (ChildJvm example = ChildJvm.startExample(PORT, "-XX:+AllowRedefinitionToAddDeleteMethods", ChildJvm.agentOption("debug=2"))) {
            String tomcat = "/hello";
            String jetty = "/app/hello";
            assertEquals("200 app;injected example.ShellInjected", ChildJvm.get(PORT, "/inject"));
            assertEquals("200 app;injected example.ShellInjected", ChildJvm.get(PORT + 2, "/app/inject"));
            assertEquals("200 shell;app;hello", ChildJvm.get(PORT, tomcat));
            assertEquals("200 app;shell;hello", ChildJvm.get(PORT + 2, jetty));

            assertTrue(example.output(), example.await("\"urlsArray\"", 2, 90));
            assertEquals("200 app;hello", ChildJvm.get(PORT, tomcat));
            assertEquals("200 app;hello", ChildJvm.get(PORT + 2, jetty));
            for (String component : new String[]{"tomcat", "jetty"}) {
                int n = 0;
                for (String line : example.output().split("\n")) {
                    if (line.contains("\"urlsArray\"") && line.contains("\"component\":\"" + component + "\"")) {
                        assertTrue(line, line.contains("\"name\":\"example.ShellInjected\",\"type\":\"filter\""));
                        assertTrue(line, line.contains("\"classLoader\":\"example.MemShell$ShellLoader\""));
                        n++;
                    }
                }
                assertEquals(component, 1, n);
            }
            assertEquals(0, example.count("AppFilter"));
        }
    }
}
