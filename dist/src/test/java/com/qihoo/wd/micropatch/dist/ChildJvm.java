package com.qihoo.wd.micropatch.dist;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A JVM started for a test, with its merged output collected line by line.
 */
public class ChildJvm implements AutoCloseable {
    public static final String MP_HOME = System.getProperty("mpHome");
    public static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    private final Process process;
    private final List<String> lines = new ArrayList<String>();

    public ChildJvm(String... command) throws Exception {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts a class of the test classes, with the given JVM options before it; the engine stays off its classpath. */
    public static ChildJvm start(String mainClass, String... jvmOptions) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(JAVA);
        command.addAll(Arrays.asList(jvmOptions));
        command.addAll(Arrays.asList("-cp", ChildJvm.class.getProtectionDomain().getCodeSource().getLocation().getPath(), mainClass));
        return new ChildJvm(command.toArray(new String[0]));
    }

    public static String agentOption(String cfg) {
        return "-javaagent:" + MP_HOME + "MPAgent.jar=mpHome=" + MP_HOME + ";" + cfg;
    }

    /** Runs MPAgent's (or Launcher's) main in its own JVM, as a user does, and waits for it. */
    public static void runAgentMain(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", MP_HOME + "MPAgent.jar", "com.qihoo.wd.micropatch." + mainClass));
        command.addAll(Arrays.asList(args));
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    public long pid() {
        return process.pid();
    }

    public int count(String text) {
        int n = 0;
        synchronized (lines) {
            for (String line : lines) {
                if (line.contains(text)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Waits until at least n lines contain text; false after the timeout. */
    public boolean await(String text, int n, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (count(text) >= n) {
                return true;
            }
        }
        return false;
    }

    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
