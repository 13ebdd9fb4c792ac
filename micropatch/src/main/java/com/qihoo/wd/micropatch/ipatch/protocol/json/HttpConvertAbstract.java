/*
 * Base class for the HTTP request and response converters. It holds the URI, query, method,
 * headers and body, and masks credential-like parameters as they are set. setUri, setQuery and
 * both setBody overloads pass their text through clearSensitive before storing it. setHeaders and
 * setMethod store their values as given.
 */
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
     * 掩盖参数信息：键名不分大小写，值整个掩盖（到下一个 & 或空白为止）
     */
    public String clearSensitive(String uri) {
        // Example: user=bob&Password=s3cret&keyid=7 becomes user=xxx&Password=xxx&keyid=7. The
        // case of the key is kept through $1. The patterns are not anchored, so names that end in
        // a listed word, such as apikey or mytoken, are masked too. An empty value, as in pw=&,
        // does not match and is left as it is.
        uri = uri.replaceAll("(?i)(username)=[^&\\s]+", "$1=xxx");
        uri = uri.replaceAll("(?i)(pass)=[^&\\s]+", "$1=xxx");
        uri = uri.replaceAll("(?i)(password)=[^&\\s]+", "$1=xxx");
        uri = uri.replaceAll("(?i)(pw)=[^&\\s]+", "$1=xxx");
        uri = uri.replaceAll("(?i)(key)=[^&\\s]+", "$1=xxx");
        uri = uri.replaceAll("(?i)(token)=[^&\\s]+", "$1=xxx");
        uri = uri.replaceAll("(?i)(user)=[^&\\s]+", "$1=xxx");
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
        // Null becomes empty before masking, because replaceAll cannot run on null.
        this.query = query == null ? "" : query;
        this.query = clearSensitive(this.query);
        return this;
    }

    public HttpConvertAbstract setBody(StringBuilder body) {
        // NUL characters are removed before masking.
        this.body = body.toString().replaceAll("\0", "");
        this.body = clearSensitive(this.body);
        return this;
    }

    public HttpConvertAbstract setBody(byte[] body) {
        // Decodes the bytes with the platform default charset, then removes NUL characters and
        // masks the result.
        this.body = new String(body).replaceAll("\0", "");
        this.body = clearSensitive(this.body);
        return this;
    }

    public HttpConvertAbstract setUri(String uri) {
        // Null becomes empty before masking.
        if (uri == null) {
            uri = "";
        }
        this.uri = uri;
        this.uri = clearSensitive(this.uri);
        return this;
    }
}
