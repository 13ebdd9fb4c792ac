/*
 * Runs the agent against a child JVM running Sleeper and checks what the child logs, first with
 * the agent loaded by -javaagent at start, then with it attached later by separate JVMs running
 * MPAgent -agent and Launcher. Each step waits with await until a marker reaches an expected line
 * count, then checks exact totals with count. The attach test depends on its call order: install,
 * attach again, update to uninstall, then attach again to get a second install line.
 */
package com.qihoo.wd.micropatch.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The agent's start jobs: premain, agentmain (MPAgent -agent and Launcher), and update.
 */
public class AgentStartTest {
    /**
     * The count of this line in the child's output is the number of installs so far.
     */
    private static final String INSTALLED = "[com.qihoo.wd.micropatch.PatchAgent] - installed, plugins: 11";

    @Test
    public void premainInstallsTheEngineAndSendsTheInitReport() throws Exception {
        try (ChildJvm target = ChildJvm.start(Sleeper.class.getName(), ChildJvm.agentOption("debug=2"))) {
            assertTrue(target.output(), target.await(INSTALLED, 1, 60));
            assertEquals(1, target.count("\"tags\":[\"init\",\"premain\"]"));
            assertTrue(target.output().contains("[jpnative type=3]"));
        }
    }

    @Test
    public void attachInstallsOnceAndUpdateUninstallsAndReinstalls() throws Exception {
        try (ChildJvm target = ChildJvm.start(Sleeper.class.getName())) {
            assertTrue(target.await("sleeper up", 1, 30));
            String pid = String.valueOf(target.pid());
            String agentJar = ChildJvm.MP_HOME + "MPAgent.jar";
            String cfg = "mpHome=" + ChildJvm.MP_HOME + ";debug=2";

            ChildJvm.runAgentMain("MPAgent", "-agent", pid, agentJar, cfg);
            assertTrue(target.output(), target.await(INSTALLED, 1, 60));

            ChildJvm.runAgentMain("Launcher", pid, agentJar, cfg);
            // Launcher attaching while the engine is installed still logs a second agentmain line,
            // but the install count below stays at one.
            assertTrue(target.await("patch=agentmain}", 2, 30));
            ChildJvm.runAgentMain("MPAgent", "-agent", pid, agentJar, cfg + ";update=1");
            assertTrue(target.output(), target.await("PatchAgent] - uninstalled", 1, 30));
            assertEquals("a second attach while installed does nothing", 1, target.count(INSTALLED));

            ChildJvm.runAgentMain("Launcher", pid, agentJar, cfg);
            assertTrue(target.output(), target.await(INSTALLED, 2, 60));
        }
    }
}
