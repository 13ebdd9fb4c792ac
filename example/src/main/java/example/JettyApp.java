package example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.EventListener;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The example's Jetty 9.4: /cmd, and a deployer for the memory-shell check (see MemShell): a
 * WebAppProvider scans a folder (its "Scanner-" timer thread) and deploys the web app /app from it.
 */
public class JettyApp {

    static void start(int port) throws Exception {
        File webapps = Files.createTempDirectory("example-jetty").toFile();
        MemShell.writeWebXml(new File(webapps, "app/WEB-INF"), Inject.class);
        File defaults = new File(webapps.getPath() + "-defaults.xml");
        Files.write(defaults.toPath(), (MemShell.WEB_APP + "</web-app>").getBytes(StandardCharsets.UTF_8));
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // /cmd for the Jetty request plugin, behind a plain HandlerCollection, whose handle it hooks.
        ServletContextHandler cmd = new ServletContextHandler();
        cmd.setContextPath("/cmd");
        cmd.setAllowNullPathInfo(true);
        cmd.addServlet(new ServletHolder(new ExampleApp.CommandServlet()), "/*");
        server.setHandler(new HandlerCollection(cmd, contexts));
        DeploymentManager deployer = new DeploymentManager();
        deployer.setContexts(contexts);
        WebAppProvider provider = new WebAppProvider();
        provider.setMonitoredDirName(webapps.getPath());
        provider.setDefaultsDescriptor(defaults.getPath());
        provider.setScanInterval(1);
        deployer.addAppProvider(provider);
        server.addBean(deployer);
        server.start();
    }

    /** ServletContext → its ContextHandler; the shell added to its ServletHandler as a filter and a servlet, and as its listener. */
    public static class Inject extends MemShell.Inject {
        @Override
        void register(HttpServletRequest req, Filter shell) throws Exception {
            ServletContextHandler handler = (ServletContextHandler) ContextHandler.getContextHandler(req.getServletContext());
            handler.getServletHandler().addFilterWithMapping(new FilterHolder(shell), "/*", EnumSet.of(DispatcherType.REQUEST));
            handler.getServletHandler().addServletWithMapping(new ServletHolder((Servlet) shell), "/shell");
            handler.addEventListener((EventListener) shell);
        }
    }
}
