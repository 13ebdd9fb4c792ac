package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * The address calls are outside any inner try, so a failure there returns {}.
 */
public class WebsphereMiddleware implements Middleware {
    @Override
    public JSONObject parseRequest(Object object) {
        try {
            Object WsHttpServletRequestAdapter = object;
            // 获取源/目的ip、端口
            String source_ipv4 = (String) ReflectUtils.getClassMethod(WsHttpServletRequestAdapter.getClass(), "getRemoteAddr").invoke(WsHttpServletRequestAdapter);
            String target_ipv4 = (String) ReflectUtils.getClassMethod(WsHttpServletRequestAdapter.getClass(), "getLocalAddr").invoke(WsHttpServletRequestAdapter);
            int source_port = (int) ReflectUtils.getClassMethod(WsHttpServletRequestAdapter.getClass(), "getRemotePort").invoke(WsHttpServletRequestAdapter);
            int target_port = (int) ReflectUtils.getClassMethod(WsHttpServletRequestAdapter.getClass(), "getLocalPort").invoke(WsHttpServletRequestAdapter);
            RequestBasicConvert requestBasicConvert = new RequestBasicConvert()
                    .setSource_ipv4(source_ipv4).setSource_port(source_port)
                    .setTarget_ipv4(target_ipv4).setTarget_port(target_port);
            JSONObject requestBaseJson = requestBasicConvert.convert();

            // 获取请求URI/QString/HEADER
            String requestURI = "";
            String queryString = "";
            ArrayList<String> headers = new ArrayList<>();
            try {
                requestURI = (String) ReflectUtils.getClassMethod(WsHttpServletRequestAdapter.getClass(), "getRequestURI").invoke(WsHttpServletRequestAdapter);
                // URI, query and headers share one try. If getQueryString throws, the header loop
                // never runs and headers stays empty.
                queryString = (String) ReflectUtils.getClassMethod(WsHttpServletRequestAdapter.getClass(), "getQueryString").invoke(WsHttpServletRequestAdapter);
                if (queryString == null) {
                    queryString = "";
                }
                Enumeration headerNames = (Enumeration) ReflectUtils.getClassMethod(WsHttpServletRequestAdapter.getClass(), "getHeaderNames").invoke(WsHttpServletRequestAdapter);
                if (null != headerNames) {
                    while (headerNames.hasMoreElements()) {
                        String headerName = (String) headerNames.nextElement();
                        String headerValue = (String) ReflectUtils.getClassMethod(WsHttpServletRequestAdapter.getClass(), "getHeader", String.class).invoke(WsHttpServletRequestAdapter, headerName);
                        headers.add(headerName + ": " + headerValue);
                    }
                }
            } catch (Throwable ignored) {
            }

            // 获取请求体
            byte[] bodyBytes = new byte[0];
            try {
                // Follows isc → currentReadBB → oByteBuffer → "hb", each lookup one superclass up
                // from the runtime class. Any missing step leaves the body empty.
                Object WsHttpRequestContext = ReflectUtils.getClassFieldValue(WsHttpServletRequestAdapter.getClass(), "isc", WsHttpServletRequestAdapter);
                Object WsHttpRequestMessages = ReflectUtils.getClassFieldValue(WsHttpRequestContext.getClass().getSuperclass(), "currentReadBB", WsHttpRequestContext);
                Object WsWsByteBufferImpl = ReflectUtils.getClassFieldValue(WsHttpRequestMessages.getClass().getSuperclass(), "oByteBuffer", WsHttpRequestMessages);
                // "hb" is the whole backing array of a java.nio heap buffer; only the bytes up to
                // the buffer's limit are this request's.
                byte[] data = (byte[]) ReflectUtils.getClassFieldValue(WsWsByteBufferImpl.getClass().getSuperclass(), "hb", WsWsByteBufferImpl);
                ByteBuffer readBuffer = (ByteBuffer) WsWsByteBufferImpl;
                bodyBytes = Arrays.copyOfRange(data, readBuffer.arrayOffset(), readBuffer.arrayOffset() + readBuffer.limit());
                if (bodyBytes == null) {
                    bodyBytes = new byte[0];
                }
            } catch (Throwable e) {
            }
            HttpRequestConvert httpRequestConvert = (HttpRequestConvert) new HttpRequestConvert(requestBaseJson)
                    .setComponents("websphere").setRequest(bodyBytes)
                    .setUri(requestURI).setQuery(queryString.toString())
                    .setHeaders(headers);
            return httpRequestConvert.convert();
        } catch (Throwable throwable) {
            return new JSONObject();
        }
    }
}
