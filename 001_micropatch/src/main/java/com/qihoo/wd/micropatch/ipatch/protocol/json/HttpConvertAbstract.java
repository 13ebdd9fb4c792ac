package com.qihoo.wd.micropatch.ipatch.protocol.json;

import java.util.ArrayList;

/**
 * HTTP请求和响应基础
 */
public abstract class HttpConvertAbstract implements RequestConvert {
    public String getUri() {
        return uri;
    }

    public ArrayList getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public String getMethod() {
        return method;
    }

    public String getQuery() {
        return query;
    }

    private String uri = "";
    private ArrayList headers = new ArrayList();
    private String body = "";
    private String method = "";
    private String query = "";

    HttpConvertAbstract() {
    }

    /**
     * 掩盖参数信息
     */
    public String clearSensitive(String uri) {
        uri = uri.replaceAll("username=[a-zA-Z0-9]+", "username=xxx");
        uri = uri.replaceAll("pass=[a-zA-Z0-9]+", "pass=xxx");
        uri = uri.replaceAll("password=[a-zA-Z0-9]+", "password=xxx");
        uri = uri.replaceAll("pw=[a-zA-Z0-9]+", "pw=xxx");
        uri = uri.replaceAll("key=[a-zA-Z0-9]+", "key=xxx");
        uri = uri.replaceAll("token=[a-zA-Z0-9]+", "token=xxx");
        uri = uri.replaceAll("user=[a-zA-Z0-9]+", "user=xxx");
        return uri;
    }

    public HttpConvertAbstract setHeaders(ArrayList headers) {
        this.headers = headers;
        return this;
    }

    public HttpConvertAbstract setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpConvertAbstract setQuery(String query) {
        this.query = query == null ? "" : query;
        this.query = clearSensitive(this.query);
        return this;
    }

    public HttpConvertAbstract setBody(StringBuilder body) {
        // NUL characters are stripped before masking; a null builder throws.
        this.body = body.toString().replaceAll("\0", "");
        this.body = clearSensitive(this.body);
        return this;
    }

    public HttpConvertAbstract setBody(byte[] body) {
        // Bytes are decoded with the platform default charset, then NUL characters are stripped
        // before masking.
        this.body = new String(body).replaceAll("\0", "");
        this.body = clearSensitive(this.body);
        return this;
    }

    public HttpConvertAbstract setUri(String uri) {
        // Null is mapped to "" so clearSensitive never receives null.
        if (uri == null) {
            uri = "";
        }
        this.uri = uri;
        this.uri = clearSensitive(this.uri);
        return this;
    }
}
