/*
 * Holds the parts of an AJP request, filled through chained setters, and serializes them with
 * build into text. The output is a request line, one header per line, a blank line, and then a
 * path_info, request_uri and servlet_path parameter string. The constructor is package-private, so
 * code outside this package gets instances through RequestBufferDispatcher. The 16 KiB data array
 * is exposed by getData, and build does not use it.
 */
package com.qihoo.wd.micropatch.ipatch.protocol.buffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * AJP请求缓存
 */
public class AJPRequestBuffer implements ProtocolBuffer {
    public ArrayList getHeaders() {
        return headers;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public String getServletPath() {
        return servletPath;
    }

    public String getRaw_uri() {
        return raw_uri;
    }

    public String getQuery() {
        return query;
    }

    public String getMethod() {
        return method;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Header lines as Strings. build casts each element to String, so any other element type sends
     * build to its empty fallback stream.
     */
    private ArrayList headers = new ArrayList();
    private String pathInfo = "";
    private String requestUri = "";
    private String servletPath = "";
    private String raw_uri = "";
    private String query = "";
    /**
     * Unlike the other strings, this has no default. If it is never set, getMethod() returns null,
     * the write in build throws, and the catch returns an empty stream.
     */
    private String method;
    private String version = "AJP/1.3";
    /**
     * Holds 16 * 1024 = 16384 bytes and is allocated for each instance.
     */
    byte[] data;
    /**
     * The stream that build writes into and returns; getBuffer returns the same object.
     */
    ByteArrayOutputStream buffer;

    AJPRequestBuffer() {
        buffer = new ByteArrayOutputStream();
        data = new byte[16 * 1024];
    }

    public AJPRequestBuffer setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
        return this;
    }

    public AJPRequestBuffer setRaw_uri(String raw_uri) {
        this.raw_uri = raw_uri;
        return this;
    }

    public AJPRequestBuffer setMethod(String method) {
        this.method = method;
        return this;
    }

    public AJPRequestBuffer setVersion(String version) {
        this.version = version;
        return this;
    }

    public AJPRequestBuffer setHeaders(ArrayList headers) {
        this.headers = headers;
        return this;
    }

    public AJPRequestBuffer setQuery(String query) {
        // Null becomes empty, so the equals test on the query in build cannot throw and simply
        // leaves out the question mark.
        this.query = query == null ? "" : query;
        return this;
    }

    public AJPRequestBuffer setRequestUri(String requestUri) {
        this.requestUri = requestUri;
        return this;
    }

    public AJPRequestBuffer setServletPath(String servletPath) {
        this.servletPath = servletPath;
        return this;
    }

    /**
     * 构建请求内容
     */
    public ByteArrayOutputStream build() {
        // Example: method GET, raw_uri /app, query a=1, one header Host: x and the default empty
        // path fields give GET /app?a=1 AJP/1.3, then Host: x, then an empty line, then
        // path_info=&request_uri=&servlet_path=, with the lines joined by \n. Strings become bytes
        // in the platform default charset.
        try {
            buffer.write(getMethod().getBytes());
            buffer.write(" ".getBytes());
            buffer.write(getRaw_uri().getBytes());
            // The ? separator is written only for a non-empty query.
            if (!getQuery().equals("")) {
                buffer.write("?".getBytes());
                buffer.write(getQuery().getBytes());
            }
            buffer.write(" ".getBytes());
            buffer.write(getVersion().getBytes());
            Iterator headerIterator = getHeaders().iterator();
            while (headerIterator.hasNext()) {
                buffer.write("\n".getBytes());
                buffer.write(((String) headerIterator.next()).getBytes());
            }
            // Two newlines end the last header line and leave the blank line that separates the
            // headers from the parameter block.
            buffer.write("\n".getBytes());
            buffer.write("\n".getBytes());
            // Values are written as given, with no URL encoding.
            buffer.write("path_info=".getBytes());
            buffer.write(getPathInfo().getBytes());
            buffer.write("&request_uri=".getBytes());
            buffer.write(getRequestUri().getBytes());
            buffer.write("&servlet_path=".getBytes());
            buffer.write(getServletPath().getBytes());
            return buffer;
        } catch (Throwable e) {
            // Any failure, such as a null field or a non-String header, returns a new empty stream
            // instead of the buffer.
            return new ByteArrayOutputStream();
        }
    }

    public ByteArrayOutputStream getBuffer() {
        return buffer;
    }

    public byte[] getData() {
        return data;
    }
}
