/*
 * Turns a Tomcat servlet request, received as a plain Object, into the JSON record built by
 * HttpRequestConvert, and reaches every value through reflection so no Tomcat type is needed at
 * compile time. RequestBasicConvert first turns addresses and ports into JSON, and that JSON seeds
 * the final record. URI, query, headers, raw body bytes and the server version string are then
 * gathered in separate guarded steps. Each step has its own catch, so a failing step keeps its
 * default (empty string, empty list or empty array) and the rest still run. Only a failure outside
 * those steps, such as a missing coyoteRequest, yields an empty JSONObject.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;

import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONObject;

public class TomcatMiddleware implements Middleware {
    @Override
    public JSONObject parseRequest(Object object) {
        try {
            JSONObject requestBaseJson = new JSONObject();
            String source_ipv4, target_ipv4;
            int source_port, target_port;
            Object request = object;
            // coyoteRequest is read from a field of that name on the servlet request and later
            // supplies the query and the body buffer; if it is absent, the next step throws and
            // the outer catch returns an empty JSONObject.
            Object coyoteRequest = ReflectUtils.getClassFieldValue(request.getClass(), "coyoteRequest", object);
            Class coyoteRequestClass = coyoteRequest.getClass();
            // 获取源/目的ip、端口
            try {
                // All four getters are looked up by name on the runtime class, and the ports come
                // back boxed from invoke and are unboxed by the int casts. If any of these calls
                // fails, requestBaseJson stays the empty object created above, so the record has
                // no address data but parsing goes on.
                source_ipv4 = (String) ReflectUtils.getClassMethod(request.getClass(), "getRemoteAddr").invoke(request);
                target_ipv4 = (String) ReflectUtils.getClassMethod(request.getClass(), "getLocalAddr").invoke(request);
                source_port = (int) ReflectUtils.getClassMethod(request.getClass(), "getRemotePort").invoke(request);
                target_port = (int) ReflectUtils.getClassMethod(request.getClass(), "getLocalPort").invoke(request);
                RequestBasicConvert requestBasicConvert = new RequestBasicConvert()
                        .setSource_ipv4(source_ipv4).setSource_port(source_port)
                        .setTarget_ipv4(target_ipv4).setTarget_port(target_port);
                requestBaseJson = requestBasicConvert.convert();
            } catch (Exception ignore) {
            }

            // 获取请求URI头
            String requestURI = "";
            ArrayList<String> headers = new ArrayList<>();
            String queryString = "";
            try {
                requestURI = (String) ReflectUtils.getClassMethod(request.getClass(), "getRequestURI").invoke(request);
                // The query is the text form of the coyote request's queryMB field, not the value
                // of a servlet getter.
                queryString = ReflectUtils.getClassFieldValue(coyoteRequestClass, "queryMB", coyoteRequest).toString();
                if (queryString == null) {
                    queryString = "";
                }
                // Each name yields one "Name: value" line with the single value getHeader returns,
                // e.g. "Host: app"; a null enumeration leaves the list empty.
                Enumeration headerNames = (Enumeration) ReflectUtils.getClassMethod(request.getClass(), "getHeaderNames").invoke(request);
                if (null != headerNames) {
                    while (headerNames.hasMoreElements()) {
                        String headerName = (String) headerNames.nextElement();
                        String headerValue = (String) ReflectUtils.getClassMethod(request.getClass(), "getHeader", String.class).invoke(request, headerName);
                        headers.add(headerName + ": " + headerValue);
                    }
                }
            } catch (Throwable throwable) {
            }
            // 获取请求体
            byte[] bodyBytes = new byte[0];
            try {
                // The body is copied out of the coyote input buffer's memory by field access, so
                // nothing is read from the request stream.
                Object inputBuffer = ReflectUtils.getClassFieldValue(coyoteRequestClass, "inputBuffer", coyoteRequest);
                Object byteBuffer = ReflectUtils.getClassFieldValue(inputBuffer.getClass(), "byteBuffer", inputBuffer);
                Object bufferArray;
                // When byteBuffer is null, a "buf" field is tried on the input buffer's class,
                // then on its superclass, then on the class above that, and each step runs only
                // when the one before gave null.
                if (byteBuffer == null) {
                    bufferArray = ReflectUtils.getClassFieldValue(inputBuffer.getClass(), "buf", inputBuffer);
                    if (bufferArray == null) {
                        bufferArray = ReflectUtils.getClassFieldValue(inputBuffer.getClass().getSuperclass(), "buf", inputBuffer);
                        if (bufferArray == null) {
                            bufferArray = ReflectUtils.getClassFieldValue(inputBuffer.getClass().getSuperclass().getSuperclass(), "buf", inputBuffer);
                        }
                    }
                } else {
                    // Otherwise the bytes are "hb", the backing-array field of
                    // java.nio.ByteBuffer, looked up on the superclass of the concrete buffer
                    // class.
                    bufferArray = ReflectUtils.getClassFieldValue(byteBuffer.getClass().getSuperclass(), "hb", byteBuffer);
                }
                // The array is used as found, with no position or limit applied; a null result
                // becomes an empty array.
                bodyBytes = (byte[]) bufferArray;
                if (bodyBytes == null) {
                    bodyBytes = new byte[0];
                }
            } catch (Throwable e) {
            }
            // 获取版本号
            String version = "";
            try {
                // Class.forName resolves through this class's own loader, and when that loader
                // cannot find the class, the thread's context loader is tried next. getServerInfo
                // is static, hence invoke(null).
                Class<?> serverInfoClass = Class.forName("org.apache.catalina.util.ServerInfo");
                version = (String) ReflectUtils.getClassMethod(serverInfoClass, "getServerInfo").invoke(null);
            } catch (ClassNotFoundException ignore) {
                try {
                    Class<?> serverInfoClass = Thread.currentThread().getContextClassLoader().loadClass("org.apache.catalina.util.ServerInfo");
                    version = (String) ReflectUtils.getClassMethod(serverInfoClass, "getServerInfo").invoke(null);
                } catch (Throwable ignore2) {
                }
            }
            // The JSON from the address step seeds the record, and the fixed component name
            // "tomcat" tags it.
            return new HttpRequestConvert(requestBaseJson)
                    .setComponents("tomcat").setRequest(bodyBytes)
                    .setVersion(version).setUri(requestURI)
                    .setHeaders(headers).setQuery(queryString).convert();
        } catch (Throwable throwable) {
            return new JSONObject();
        }
    }
}
