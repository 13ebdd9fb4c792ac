/*
 * Collects an HTTP request's method, URI, query, version, header lines and body through chained
 * setters. build serializes them as a request line, one header per line, a blank line, and then
 * the raw body bytes. Every field has a non-null default, so build on a fresh instance gives two
 * spaces, then HTTP/1.1, then two newlines.
 */
package com.qihoo.wd.micropatch.ipatch.protocol.buffer;

import com.qihoo.wd.micropatch.ipatch.IPatchPluginUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * HTTP请求缓存
 */
public class HttpRequestBuffer implements ProtocolBuffer {
    public boolean isWrite() {
        return write;
    }

    public String getVersion() {
        return version;
    }

    public ArrayList getHeaders() {
        return headers;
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

    public byte[] getBody() {
        return body;
    }

    private boolean write = false;
    private String version = "HTTP/1.1";
    private ArrayList headers = new ArrayList();
    private String raw_uri = "";
    private String query = "";
    private String method = "";
    /**
     * The empty-array default lets build write a request with no body.
     */
    private byte[] body = new byte[0];
    ByteArrayOutputStream buffer;

    HttpRequestBuffer() {
        buffer = new ByteArrayOutputStream();
    }

    public HttpRequestBuffer setBody(byte[] body) {
        // The body is stored as IPatchPluginUtil.bytePurge returns it, and build writes that
        // result verbatim.
        this.body = IPatchPluginUtil.bytePurge(body);
        return this;
    }

    public HttpRequestBuffer setRaw_uri(String raw_uri) {
        this.raw_uri = raw_uri;
        return this;
    }

    public HttpRequestBuffer setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequestBuffer setVersion(String version) {
        this.version = version;
        return this;
    }

    public HttpRequestBuffer setHeaders(ArrayList headers) {
        this.headers = headers;
        return this;
    }

    public HttpRequestBuffer setQuery(String query) {
        // Null becomes empty, so the equals check in build cannot throw.
        this.query = query == null ? "" : query;
        return this;
    }

    /**
     * 构建请求内容
     */
    public ByteArrayOutputStream build() {
        // Example: POST, /login, no query, headers Host: x and Content-Length: 3, and body abc
        // give POST /login HTTP/1.1, Host: x, Content-Length: 3, an empty line and abc. The lines
        // are joined by \n, not \r\n.
        try {
            buffer.write(getMethod().getBytes());
            buffer.write(" ".getBytes());
            buffer.write(getRaw_uri().getBytes());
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
            buffer.write("\n".getBytes());
            buffer.write("\n".getBytes());
            // Body bytes are appended as they are, with no charset conversion.
            buffer.write(body);
            return buffer;
        } catch (Throwable e) {
            // Any failure, such as a null setter argument or a non-String header, returns a new
            // empty stream.
            return new ByteArrayOutputStream();
        }
    }
}
