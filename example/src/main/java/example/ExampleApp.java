package example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * A small target application on embedded Tomcat 9, whose requests do what the plugins guard. The
 * first argument is the port; it listens on this machine only.
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File base = Files.createTempDirectory("example-tomcat").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", base.getPath());
        add(context, "/cmd", new CommandServlet());
        GuardedServlets.addAll(context);
        VendorServlets.addTo(context, base);
        TomcatShell.add(context);
        tomcat.start();
        JettyApp.start(port + 2);
        UndertowApp.start(port + 3);
        System.out.println("example up on " + port);
        tomcat.getServer().await();
    }

    /** Maps the servlet at path, under the path as its name. */
    static void add(Context context, String path, HttpServlet servlet) {
        Tomcat.addServlet(context, path, servlet);
        context.addServletMappingDecoded(path, path);
    }

    /** Runs the command line given in the parameter "c" and answers its output. */
    static class CommandServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                Process process = new ProcessBuilder(req.getParameter("c").split(" ")).redirectErrorStream(true).start();
                byte[] out = readAll(process.getInputStream());
                resp.getWriter().print("ran: " + new String(out));
            } catch (Throwable t) {
                resp.setStatus(500);
                resp.getWriter().print("failed: " + t);
            }
        }
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
