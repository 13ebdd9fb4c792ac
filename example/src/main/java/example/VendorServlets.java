package example;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;

import com.seeyon.ctp.common.office.HtmlOfficeServlet;
import com.seeyon.ctp.common.service.AjaxController;
import com.seeyon.ctp.common.spring.CTPRequestContext;
import com.seeyon.ctp.common.web.filter.SpringControllerAuthenticator;
import com.seeyon.ctp.common.wpsassist.manager.WpsAssistManagerImpl;
import com.seeyon.v3x.webmail.controller.WebMailController;
import nc.bs.framework.server.InvokerServlet;
import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * The example's endpoints that reach the vendor stand-ins (stubs/vendor): a WebLogic context running
 * the /cmd servlet or an echo of the body, Seeyon OA's servlets and controllers under /seeyon, and Yongyou NC's invoker
 * servlet under /servlet. Seeyon's files live in the folder "seeyon" of the example's base folder.
 */
class VendorServlets {

    static void addTo(Context context, File base) {
        final File files = new File(base, "seeyon");
        files.mkdirs();
        ExampleApp.add(context, "/weblogic/cmd", new WebLogicApp(new ExampleApp.CommandServlet()));
        ExampleApp.add(context, "/weblogic/echo", new WebLogicApp(new Echo()));
        ExampleApp.add(context, "/seeyon/htmlofficeservlet", new HtmlOfficeServlet(files));
        ExampleApp.add(context, "/seeyon/wpsAssistServlet", new WpsAssist(files));
        ExampleApp.add(context, "/seeyon/*", new SeeyonControllers(files));
        ExampleApp.add(context, "/servlet/*", new InvokerServlet());
    }

    /** Runs a servlet (/cmd's, or the echo) in a WebLogic web application context. */
    static class WebLogicApp extends HttpServlet {
        private final HttpServlet servlet;

        WebLogicApp(HttpServlet servlet) {
            this.servlet = servlet;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            new WebAppServletContext(servlet).execute(new ServletRequestImpl(req), new ServletResponseImpl(resp));
        }
    }

    /** Answers the request's body, read through the reader. */
    static class Echo extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            StringBuilder body = new StringBuilder();
            for (int c; (c = req.getReader().read()) >= 0; ) {
                body.append((char) c);
            }
            resp.getWriter().print("read: " + body);
        }
    }

    /** Hands the request to Seeyon's WPS assistant manager. */
    static class WpsAssist extends HttpServlet {
        private final File files;

        WpsAssist(File files) {
            this.files = files;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            new WpsAssistManagerImpl(files).saveFile(req, resp);
        }
    }

    /** Public resources (by the authenticator) come from the folder; ajax.do and webmail.do go to their controllers. */
    static class SeeyonControllers extends HttpServlet {
        private final File files;
        private final SpringControllerAuthenticator authenticator = new SpringControllerAuthenticator();
        private final AjaxController ajax = new AjaxController(Collections.<String, Object>singletonMap("noteManager", new NoteManager()));
        private final WebMailController mail;

        SeeyonControllers(File files) {
            this.files = files;
            this.mail = new WebMailController(files);
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String uri = req.getRequestURI();
            try {
                if (authenticator.isNeedlessCheckLogin(new CTPRequestContext(req))) {
                    File file = new File(files, uri.substring(uri.lastIndexOf('/') + 1));
                    resp.getWriter().print(file.isFile() ? new String(java.nio.file.Files.readAllBytes(file.toPath())) : "");
                } else if (uri.endsWith("/ajax.do")) {
                    ajax.invokeService(req, resp);
                } else if (uri.endsWith("/webmail.do")) {
                    mail.doDownloadAtt(req, resp);
                } else {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (IOException | ServletException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    /** A manager for ajax.do: keeps notes and answers how many it has. */
    public static class NoteManager {
        private final List<String> notes = new ArrayList<String>();

        public synchronized String addNote(String text) {
            notes.add(text);
            return "notes: " + notes.size();
        }
    }

    /** A servlet for the invoker: answers the server's time. */
    public static class ServerTime extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("time: " + System.currentTimeMillis());
        }
    }
}
