package nc.bs.framework.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for Yongyou NC's invoker servlet, which no registry serves: doAction (hooked by
 * YongyouSecurityPlugin, 014) runs the servlet class named by the last segment of the path info,
 * e.g. /servlet/~ic/some.pkg.SomeServlet.
 */
public class InvokerServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doAction(request, response);
    }

    public void doAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = String.valueOf(request.getPathInfo());
        HttpServlet servlet;
        try {
            servlet = (HttpServlet) Class.forName(path.substring(path.lastIndexOf('/') + 1), true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        servlet.init(getServletConfig());
        servlet.service(request, response);
    }
}
