/*
 * The helpers build each piece the way the agent does. call describes a called method with empty
 * extension, interface and return type names. reporting registers a hook whose action sends a
 * report carrying a fixed state. enter wraps that plugin in a PatchSpyHandler, enables it, sets
 * the configured state and fires a method entry. RuntimeInfo is one shared instance, so the
 * runtime test releases it before loading its own XML.
 */
package com.qihoo.wd.micropatch.ipatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qihoo.wd.micropatch.PatchSpyHandler;
import com.qihoo.wd.micropatch.advice.TypeNames;
import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.common.StringUtil;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionBuilder;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionManager;
import com.qihoo.wd.micropatch.ipatch.hook.EZPluginStructure;
import com.qihoo.wd.micropatch.ipatch.message.IPatchParamCreator;
import com.qihoo.wd.micropatch.spy.Spy;
import com.qihoo.wd.micropatch.xml.MPMatcher;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the guarding plugins rest on: the hook matcher forms, the runtime.xml list rules, and
 * the way a plugin's state-2 verdict and the configured returnState become a Spy.Ret.
 */
public class PluginVerdictTest {

    /**
     * Leaves the extension, interface and return type names empty, as in a plain call to a method
     * that hasMatchingMethod-style checks are asked about.
     */
    private static EZPluginStructure call(String className, String method, String paramsDesc) {
        return EZPluginStructure.builder().className(className).methodName(method).paramsDescriptor(paramsDesc)
                .extClassName("").ifacesClassName("").methodReturnTypeName("").build();
    }

    @Test
    public void matchGivesOneMatcherPerDescriptorInTheFormTheVisitorBuilds() {
        EZHookActionManager manager = new EZHookActionManager();
        // Passing two parameter descriptors gives two matcher entries, one per descriptor.
        new EZHookActionBuilder(manager).match("java.lang.ProcessImpl", "forkAndExec",
                new String[]{"int,byte[],byte[],byte[],int,byte[],int,byte[],int[],boolean", "java.lang.String"}).apply();
        assertEquals(2, manager.getMatchStructure().length);
        // The visitor's form: the comma-joined argument class names of the method descriptor.
        String visited = StringUtil.join(",", Arrays.asList(TypeNames.argumentClassNames("(I[B[B[BI[BI[B[IZ)I")));
        // The arguments I,[B,[B,[B,I,[B,I,[B,[I,Z come out as
        // int,byte[],byte[],byte[],int,byte[],int,byte[],int[],boolean. That is the first listed
        // descriptor, so this call matches.
        assertTrue(manager.hasNeedTransMethod(call("java.lang.ProcessImpl", "forkAndExec", visited)));
        assertTrue(manager.hasNeedTransMethod(call("java.lang.ProcessImpl", "forkAndExec", "java.lang.String")));
        // "int" equals neither descriptor, so the whole parameter list must match, not just a
        // prefix.
        assertFalse(manager.hasNeedTransMethod(call("java.lang.ProcessImpl", "forkAndExec", "int")));
        // The method and parameters match but the class differs, so the class name is part of the
        // key.
        assertFalse(manager.hasNeedTransMethod(call("java.lang.UNIXProcess", "forkAndExec", visited)));
    }

    @Test
    public void aRuleWithAnEmptyClassNameIsKeyedByItsInterface() {
        EZHookActionManager manager = new EZHookActionManager();
        // An empty class name built at run time, as one read from a configuration is.
        new EZHookActionBuilder(manager).match(EZPluginStructure.builder().className(new String("")).methodName("run")
                .paramsDescriptor("java.lang.String").ifacesClassName("a.Task").build()).apply();
        // new String("") is not the same object as the literal "". This passes only if the manager
        // tests the name's content, not its identity. The candidate's class b.Impl is then matched
        // through the shared interface a.Task.
        assertTrue(manager.hasNeedTransMethod(EZPluginStructure.builder().className("b.Impl").methodName("run")
                .paramsDescriptor("java.lang.String").ifacesClassName("a.Task").build()));
    }

    /**
     * Gives the candidate class b.Impl a ClassInfo with a null loader and no bytes. The candidate
     * also carries the interface and superclass names the rules are checked against.
     */
    private static PluginMatchStructure candidate(String ifaces, String ext) {
        return EZPluginStructure.builder().classInfo(new ClassInfo("b/Impl", new byte[0], null)).className("b.Impl")
                .methodName("run").ifacesClassName(ifaces).extClassName(ext).build();
    }

