package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for WebLogic's web application context, which no registry serves: it runs a request
 * through the application's servlet, by the three methods that WebLogicRequest (plugin 011) hooks.
 */
public class WebAppServletContext {
    private final HttpServlet servlet;

    public WebAppServletContext(HttpServlet servlet) {
        this.servlet = servlet;
    }

    public void execute(ServletRequestImpl request, ServletResponseImpl response) throws IOException, ServletException {
        securedExecute(request, response, true);
    }

    public void securedExecute(HttpServletRequest request, HttpServletResponse response, boolean rethrow) throws IOException, ServletException {
        doSecuredExecute(new ServletInvocationContext(servlet), request, response, rethrow, false, false);
    }

    public void doSecuredExecute(ServletInvocationContext context, HttpServletRequest request, HttpServletResponse response,
                                 boolean rethrow, boolean async, boolean resumed) throws IOException, ServletException {
        try {
            context.getServlet().service(request, response);
        } catch (IOException | ServletException | RuntimeException e) {
            if (rethrow) {
                throw e;
            }
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
