/*
 * Before each test, the loader and bytecode rules are set to values that match nothing, so those
 * rules cannot be what flags a servlet. injected() defines Shell's bytes in a loader that reports
 * no resource, so each servlet class has no class file to find. The nested classes carry the field
 * names and types the preventers read, and each test fills them, runs the check and reads back the
 * reported urls and the emptied maps.
 */
package com.qihoo.wd.micropatch.ipatch.mem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.wd.micropatch.ipatch.mem.jetty.IMemJettyPrevent;
import com.qihoo.wd.micropatch.ipatch.mem.resin.IMemResinPrevent;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * The containers' servlet checks on the fields they read, laid out as Resin 4 and Jetty 9.4 lay
 * them out, each holding a servlet whose class has no class file.
 */
public class IMemContainerPreventTest {

    @Before
    public void rulesThatMatchNothing() {
        // The rules are static fields on IMemPreventChecker, shared with IMemPreventCheckerTest,
        // so they are reset here before each test.
        IMemPreventChecker.illegalClassLoader = IMemPreventCheckerTest.rules("context", "/definitely/not/a/loader");
        IMemPreventChecker.illegalByteCode = IMemPreventCheckerTest.rules("context", "/definitely/not/in/bytecode");
    }

    static Class<?> injected() {
        // Reads Shell's class file from its own loader, then defines those bytes in a new
        // BytesLoader whose getResource answers null. Each call yields a new class in a new
        // loader.
        byte[] bytes = IMemPreventChecker.getClassBytes(IMemPreventCheckerTest.Shell.class.getClassLoader(), IMemPreventCheckerTest.Shell.class);
        return new IMemPreventCheckerTest.BytesLoader(null).define(bytes);
    }

    /** Resin: a web app, its servlet manager and mapper; a url pattern entry of either. */
    static class Pattern {
        String _urlPattern;

        Pattern(String urlPattern) {
            _urlPattern = urlPattern;
        }
    }

    static class ServletConfigImpl {
        /**
         * The field initializer runs per instance, so every servlet config gets its own injected
         * class.
         */
        Class<?> _servletClass = injected();
    }

    static class ServletMapping extends ServletConfigImpl {
        ArrayList<Object> _mappingList = new ArrayList<Object>();
    }

    static class ServletManager {
        HashMap<String, Object> _servlets = new HashMap<String, Object>();
    }

    static class ServletMap {
        ArrayList<Object> _regexps = new ArrayList<Object>();
    }

    static class ServletMapper {
        ServletMap _servletMap = new ServletMap();
    }

    static class WebApp {
        String _baseContextPath = "/app";
        ServletManager _servletManager = new ServletManager();
        ServletMapper _servletMapper = new ServletMapper();
    }

    @Test
    public void resinServletMappedTwiceToOnePatternIsRemovedAndReported() {
        WebApp app = new WebApp();
        ServletMapping shell = new ServletMapping();
        // The same pattern is listed twice for one servlet, which is also registered by name and
        // has its pattern in the mapper's regexps.
        shell._mappingList.add(new Pattern("/shell"));
        shell._mappingList.add(new Pattern("/shell"));
        app._servletManager._servlets.put("shell", shell);
        app._servletMapper._servletMap._regexps.add(new Pattern("/shell"));

        IMemResinPrevent prevent = new IMemResinPrevent();
        prevent.checkServletFromHandler(app);
        // The two identical mappings give one reported URL. The servlet is removed from the
        // manager, and its pattern from the map.
        assertEquals(1, prevent.urls.size());
        assertTrue(app._servletManager._servlets.isEmpty());
        assertTrue(app._servletMapper._servletMap._regexps.isEmpty());
    }

    /** Jetty: a web app context over its servlet handler, holders and mappings. */
    static class BaseHolder {
        Class<?> _class = injected();
    }

    static class Holder extends BaseHolder {
        String _name;
    }

    static class ServletHolder extends Holder {
        ServletHolder(String name) {
            _name = name;
        }
    }

    static class PathMapping {
        String _servletName;
        String[] _pathSpecs;

        PathMapping(String servletName, String... pathSpecs) {
            _servletName = servletName;
            _pathSpecs = pathSpecs;
        }
    }

    static class ServletHandler {
        Object[] _servlets;
        Object[] _servletMappings;
        HashMap<String, Object> _servletPathMap = new HashMap<String, Object>();
    }

    static class ContextHandler {
        String _contextPath = "/app";
    }

    static class ServletContextHandler extends ContextHandler {
        ServletHandler _servletHandler = new ServletHandler();
    }

    static class WebAppContext extends ServletContextHandler {
    }

    @Test
    public void jettyServletWithoutMappingIsReportedAndTheNextStillRemoved() {
        WebAppContext context = new WebAppContext();
        ServletHandler handler = context._servletHandler;
        // The first holder has no PathMapping. The second is mapped to /shell and is the one found
        // in the path map.
        handler._servlets = new Object[]{new ServletHolder("unmapped"), new ServletHolder("shell")};
        handler._servletMappings = new Object[]{new PathMapping("shell", "/shell")};
        handler._servletPathMap.put("/shell", handler._servlets[1]);

        IMemJettyPrevent prevent = new IMemJettyPrevent();
        prevent.checkServletFromContext(context);
        // Both holders are reported, and /shell is still removed, so the unmapped first holder
        // does not stop the check of the next.
        assertEquals(2, prevent.urls.size());
        assertTrue(handler._servletPathMap.isEmpty());
    }
}
