package example;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Never registered itself: its bytes, renamed, are what newShell defines. The one class is the three
 * shells: a filter that marks each answer, a servlet at /shell, and a request listener whose mark
 * /hello prints.
 */
public class ShellTemplate extends HttpServlet implements Filter, ServletRequestListener {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        resp.getWriter().print("shell;");
        chain.doFilter(req, resp);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print("servlet");
    }

    public void requestInitialized(ServletRequestEvent event) {
        event.getServletRequest().setAttribute("listener", "listener;");
    }

    public void requestDestroyed(ServletRequestEvent event) {
    }

    public void destroy() {
    }
}
