package example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The memory-shell side of the example, for every container (TomcatShell, JettyApp, ResinApp). The
 * application's own filter (AppFilter, from a class file) guards the page /hello; each container's
 * /inject, as a memory shell does, defines a class from bytes at run time (newShell: no class file
 * behind it) and registers it through the container's own API as a filter, a servlet at /shell and a
 * request listener. Each filter writes its mark before the page's "hello", and the listener's mark
 * comes just before it, so the answer shows which shells the request passed.
 */
public class MemShell {

    static final String WEB_APP = "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">";

    /** WEB-INF/web.xml of the web app /app: the application's filter, /hello, and /inject served by the given class. */
    static void writeWebXml(File webInf, Class<?> inject) throws IOException {
        webInf.mkdirs();
        Files.write(new File(webInf, "web.xml").toPath(), (WEB_APP
                + "<filter><filter-name>app</filter-name><filter-class>example.MemShell$AppFilter</filter-class></filter>"
                + "<filter-mapping><filter-name>app</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
                + "<servlet><servlet-name>hello</servlet-name><servlet-class>example.MemShell$Hello</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>"
                + "<servlet><servlet-name>inject</servlet-name><servlet-class>" + inject.getName() + "</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>inject</servlet-name><url-pattern>/inject</url-pattern></servlet-mapping>"
                + "</web-app>").getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes of ShellTemplate renamed to example.ShellInjected, defined by a loader of its own. */
    static Filter newShell(ClassLoader parent) throws Exception {
        String text = new String(ExampleApp.readAll(MemShell.class.getResourceAsStream("ShellTemplate.class")), StandardCharsets.ISO_8859_1);
        byte[] bytes = text.replace("example/ShellTemplate", "example/ShellInjected").getBytes(StandardCharsets.ISO_8859_1);
        return (Filter) new ShellLoader(parent).define(bytes).newInstance();
    }

    static class ShellLoader extends ClassLoader {
        ShellLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(byte[] bytes) {
            return defineClass(null, bytes, 0, bytes.length);
        }
    }

    /** The application's own filter, loaded from its class file. */
    public static class AppFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            resp.getWriter().print("app;");
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }

    /** /inject: a shell from newShell, registered by register through the container's own API. */
    abstract static class Inject extends HttpServlet {
        abstract void register(HttpServletRequest req, Filter shell) throws Exception;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                Filter shell = newShell(getClass().getClassLoader());
                register(req, shell);
                resp.getWriter().print("injected " + shell.getClass().getName());
            } catch (Exception e) {
                resp.setStatus(500);
                resp.getWriter().print("failed: " + e);
            }
        }
    }

    public static class Hello extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Object mark = req.getAttribute("listener");
            resp.getWriter().print((mark == null ? "" : mark) + "hello");
        }
    }
}
