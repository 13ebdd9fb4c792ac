package com.qihoo.wd.micropatch.dist;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jar check: MPAgent -check matches the classes of the given jars against runtime.xml's checkers.
 */
public class JarCheckTest {
    private static final String JNDI_MANAGER = "org/apache/logging/log4j/core/net/JndiManager.class";
    private static final String WRAPPER_VALVE = "org/apache/catalina/core/StandardWrapperValve.class";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checkReportsThePluginsWhoseClassesTheJarsHold() throws Exception {
        String log4j = jar("log4j.jar", JNDI_MANAGER);
        String tomcat = jar("tomcat.jar", WRAPPER_VALVE);
        String none = jar("none.jar", "org/junit/Test.class");
        String cfg = "mpHome=" + ChildJvm.MP_HOME + ";debug=1";

        String out = check("-check", log4j + "|/no/such.jar|" + tomcat, cfg);
        assertTrue(out, out.contains("300002=" + log4j + "!/" + JNDI_MANAGER));
        assertTrue(out, out.contains("300010=" + tomcat + "!/" + WRAPPER_VALVE));

        out = check("-check", "0", none, cfg);
        assertTrue(out, Arrays.asList(out.split("\n")).contains("m:{}") && out.contains("[jpnative type=3] |"));
    }

    /** Runs MPAgent's check in its own JVM and answers its output once the tray message is out. */
    private static String check(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(ChildJvm.JAVA, "-cp", ChildJvm.MP_HOME + "MPAgent.jar", "com.qihoo.wd.micropatch.MPAgent"));
        command.addAll(Arrays.asList(args));
        try (ChildJvm check = new ChildJvm(command.toArray(new String[0]))) {
            assertTrue(check.output(), check.await("m:", 1, 60) && check.await("|", 1, 10));
            return check.output();
        }
    }

    /** A jar in the temp folder holding one class of the test classpath under its own path. */
    private String jar(String name, String classPath) throws Exception {
        File jar = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
             InputStream in = getClass().getClassLoader().getResourceAsStream(classPath)) {
            out.putNextEntry(new ZipEntry(classPath));
            out.write(in.readAllBytes());
        }
        return jar.getPath();
    }
}
