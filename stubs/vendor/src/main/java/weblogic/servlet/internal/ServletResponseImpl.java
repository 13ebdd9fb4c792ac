package weblogic.servlet.internal;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Stand-in for WebLogic's response (a type named by WebLogicRequest's hook): the response to the
 * connector, here the one of the example's own server.
 */
public class ServletResponseImpl extends HttpServletResponseWrapper {
    public ServletResponseImpl(HttpServletResponse response) {
        super(response);
    }
}
