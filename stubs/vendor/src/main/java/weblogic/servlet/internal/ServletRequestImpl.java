package weblogic.servlet.internal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Stand-in for WebLogic's request (a type named by WebLogicRequest's hook): the request that the
 * connector received, here the one from the example's own server.
 */
public class ServletRequestImpl extends HttpServletRequestWrapper {
    public ServletRequestImpl(HttpServletRequest request) {
        super(request);
    }
}
