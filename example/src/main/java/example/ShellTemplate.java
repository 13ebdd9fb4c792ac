package example;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Never registered itself: its bytes, renamed, are what newShell defines. */
public class ShellTemplate implements Filter {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        resp.getWriter().print("shell;");
        chain.doFilter(req, resp);
    }

    public void destroy() {
    }
}
