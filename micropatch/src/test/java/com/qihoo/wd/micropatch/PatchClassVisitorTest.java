package com.qihoo.wd.micropatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.qihoo.wd.micropatch.advice.TypeNames;
import com.qihoo.wd.micropatch.common.PluginMatchUtil;
import com.qihoo.wd.micropatch.ipatch.ClassInfo;
import com.qihoo.wd.micropatch.ipatch.EBlockable;
import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionBuilder;
import com.qihoo.wd.micropatch.ipatch.hook.HookStage;
import com.qihoo.wd.micropatch.spy.Spy;
import com.qihoo.wd.micropatch.spy.SpyHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Weaves the classes below as AgentTransformer does (ClassInstrumenter, PatchClassVisitor), loads
 * them in a loader of their own and runs them against a Spy handler that answers as each case sets.
 */
public class PatchClassVisitorTest {

    private static final String ID = "399998";

    public static class EnterTarget {
        public static String greet(String who) {
            return "hi " + who;
        }
    }

    public static class ThrowsTarget {
        public static int parse(String s) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        public static String upper(String s) {
            return s.toUpperCase();
        }
    }

    public static class NativeTarget {
        public static native boolean probe();
    }

    public static class ReturnTarget {
        public static int count() {
            return 5;
        }
    }

    /** What the handler answers (or throws) on enter and throws, and the last Throwable it saw. */
    private static Object onEnter = Spy.Ret.newInstanceForNone();
    private static Spy.Ret onThrows = Spy.Ret.newInstanceForNone();
    private static Throwable seen;

    private static final SpyHandler HANDLER = (SpyHandler) Proxy.newProxyInstance(PatchClassVisitorTest.class.getClassLoader(),
            new Class[]{SpyHandler.class}, (proxy, method, args) -> {
                if (method.getName().equals("handleMethodEnter")) {
                    if (onEnter instanceof RuntimeException) {
                        throw (RuntimeException) onEnter;
                    }
                    return onEnter;
                }
                if (method.getName().equals("handleMethodThrows")) {
                    seen = (Throwable) args[0];
                    return onThrows;
                }
                return Spy.Ret.newInstanceForNone();
            });

    @After
    public void removeHandler() {
        Spy.removeHandler(ID);
    }

    private static byte[] bytesOf(Class<?> c) throws Exception {
        InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static Class<?> define(final String name, final byte[] bytes) throws Exception {
        return new ClassLoader(PatchClassVisitorTest.class.getClassLoader()) {
            {
                defineClass(name, bytes, 0, bytes.length);
            }
        }.loadClass(name);
    }

    /** Weaves target with a plugin that hooks its method at the given stage, and answers with HANDLER. */
    private static Class<?> weave(final Class<?> target, final String method, final String paramsDesc, final HookStage stage) throws Exception {
        IPatchAbstract plugin = new IPatchAbstract() {
            {
                new EZHookActionBuilder(hookActionManager).match(target.getName(), method, new String[]{paramsDesc})
                        .stages(stage).action(new EZHookAction()).apply();
            }

            public String getPluginId() {
                return ID;
            }
        };
        PluginManager manager = new PluginManager(null, null, "");
        manager.registerPlugin(plugin);
        byte[] bytes = bytesOf(target);
        ClassLoader loader = PatchClassVisitorTest.class.getClassLoader();
        byte[] woven = ClassInstrumenter.instrument(loader, null, bytes, manager,
                PluginMatchUtil.wrap(null, new ClassInfo(target.getName().replace('.', '/'), bytes, loader)));
        Spy.addHandler(ID, HANDLER);
        return define(target.getName(), woven);
    }

    private static Object call(Class<?> c, String name, Object... args) throws Throwable {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void enterAdviceGoesOnAfterItsOwnFailureAndRethrowsABlock() throws Throwable {
        Class<?> c = weave(EnterTarget.class, "greet", "java.lang.String", HookStage.ENTER);
        onEnter = new IllegalStateException("handler failed");
        assertEquals("hi a", call(c, "greet", "a"));
        Throwable block = new Throwable(EBlockable.getPrefix() + " by " + ID);
        onEnter = Spy.Ret.newInstanceForThrows(block);
        Throwable thrown = null;
        try {
            call(c, "greet", "a");
        } catch (Throwable t) {
            thrown = t;
        } finally {
            onEnter = Spy.Ret.newInstanceForNone();
        }
        assertSame(block, thrown);
    }

    @Test
    public void throwsAdviceLeavesTheMethodsOwnCatchesFirstAndRethrowsWhatEscapes() throws Throwable {
        Class<?> c = weave(ThrowsTarget.class, "parse", "java.lang.String", HookStage.THROWS);
        seen = null;
        assertEquals(-1, call(c, "parse", "x"));
        assertEquals(7, call(c, "parse", "7"));
        assertEquals(null, seen);

        c = weave(ThrowsTarget.class, "upper", "java.lang.String", HookStage.THROWS);
        try {
            call(c, "upper", (Object) null);
            fail("the NullPointerException went unthrown");
        } catch (NullPointerException e) {
            assertSame(e, seen);
        }
    }

    @Test
    public void nativeWrapperWithLeaveAdviceOnABooleanVerifies() throws Throwable {
        Class<?> c = weave(NativeTarget.class, "probe", "", HookStage.EXIT);
        onEnter = Spy.Ret.newInstanceForReturn(Boolean.TRUE);
        try {
            assertEquals(true, call(c, "probe"));
        } finally {
            onEnter = Spy.Ret.newInstanceForNone();
        }
    }

    @Test
    public void respondBranchWithReturnEndsAPrimitiveMethodWithZero() throws Throwable {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        new ClassReader(bytesOf(ReturnTarget.class)).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (!name.equals("count")) {
                    return mv;
                }
                return new MethodAdviceAdapter(Opcodes.ASM9, mv, access, name, desc, new HashSet<Type>()) {
                    @Override
                    protected void onMethodEnter() {
                        invokeStatic(retType, new org.objectweb.asm.commons.Method("newInstanceForNone", "()" + retType.getDescriptor()));
                        emitRespondBranchWithReturn(methodDesc, false);
                    }
                };
            }
        }, 0);
        assertEquals(0, call(define(ReturnTarget.class.getName(), writer.toByteArray()), "count"));
    }

    @Test
    public void methodDescriptorsFromTypeNames() {
        assertEquals("(ILjava/lang/String;)J", TypeNames.toMethodDescriptor("int, java.lang.String", "long"));
        assertEquals("([BZ)Ljava/util/List;", TypeNames.toMethodDescriptor("byte[],boolean", "java.util.List"));
        assertEquals("(Ljava/lang/String;)V", TypeNames.toVoidMethodDescriptor("java.lang.String"));
    }
}
