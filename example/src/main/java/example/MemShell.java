package example;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardContext;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The memory-shell side of the example. The application's own filter (AppFilter, from a class file)
 * guards the page /hello; /inject, as a memory shell does, defines a filter class from bytes at run
 * time (no class file behind it) and registers it on the container through the container's own API.
 * Each filter writes its mark before the page's "hello", so the answer shows which filters it passed.
 */
public class MemShell {

    /** Adds the application's filter, /hello and /inject to a Tomcat context. */
    static void addTomcat(Context context) {
        FilterDef def = new FilterDef();
        def.setFilterName("app");
        def.setFilter(new AppFilter());
        def.setFilterClass(AppFilter.class.getName());
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("app");
        map.addURLPattern("/*");
        context.addFilterMap(map);
        ExampleApp.add(context, "/hello", new Hello());
        ExampleApp.add(context, "/inject", new TomcatInject());
    }

    /**
     * Jetty 9.4 with its deployer: a WebAppProvider scans a folder (its "Scanner-" timer thread) and
     * deploys the web app /app from it, whose web.xml declares the application's filter, /hello and
     * /inject.
     */
    static void startJetty(int port) throws Exception {
        File webapps = Files.createTempDirectory("example-jetty").toFile();
        File webInf = new File(webapps, "app/WEB-INF");
        webInf.mkdirs();
        String xml = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">";
        Files.write(new File(webapps.getParentFile(), webapps.getName() + "-defaults.xml").toPath(), (xml + "</web-app>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(webInf, "web.xml").toPath(), (xml
                + "<filter><filter-name>app</filter-name><filter-class>example.MemShell$AppFilter</filter-class></filter>"
                + "<filter-mapping><filter-name>app</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
                + "<servlet><servlet-name>hello</servlet-name><servlet-class>example.MemShell$Hello</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>"
                + "<servlet><servlet-name>inject</servlet-name><servlet-class>example.MemShell$JettyInject</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>inject</servlet-name><url-pattern>/inject</url-pattern></servlet-mapping>"
                + "</web-app>").getBytes(StandardCharsets.UTF_8));
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        server.setHandler(contexts);
        DeploymentManager deployer = new DeploymentManager();
        deployer.setContexts(contexts);
        WebAppProvider provider = new WebAppProvider();
        provider.setMonitoredDirName(webapps.getPath());
        provider.setDefaultsDescriptor(webapps.getPath() + "-defaults.xml");
        provider.setScanInterval(1);
        deployer.addAppProvider(provider);
        server.addBean(deployer);
        server.start();
    }

    /** The bytes of ShellTemplate renamed to example.ShellInjected, defined by a loader of its own. */
    static Filter newShell(ClassLoader parent) throws Exception {
        String text = new String(ExampleApp.readAll(MemShell.class.getResourceAsStream("ShellTemplate.class")), StandardCharsets.ISO_8859_1);
        byte[] bytes = text.replace("example/ShellTemplate", "example/ShellInjected").getBytes(StandardCharsets.ISO_8859_1);
        Constructor<?> constructor = new ShellLoader(parent).define(bytes).getDeclaredConstructor();
        constructor.setAccessible(true);
        return (Filter) constructor.newInstance();
    }

    static Object field(Object obj, String name) throws Exception {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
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

    public static class Hello extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("hello");
        }
    }

    /** ServletContext facade → ApplicationContext → StandardContext; a filter def, a map before the others, filterStart. */
    static class TomcatInject extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                StandardContext context = (StandardContext) field(field(req.getServletContext(), "context"), "context");
                Filter shell = newShell(getClass().getClassLoader());
                FilterDef def = new FilterDef();
                def.setFilterName("shell");
                def.setFilter(shell);
                def.setFilterClass(shell.getClass().getName());
                context.addFilterDef(def);
                FilterMap map = new FilterMap();
                map.setFilterName("shell");
                map.addURLPattern("/*");
                context.addFilterMapBefore(map);
                context.filterStart();
                resp.getWriter().print("injected " + shell.getClass().getName());
            } catch (Exception e) {
                resp.setStatus(500);
                resp.getWriter().print("failed: " + e);
            }
        }
    }

    /** ServletContext → its ContextHandler; the shell added to its ServletHandler with a mapping. */
    public static class JettyInject extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                ServletContextHandler handler = (ServletContextHandler) ContextHandler.getContextHandler(req.getServletContext());
                Filter shell = newShell(getClass().getClassLoader());
                handler.getServletHandler().addFilterWithMapping(new FilterHolder(shell), "/*", EnumSet.of(DispatcherType.REQUEST));
                resp.getWriter().print("injected " + shell.getClass().getName());
            } catch (Exception e) {
                resp.setStatus(500);
                resp.getWriter().print("failed: " + e);
            }
        }
    }
}

/** Never registered itself: its bytes, renamed, are what /inject defines. */
class ShellTemplate implements Filter {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        resp.getWriter().print("shell;");
        chain.doFilter(req, resp);
    }

    public void destroy() {
    }
}
