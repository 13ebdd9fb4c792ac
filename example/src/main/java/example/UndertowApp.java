package example;

import java.util.EventListener;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.Deployment;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.FilterInfo;
import io.undertow.servlet.api.ListenerInfo;
import io.undertow.servlet.api.ServletInfo;
import io.undertow.servlet.core.ManagedListener;
import io.undertow.servlet.spec.ServletContextImpl;
import io.undertow.servlet.util.ImmediateInstanceFactory;

import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceName;
import org.wildfly.extension.undertow.deployment.UndertowDeploymentService;

/**
 * The example's Undertow 2.2, for the memory-shell check (see MemShell): the web app /app is
 * started, as in WildFly, by a deployment service in a JBoss MSC container (the check finds it through
 * the container's "MSC service" threads); the service is the stand-in of stubs/wildfly.
 */
public class UndertowApp {

    static void start(int port) throws Exception {
        DeploymentInfo info = Servlets.deployment().setClassLoader(UndertowApp.class.getClassLoader())
                .setContextPath("/app").setDeploymentName("app")
                .addFilter(Servlets.filter("app", MemShell.AppFilter.class)).addFilterUrlMapping("app", "/*", DispatcherType.REQUEST)
                .addServlets(Servlets.servlet("hello", MemShell.Hello.class).addMapping("/hello"),
                        Servlets.servlet("inject", Inject.class).addMapping("/inject"));
        UndertowDeploymentService service = new UndertowDeploymentService(Servlets.defaultContainer().addDeployment(info));
        ServiceContainer container = ServiceContainer.Factory.create("example");
        container.addService(ServiceName.of("jboss", "undertow", "deployment", "app")).setInstance(service).install();
        container.awaitStability();
        Undertow.builder().addHttpListener(port, "127.0.0.1").setHandler(Handlers.path().addPrefixPath("/app", service.getHandler())).build().start();
    }

    /**
     * The deployment behind the ServletContext: a filter info, a mapping first of all, a servlet at
     * /shell, the path matches rebuilt; a request listener.
     */
    public static class Inject extends MemShell.Inject {
        @Override
        void register(HttpServletRequest req, Filter shell) throws Exception {
            Deployment deployment = ((ServletContextImpl) req.getServletContext()).getDeployment();
            FilterInfo filter = new FilterInfo("shell", shell.getClass(), new ImmediateInstanceFactory<Filter>(shell));
            deployment.getDeploymentInfo().addFilter(filter).insertFilterUrlMapping(0, "shell", "/*", DispatcherType.REQUEST);
            deployment.getFilters().addFilter(filter);
            deployment.getServlets().addServlet(new ServletInfo("shell", (Class) shell.getClass(), new ImmediateInstanceFactory<Servlet>((Servlet) shell)).addMapping("/shell"));
            deployment.getServletPaths().invalidate();
            deployment.getApplicationListeners().addListener(new ManagedListener(new ListenerInfo((Class) shell.getClass(), new ImmediateInstanceFactory<EventListener>((EventListener) shell)), true));
        }
    }
}
