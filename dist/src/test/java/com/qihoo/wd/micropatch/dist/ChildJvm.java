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

    /** Starts the example application (example/target) on the given port, with the given JVM options before it. */
    public static ChildJvm startExample(int port, String... jvmOptions) throws Exception {
        String example = new File(MP_HOME).getParentFile().getParentFile().getParent() + File.separator + "example" + File.separator + "target" + File.separator;
        List<String> command = new ArrayList<String>();
        command.add(JAVA);
        command.addAll(Arrays.asList(jvmOptions));
        command.addAll(Arrays.asList("-cp", example + "example.jar" + File.pathSeparator + example + "lib" + File.separator + "*", "example.ExampleApp", String.valueOf(port)));
        ChildJvm child = new ChildJvm(command.toArray(new String[0]));
        if (!child.await("example up on " + port, 1, 60)) {
            child.close();
            throw new IllegalStateException(child.output());
        }
        return child;
    }

    /** Sends a GET to this machine and answers the status and body, e.g. "200 ran: ...". */
    public static String get(int port, String pathAndQuery) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        int status = connection.getResponseCode();
        java.io.InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        return status + " " + body.toString("UTF-8");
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
