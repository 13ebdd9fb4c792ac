package example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import com.caucho.resin.HttpEmbed;
import com.caucho.resin.ResinEmbed;
import com.caucho.server.dispatch.FilterConfigImpl;
import com.caucho.server.dispatch.FilterMapping;
import com.caucho.server.dispatch.ServletMapping;
import com.caucho.server.webapp.WebApp;

/**
 * The example's Resin 4, in a JVM of its own (its Java EE 6 API jar would shadow the Servlet 4 API
 * that Tomcat 9 needs): the web app /app deployed from a folder by web-app-deploy, with the same
 * application filter, /hello and an /inject of its own (see MemShell). Classpath:
 * example.jar and target/resin-lib/*; the first argument is the port, on this machine only.
 */
public class ResinApp {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File root = Files.createTempDirectory("example-resin").toFile();
        MemShell.writeWebXml(new File(root, "webapps/app/WEB-INF"), Inject.class);
        File config = new File(root, "resin.xml");
        Files.write(config.toPath(), ("<resin xmlns=\"http://caucho.com/ns/resin\" xmlns:resin=\"urn:java:com.caucho.resin\"><cluster id=\"\"><server id=\"\" port=\"-1\"/>"
                + "<web-app-default><resin:import path=\"WEB-INF/web.xml\" optional=\"true\"/></web-app-default><host id=\"\"><web-app-deploy path=\"" + root + "/webapps\"/></host></cluster></resin>").getBytes(StandardCharsets.UTF_8));
        ResinEmbed resin = new ResinEmbed();
        resin.setRootDirectory(root.getPath());
        resin.setConfig(config.getPath());
        resin.addPort(new HttpEmbed(port, "127.0.0.1"));
        resin.start();
        System.out.println("example up on " + port);
        resin.join();
    }

    /** The ServletContext is the WebApp: a filter config and its mapping, a servlet mapping at /shell, a listener, and the invocation cache cleared. */
    public static class Inject extends MemShell.Inject {
        @Override
        void register(HttpServletRequest req, Filter shell) throws Exception {
            WebApp webApp = (WebApp) req.getServletContext();
            FilterConfigImpl config = new FilterConfigImpl();
            config.setFilterName("shell");
            config.setFilterClass(shell.getClass());
            config.setFilter(shell);
            webApp.addFilter(config);
            FilterMapping mapping = new FilterMapping();
            mapping.setFilterName("shell");
            mapping.createUrlPattern().addText("/*").init();
            webApp.addFilterMapping(mapping);
            ServletMapping servlet = new ServletMapping();
            servlet.setServletName("shell");
            // Resin loads the servlet class by name through the thread's context loader.
            Thread thread = Thread.currentThread();
            ClassLoader loader = thread.getContextClassLoader();
            thread.setContextClassLoader(shell.getClass().getClassLoader());
            servlet.setServletClass(shell.getClass().getName());
            thread.setContextClassLoader(loader);
            servlet.setServlet((Servlet) shell);
            servlet.addURLPattern("/shell");
            webApp.addServletMapping(servlet);
            webApp.addListener((ServletRequestListener) shell);
            webApp.clearCache();
        }
    }
}