    @Test
    public void aRuleListingInterfacesOrSuperclassesSkipsACandidateWithoutThem() {
        // The interfaces are listed comma-separated, and a candidate that has any one of them
        // passes, as a.Job does below.
        EZPluginStructure byIfaces = EZPluginStructure.builder().methodName("run").ifacesClassName("a.Task,a.Job").build();
        EZPluginStructure byExt = EZPluginStructure.builder().methodName("run").extClassName("a.Base").build();
        assertTrue(byIfaces.match(candidate("a.Job", "java.lang.Object")));
        // With an empty interface list the candidate has none of the listed interfaces, so it is
        // skipped.
        assertFalse(byIfaces.match(candidate("", "java.lang.Object")));
        assertTrue(byExt.match(candidate("", "a.Base")));
        // An empty superclass name does not satisfy a rule that requires a.Base.
        assertFalse(byExt.match(candidate("", "")));
    }

    @Test
    public void runtimeListsMatchByRegexFindOrContextContains() throws Exception {
        // release drops what an earlier test loaded into the shared RuntimeInfo, so the lists
        // below come only from this XML.
        RuntimeInfo.getRuntimeInfo().release();
        RuntimeInfo.getRuntimeInfo().refresh(("<runtime><config><plugins><plugin><pluginId>399999</pluginId></plugin></plugins></config><blacklist>"
                + "<commands><regex>^touch </regex><regex>rm -rf</regex></commands>"
                + "<illegal><context>/wt3evil</context></illegal>"
                + "</blacklist><resources><requests><context>javax.servlet.http.HttpServlet#service</context></requests></resources>"
                + "</runtime>").getBytes("UTF-8"));
        RuntimeInfo info = RuntimeInfo.getRuntimeInfo();
        // "^touch " is anchored at the start, so "touch /tmp/x" matches.
        assertTrue(MPMatcher.matcher("touch /tmp/x", info.getBlackCommands()));
        // "rm -rf" sits in the middle of the command and still matches, so a regex needs only to
        // be found, not to span the whole text.
        assertTrue(MPMatcher.matcher("sh -c rm -rf /", info.getBlackCommands()));
        // Here "touch " is not at the start, so the anchored pattern fails.
        assertFalse(MPMatcher.matcher("echo touch ", info.getBlackCommands()));
        // A single <context> child still makes a list.
        assertTrue(MPMatcher.matcher("/tmp/wt3evil.txt", info.getIllegalCharsets()));
        assertFalse(MPMatcher.matcher("/tmp/ok.txt", info.getIllegalCharsets()));
        // The stack frame text carries a trailing "(623)", yet it still contains the configured
        // entry, so context entries match by containment.
        assertTrue(MPMatcher.matcher("javax.servlet.http.HttpServlet#service(623)", info.getRequestStacks()));
        // A list runtime.xml lacks is null, which the plugins hand to MPMatcher as is.
        assertNull(info.getTriggerCommands());
    }

    /** A plugin that, like RCE or FileWrite, sends a report with the given state from its hook. */
    private static IPatchAbstract reporting(final int verdict) {
        // The plugin id returned here is the one enter registers the handler under.
        final IPatchAbstract plugin = new IPatchAbstract() {
            public String getPluginId() {
                return "399999";
            }
        };
        // Hooks a.Target.run(String), the same call that enter fires. The action runs on method
        // entry and sends a report naming this plugin with the given state as its verdict.
        new EZHookActionBuilder(plugin.hookActionManager).match("a.Target", "run", new String[]{"java.lang.String"})
                .action(new EZHookAction() {
                    public void doBlock() {
                        new IPatchParamCreator(getAssist()).getMsgBuilder().confirmPlugin(plugin).confirmReturnState(verdict).send();
                    }
                }).apply();
        return plugin;
    }

    private static Spy.Ret enter(IPatchAbstract plugin, int configuredState) {
        // Enable and setState come before handleMethodEnter, so the entry is handled with the
        // configured returnState in place. The call has one argument, "x".
        PatchSpyHandler handler = PatchSpyHandler.create("399999", plugin, call("a.Target", "run", "java.lang.String"));
        handler.Enable();
        handler.setState(configuredState);
        return handler.handleMethodEnter(new Object[]{"x"}, "a.Target", "run", "java.lang.String", "", "", "399999", null);
    }

    @Test
    public void aStateTwoVerdictFollowsTheConfiguredReturnState() {
        Spy.Ret blocked = enter(reporting(2), 2);
        // State 2 is the Ret form for throwing, the same state newInstanceForThrows gives in
        // SpyTest.
        assertEquals(2, blocked.state);
        // EBlockable's marker (its message is set by reflection, which the agent's opened modules allow).
        assertTrue(blocked.respond instanceof Throwable);
        // With a verdict of 2, the resulting state equals the configured one, 0, 1 or 2. A verdict
        // of 0 yields 0 even when 2 is configured.
        assertEquals("configured 0 only reports", 0, enter(reporting(2), 0).state);
        assertEquals("configured 1 returns the marker", 1, enter(reporting(2), 1).state);
        assertEquals("a state-0 report never stops the call", 0, enter(reporting(0), 2).state);
    }
}
