/*
 * Turns a captured HTTP request into JSON by filling the JSONObject passed to the constructor.
 * convert stores a Base64 copy and a plain-text copy of the raw request bytes. It also stores a
 * request_obj holding the raw and URL-decoded URLs, headers, masked body, method, version and a
 * one-element components list. It returns the same object it was given, so the caller's object is
 * changed in place.
 */
package com.qihoo.wd.micropatch.ipatch.protocol.json;

import com.qihoo.wd.micropatch.ipatch.IPatchPluginUtil;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * HTTP请求信息化
 */
public class HttpRequestConvert extends HttpConvertAbstract {
    public String getComponents() {
        return components;
    }

    public String getVersion() {
        return version;
    }

    public byte[] getRequest() {
        return request;
    }

    private String components = "";
    private String version = "";
    private byte[] request = new byte[0];
    JSONObject requestObj;

    public HttpRequestConvert(JSONObject requestObj) {
        this.requestObj = requestObj;
    }

    public HttpRequestConvert setComponents(String components) {
        this.components = components;
        return this;
    }

    public HttpRequestConvert setRequest(byte[] request) {
        this.request = IPatchPluginUtil.bytePurge(request);
        return this;
    }

    public HttpRequestConvert setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * HTTP请求信息化
     */
    public JSONObject convert() {
        String encodeQuery = getQuery();
        String encodeUri = getUri();
        // raw_url keeps the masked, still-encoded form. For example, URI /a%20b with query x=1
        // gives raw_url /a%20b?x=1 and url /a b?x=1.
        String uri = getUri() + (getQuery().equals("") ? "" : "?" + getQuery());
        String url;
        try {
            encodeUri = URLDecoder.decode(encodeUri, "UTF-8");
            encodeQuery = URLDecoder.decode(encodeQuery, "UTF-8");
            url = encodeUri + (encodeQuery.equals("") ? "" : "?" + encodeQuery);
            // This put sits inside the try. A bad escape such as %zz, or a Base64 failure, stores
            // an empty request string and makes url fall back to the undecoded form.
            requestObj.put("request", IPatchPluginUtil.encoderWithBase64(getRequest()));

        } catch (Throwable e) {
            url = uri;
            requestObj.put("request", "");
        }
        // request_decode is set whatever happened above, using the platform default charset.
        requestObj.put("request_decode", new String(getRequest()));
        // org.json turns the headers list and the components list into JSON arrays. components has
        // one element even when it is the empty default.
        requestObj.put("request_obj", new JSONObject()
                .put("raw_url", uri)
                .put("url", url)
                .put("headers", getHeaders())
                .put("body", getBody())
                .put("method", getMethod())
                .put("version", getVersion())
                .put("components", new ArrayList() {{
                    add(getComponents());
                }}));
        return requestObj;
    }
}
