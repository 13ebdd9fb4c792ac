package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Stand-in for WebLogic's request (a type named by WebLogicRequest's hook): the request that the
 * connector received, here the one from the example's own server, with its body read through
 * WebLogic's input stream.
 */
public class ServletRequestImpl extends HttpServletRequestWrapper {
    private ServletInputStreamImpl input;

    public ServletRequestImpl(HttpServletRequest request) {
        super(request);
    }

    @Override
    public synchronized ServletInputStream getInputStream() throws IOException {
        if (input == null) {
            input = new ServletInputStreamImpl(super.getInputStream());
        }
        return input;
    }
}
