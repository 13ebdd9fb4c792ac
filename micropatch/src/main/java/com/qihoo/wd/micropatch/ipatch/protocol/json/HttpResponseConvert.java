/*
 * Adds a captured HTTP response to the JSONObject given at construction and returns that same
 * object. It leaves out empty parts. response, response_decode, status_code, headers, body and
 * response_obj appear only when they hold something, except that a Base64 failure stores the text
 * Encode Error.
 */
package com.qihoo.wd.micropatch.ipatch.protocol.json;

import com.qihoo.wd.micropatch.ipatch.IPatchPluginUtil;

import org.json.JSONObject;

/**
 * HTTP响应信息化
 */
public class HttpResponseConvert extends HttpConvertAbstract {
    public int getStatus_code() {
        return status_code;
    }

    public byte[] getResponse() {
        return response;
    }

    private int status_code = 0;
    private byte[] response = new byte[0];
    JSONObject requestObj;

    public HttpResponseConvert(JSONObject requestObj) {
        this.requestObj = requestObj;
    }

    public HttpResponseConvert setStatus_code(int status_code) {
        this.status_code = status_code;
        return this;
    }

    public HttpResponseConvert setResponse(byte[] response) {
        // Stored as given. A null here makes convert throw at new String, which is outside the
        // try.
        this.response = response;
        return this;
    }

    /**
     * HTTP响应信息化
     */
    public JSONObject convert() {
        try {
            String encode = IPatchPluginUtil.encoderWithBase64(getResponse());
            if (encode.length() > 0) {
                requestObj.put("response", encode);
            }
        } catch (Throwable e) {
            requestObj.put("response", "Encode Error");
        }
        String decode = new String(getResponse());
        if (decode.length() > 0) {
            requestObj.put("response_decode", decode);
        }

        JSONObject response_obj = new JSONObject();
        // 0, the field default, counts as no status and is left out.
        if (getStatus_code() != 0) {
            response_obj.put("status_code", getStatus_code());
        }

        // setHeaders accepts null, so null is checked before size.
        if (getHeaders() != null && getHeaders().size() > 0) {
            response_obj.put("headers", getHeaders());
        }

        if (getBody().length() > 0) {
            response_obj.put("body", getBody());
        }

        if (response_obj.length() > 0) {
            requestObj.put("response_obj", response_obj);
        }

        return requestObj;
    }
}
