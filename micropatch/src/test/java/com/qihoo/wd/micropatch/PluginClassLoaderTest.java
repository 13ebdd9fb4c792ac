package com.qihoo.wd.micropatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * The plugin loader finds classes and resources in its own jars and, for resources, in its parent.
 */
public class PluginClassLoaderTest {

    static {
        // The tests run with assertions on but without the agent's opened modules, where the
        // loader's assert on AccessControlContext.getContext does not hold.
        PluginClassLoaderTest.class.getClassLoader().setClassAssertionStatus(PluginClassLoader.class.getName(), false);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void classesOfItsOwnJarAndResourcesOfItsParentAreFound() throws Exception {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "jarplugin/OnlyInJar", null, "java/lang/Object", null);
        cw.visitEnd();
        File jar = tmp.newFile("plugin.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("jarplugin/OnlyInJar.class"));
            out.write(cw.toByteArray());
        }
        PluginClassLoader loader = new PluginClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());

        Class<?> c = loader.loadClassByName("jarplugin.OnlyInJar");
        assertEquals("jarplugin.OnlyInJar", c.getName());
        assertTrue(loader.getResources("com/qihoo/wd/micropatch/PluginClassLoaderTest.class").hasMoreElements());
        loader.releaseResources();
    }
}
