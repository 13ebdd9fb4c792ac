/*
 * Builds the request record for a WebSphere servlet request adapter given as a plain Object, with
 * servlet getters called by reflection for addresses, ports, URI, query and headers. The body is
 * not read from the stream; it is copied out of the current network read buffer, reached through a
 * chain of internal fields. Address and port lookups are unguarded and send any failure to the
 * outer catch, which returns an empty JSONObject. URI, query, headers and body each fall back to
 * empty values when their guarded step fails.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import org.json.JSONObject;

public class WebsphereMiddleware implements Middleware {
    @Override
    public JSONObject parseRequest(Object object) {
        try {
            Object requestAdapter = object;
            // 获取源/目的ip、端口
            String source_ipv4 = (String) ReflectUtils.getClassMethod(requestAdapter.getClass(), "getRemoteAddr").invoke(requestAdapter);
            String target_ipv4 = (String) ReflectUtils.getClassMethod(requestAdapter.getClass(), "getLocalAddr").invoke(requestAdapter);
            // The port getters' int results are boxed by invoke and unboxed by these casts.
            int source_port = (int) ReflectUtils.getClassMethod(requestAdapter.getClass(), "getRemotePort").invoke(requestAdapter);
            int target_port = (int) ReflectUtils.getClassMethod(requestAdapter.getClass(), "getLocalPort").invoke(requestAdapter);
            RequestBasicConvert requestBasicConvert = new RequestBasicConvert()
                    .setSource_ipv4(source_ipv4).setSource_port(source_port)
                    .setTarget_ipv4(target_ipv4).setTarget_port(target_port);
            JSONObject requestBaseJson = requestBasicConvert.convert();

            // 获取请求URI/QString/HEADER
            String requestURI = "";
            String queryString = "";
            ArrayList<String> headers = new ArrayList<>();
            try {
                requestURI = (String) ReflectUtils.getClassMethod(requestAdapter.getClass(), "getRequestURI").invoke(requestAdapter);
                // A request without a query gives null from getQueryString, which is stored as an
                // empty string.
                queryString = (String) ReflectUtils.getClassMethod(requestAdapter.getClass(), "getQueryString").invoke(requestAdapter);
                if (queryString == null) {
                    queryString = "";
                }
                // Each name yields one "Name: value" line with the single value getHeader returns;
                // a null enumeration leaves the list empty.
                Enumeration headerNames = (Enumeration) ReflectUtils.getClassMethod(requestAdapter.getClass(), "getHeaderNames").invoke(requestAdapter);
                if (null != headerNames) {
                    while (headerNames.hasMoreElements()) {
                        String headerName = (String) headerNames.nextElement();
                        String headerValue = (String) ReflectUtils.getClassMethod(requestAdapter.getClass(), "getHeader", String.class).invoke(requestAdapter, headerName);
                        headers.add(headerName + ": " + headerValue);
                    }
                }
            } catch (Throwable ignored) {
            }

            // 获取请求体
            byte[] bodyBytes = new byte[0];
            try {
                // The chain goes from the adapter's "isc" service context to the "currentReadBB"
                // field declared on its superclass. From there it goes to "oByteBuffer" on the
                // superclass of that wrapper, which is the java.nio buffer the cast below expects.
                Object serviceContext = ReflectUtils.getClassFieldValue(requestAdapter.getClass(), "isc", requestAdapter);
                Object currentReadBuffer = ReflectUtils.getClassFieldValue(serviceContext.getClass().getSuperclass(), "currentReadBB", serviceContext);
                Object nioBuffer = ReflectUtils.getClassFieldValue(currentReadBuffer.getClass().getSuperclass(), "oByteBuffer", currentReadBuffer);
                // "hb" is the whole backing array of a java.nio heap buffer; only the bytes up to
                // the buffer's limit are this request's.
                byte[] data = (byte[]) ReflectUtils.getClassFieldValue(nioBuffer.getClass().getSuperclass(), "hb", nioBuffer);
                ByteBuffer readBuffer = (ByteBuffer) nioBuffer;
                // The copy runs from arrayOffset up to arrayOffset plus limit, e.g. offset 0 and
                // limit 300 give bytes 0 to 299. A range past the end of the array throws, the
                // catch swallows it and the body stays empty.
                bodyBytes = Arrays.copyOfRange(data, readBuffer.arrayOffset(), readBuffer.arrayOffset() + readBuffer.limit());
                if (bodyBytes == null) {
                    bodyBytes = new byte[0];
                }
            } catch (Throwable e) {
            }
            // No version is set, and the component name is fixed to "websphere".
            return new HttpRequestConvert(requestBaseJson)
                    .setComponents("websphere").setRequest(bodyBytes)
                    .setUri(requestURI).setQuery(queryString)
                    .setHeaders(headers).convert();
        } catch (Throwable throwable) {
            return new JSONObject();
        }
    }
}
