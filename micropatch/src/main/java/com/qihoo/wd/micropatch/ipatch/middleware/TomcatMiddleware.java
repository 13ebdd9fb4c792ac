package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;

import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * Builds the Tomcat request record by reflection. Each part is read in its own try, so a missing
 * field or method leaves only that part empty. Failures outside those blocks make the method
 * return an empty object.
 */
public class TomcatMiddleware implements Middleware {
    @Override
    public JSONObject parseRequest(Object object) {
        try {
            JSONObject requestBaseJson = new JSONObject();
            String source_ipv4, target_ipv4;
            int source_port, target_port;
            Object Request = object;
            // The "coyoteRequest" object is the source for both the "queryMB" query buffer and the
            // "inputBuffer" body below.
            Object org_apache_coyote_Request = ReflectUtils.getClassFieldValue(Request.getClass(), "coyoteRequest", object);
            Class CoyoteRequestClass = org_apache_coyote_Request.getClass();
            // 获取源/目的ip、端口
            try {
                source_ipv4 = (String) ReflectUtils.getClassMethod(Request.getClass(), "getRemoteAddr").invoke(Request);
                target_ipv4 = (String) ReflectUtils.getClassMethod(Request.getClass(), "getLocalAddr").invoke(Request);
                source_port = (int) ReflectUtils.getClassMethod(Request.getClass(), "getRemotePort").invoke(Request);
                target_port = (int) ReflectUtils.getClassMethod(Request.getClass(), "getLocalPort").invoke(Request);
                RequestBasicConvert requestBasicConvert = new RequestBasicConvert()
                        .setSource_ipv4(source_ipv4).setSource_port(source_port)
                        .setTarget_ipv4(target_ipv4).setTarget_port(target_port);
                // If any of the four address calls fails, requestBaseJson stays the empty object
                // created above, and URI, headers and body are still collected.
                requestBaseJson = requestBasicConvert.convert();
            } catch (Exception ignore) {
            }

            // 获取请求URI头
            String requestURI = "";
            ArrayList<String> headers = new ArrayList<>();
            String queryStringBuffer = "";
            try {
                requestURI = (String) ReflectUtils.getClassMethod(Request.getClass(), "getRequestURI").invoke(Request);
                // All three reads share one try. If the query lookup fails, the header loop below
                // never runs and headers stays empty.
                queryStringBuffer = ReflectUtils.getClassFieldValue(CoyoteRequestClass, "queryMB", org_apache_coyote_Request).toString();
                if (queryStringBuffer == null) {
                    queryStringBuffer = "";
                }
                Enumeration headerNames = (Enumeration) ReflectUtils.getClassMethod(Request.getClass(), "getHeaderNames").invoke(Request);
                if (null != headerNames) {
                    while (headerNames.hasMoreElements()) {
                        String headerName = (String) headerNames.nextElement();
                        // Only the value getHeader returns is kept for each name, giving one
                        // "name: value" line per header name.
                        String headerValue = (String) ReflectUtils.getClassMethod(Request.getClass(), "getHeader", String.class).invoke(Request, headerName);
                        headers.add(headerName + ": " + headerValue);
                    }
                }
            } catch (Throwable throwable) {
            }
            // 获取请求体
            byte[] bodyBytes = new byte[0];
            try {
                // The body is the whole array backing the connector's read buffer, not a slice cut
                // by position and limit. Its length is the buffer's capacity, not the number of
                // bytes received.
                Object org_apache_coyote_http11_Http11InputBuffer = ReflectUtils.getClassFieldValue(CoyoteRequestClass, "inputBuffer", org_apache_coyote_Request);
                Object org_apache_tomcat_util_buf_ByteBuffer = ReflectUtils.getClassFieldValue(org_apache_coyote_http11_Http11InputBuffer.getClass(), "byteBuffer", org_apache_coyote_http11_Http11InputBuffer);
                Object org_apache_tomcat_util_buf_ReadBuffer;
                // With no "byteBuffer" value, "buf" is looked up on the runtime class and then up
                // to two superclasses. If every step yields null, the cast below gives null and
                // the body becomes an empty array.
                if (org_apache_tomcat_util_buf_ByteBuffer == null) {
                    org_apache_tomcat_util_buf_ReadBuffer = ReflectUtils.getClassFieldValue(org_apache_coyote_http11_Http11InputBuffer.getClass(), "buf", org_apache_coyote_http11_Http11InputBuffer);
                    if (org_apache_tomcat_util_buf_ReadBuffer == null) {
                        org_apache_tomcat_util_buf_ReadBuffer = ReflectUtils.getClassFieldValue(org_apache_coyote_http11_Http11InputBuffer.getClass().getSuperclass(), "buf", org_apache_coyote_http11_Http11InputBuffer);
                        if (org_apache_tomcat_util_buf_ReadBuffer == null) {
                            org_apache_tomcat_util_buf_ReadBuffer = ReflectUtils.getClassFieldValue(org_apache_coyote_http11_Http11InputBuffer.getClass().getSuperclass().getSuperclass(), "buf", org_apache_coyote_http11_Http11InputBuffer);
                        }
                    }
                } else {
                    // "hb" is the backing array field of java.nio.ByteBuffer, a superclass of the
                    // concrete heap buffer, so the lookup goes one class up.
                    org_apache_tomcat_util_buf_ReadBuffer = ReflectUtils.getClassFieldValue(org_apache_tomcat_util_buf_ByteBuffer.getClass().getSuperclass(), "hb", org_apache_tomcat_util_buf_ByteBuffer);
                }
                bodyBytes = (byte[]) org_apache_tomcat_util_buf_ReadBuffer;
                if (bodyBytes == null) {
                    bodyBytes = new byte[0];
                }
            } catch (Throwable e) {
            }
            // 获取版本号
            String version = "";
            try {
                // This class's own loader is tried first, then the context loader. Only
                // ClassNotFoundException leads to the second attempt; any other failure here
                // reaches the outer catch and the whole result becomes {}.
                Class<?> ServerInfo = Class.forName("org.apache.catalina.util.ServerInfo");
                version = (String) ReflectUtils.getClassMethod(ServerInfo, "getServerInfo").invoke(null);
            } catch (ClassNotFoundException ignore) {
                try {
                    Class<?> ServerInfo = Thread.currentThread().getContextClassLoader().loadClass("org.apache.catalina.util.ServerInfo");
                    version = (String) ReflectUtils.getClassMethod(ServerInfo, "getServerInfo").invoke(null);
                } catch (Throwable ignore2) {
                }
            }
            HttpRequestConvert httpRequestConvert = (HttpRequestConvert) new HttpRequestConvert(requestBaseJson)
                    .setComponents("tomcat").setRequest(bodyBytes)
                    .setVersion(version).setUri(requestURI)
                    .setHeaders(headers).setQuery(queryStringBuffer.toString());
            return httpRequestConvert.convert();
        } catch (Throwable throwable) {
            // Callers get an empty JSON object instead of an exception, for example when the
            // "coyoteRequest" field is absent.
            return new JSONObject();
        }
    }
}
