package example;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Jetty 9.4 next to the example's Tomcat, started when the system property "jetty.port" names a
 * port (e.g. -Djetty.port=8081), with the same /cmd servlet behind a plain HandlerCollection.
 */
class JettyExample {

    static void startIfAsked() throws Exception {
        String port = System.getProperty("jetty.port");
        if (port == null) {
            return;
        }
        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ExampleApp.CommandServlet()), "/cmd");
        server.setHandler(new HandlerCollection(context));
        server.start();
        System.out.println("jetty up on " + port);
    }
}
