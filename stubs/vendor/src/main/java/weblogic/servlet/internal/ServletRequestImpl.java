package weblogic.servlet.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Stand-in for WebLogic's request (a type named by WebLogicRequest's hook): the request that the
 * connector received, here the one from the example's own server, with its body read into
 * WebLogic's input stream (the field "inputStream") when the request is made. As the servlet API
 * asks, the body is read through getInputStream or getReader, not both.
 */
public class ServletRequestImpl extends HttpServletRequestWrapper {
    private final ServletInputStreamImpl inputStream;
    private boolean inputStreamRead;
    private BufferedReader reader;

    public ServletRequestImpl(HttpServletRequest request) throws IOException {
        super(request);
        inputStream = new ServletInputStreamImpl(request.getInputStream());
    }

    @Override
    public synchronized ServletInputStream getInputStream() {
        if (reader != null) {
            throw new IllegalStateException("getReader() has already been called");
        }
        inputStreamRead = true;
        return inputStream;
    }

    @Override
    public synchronized BufferedReader getReader() throws IOException {
        if (inputStreamRead) {
            throw new IllegalStateException("getInputStream() has already been called");
        }
        if (reader == null) {
            String charset = getCharacterEncoding();
            reader = new BufferedReader(new InputStreamReader(inputStream, charset == null ? "ISO-8859-1" : charset));
        }
        return reader;
    }
}
