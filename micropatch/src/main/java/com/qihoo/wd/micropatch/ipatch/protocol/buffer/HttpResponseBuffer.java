/*
 * Assembles an HTTP response from chained setters as a status line, header lines, a blank line and
 * the body. headers and body have no default, so both setters must run before build. If either is
 * missing, the null access is caught and an empty stream is returned. bodyStr is a separate
 * StringBuilder exposed through getBodyStr, and build does not use it.
 */
package com.qihoo.wd.micropatch.ipatch.protocol.buffer;

import com.qihoo.wd.micropatch.ipatch.IPatchPluginUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * HTTP响应缓存
 */
public class HttpResponseBuffer implements ProtocolBuffer {
    public StringBuilder getBodyStr() {
        return bodyStr;
    }

    public String getVersion() {
        return version;
    }

    public int getStatus_code() {
        return status_code;
    }

    public ArrayList getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    private String version = "HTTP/1.1";
    /**
     * If never set, this stays 0, and build prints 0 as the code.
     */
    private int status_code;
    private ArrayList headers;
    private byte[] body;
    ByteArrayOutputStream buffer;
    private final StringBuilder bodyStr;

    HttpResponseBuffer() {
        buffer = new ByteArrayOutputStream();
        bodyStr = new StringBuilder();
    }

    public HttpResponseBuffer setVersion(String version) {
        this.version = version;
        return this;
    }

    public HttpResponseBuffer setHeaders(ArrayList headers) {
        this.headers = headers;
        return this;
    }

    public HttpResponseBuffer setStatusCode(int status_code) {
        this.status_code = status_code;
        return this;
    }

    public HttpResponseBuffer setBody(byte[] body) {
        this.body = IPatchPluginUtil.bytePurge(body);
        return this;
    }

    public ByteArrayOutputStream build() {
        try {
            // The status line holds only the version and the numeric code, with no reason phrase.
            // For example, HTTP/1.1 and 404 give HTTP/1.1 404.
            buffer.write(getVersion().getBytes());
            buffer.write(" ".getBytes());
            buffer.write(String.valueOf(getStatus_code()).getBytes());
            Iterator headerIterator = getHeaders().iterator();
            while (headerIterator.hasNext()) {
                buffer.write("\n".getBytes());
                buffer.write(((String) headerIterator.next()).getBytes());
            }
            // Ends the last header line and adds the blank line before the body.
            buffer.write("\n".getBytes());
            buffer.write("\n".getBytes());
            buffer.write(body);
            return buffer;
        } catch (Throwable e) {
            // Any failure returns a new empty stream instead of the buffer.
            return new ByteArrayOutputStream();
        }
    }
}
