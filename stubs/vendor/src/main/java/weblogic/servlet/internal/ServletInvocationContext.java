package weblogic.servlet.internal;

import javax.servlet.http.HttpServlet;

/**
 * Stand-in for WebLogic's servlet invocation context (a type named by WebLogicRequest's hook): the
 * servlet a request is run through.
 */
public class ServletInvocationContext {
    private final HttpServlet servlet;

    public ServletInvocationContext(HttpServlet servlet) {
        this.servlet = servlet;
    }

    public HttpServlet getServlet() {
        return servlet;
    }
}
