/*
 * Produces the request record for a WebLogic servlet request passed in as a plain Object, calling
 * the standard servlet getters by name through reflection. Addresses, ports and URI are read in
 * one unguarded run, so any failure there ends in an empty JSONObject from the outer catch.
 * Headers and body bytes are gathered in their own guarded steps and fall back to an empty list or
 * array. No query string or version is set on the record.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;

import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONObject;

public class WeblogicMiddleware implements Middleware {
    @Override
    public JSONObject parseRequest(Object object) {
        try {
            Object weblogicServletRequestImpl = object;
            // 获取源目ip端口
            String source_ipv4 = (String) ReflectUtils.getClassMethod(weblogicServletRequestImpl.getClass(), "getRemoteAddr").invoke(weblogicServletRequestImpl);
            String target_ipv4 = (String) ReflectUtils.getClassMethod(weblogicServletRequestImpl.getClass(), "getLocalAddr").invoke(weblogicServletRequestImpl);
            String uri = (String) ReflectUtils.getClassMethod(weblogicServletRequestImpl.getClass(), "getRequestURI").invoke(weblogicServletRequestImpl);
            // invoke boxes the int results, and the casts unbox them; a null would throw and reach
            // the outer catch.
            int source_port = (int) ReflectUtils.getClassMethod(weblogicServletRequestImpl.getClass(), "getRemotePort").invoke(weblogicServletRequestImpl);
            int target_port = (int) ReflectUtils.getClassMethod(weblogicServletRequestImpl.getClass(), "getLocalPort").invoke(weblogicServletRequestImpl);
            // basic数据
            RequestBasicConvert requestBasicConvert = new RequestBasicConvert()
                    .setSource_ipv4(source_ipv4).setSource_port(source_port)
                    .setTarget_ipv4(target_ipv4).setTarget_port(target_port);
            JSONObject requestBasicConvertJson = requestBasicConvert.convert();
            // 请求头
            ArrayList<String> headers = new ArrayList<>();
            try {
                // Each name yields one "Name: value" line with the single value getHeader gives; a
                // null enumeration leaves the list empty.
                Enumeration headerNames = (Enumeration) ReflectUtils.getClassMethod(weblogicServletRequestImpl.getClass(), "getHeaderNames").invoke(weblogicServletRequestImpl);
                if (null != headerNames) {
                    while (headerNames.hasMoreElements()) {
                        String headerName = (String) headerNames.nextElement();
                        String headerValue = (String) ReflectUtils.getClassMethod(weblogicServletRequestImpl.getClass(), "getHeader", String.class).invoke(weblogicServletRequestImpl, headerName);
                        headers.add(headerName + ": " + headerValue);
                    }
                }
            } catch (Throwable ignored) {
            }
            // 请求体
            byte[] body;
            try {
                // The body bytes are the queryStringBuffer array of the request's parameters
                // object, read by field access without touching the request stream. A null array
                // becomes an empty one, and any lookup failure also leaves an empty array.
                Object parameters = ReflectUtils.getClassFieldValue(weblogicServletRequestImpl.getClass(), "parameters", weblogicServletRequestImpl);
                byte[] queryStringBuffer = (byte[]) ReflectUtils.getClassFieldValue(parameters.getClass(), "queryStringBuffer", parameters);
                if (queryStringBuffer == null) {
                    queryStringBuffer = new byte[0];
                }
                body = queryStringBuffer;
            } catch (Throwable e) {
                body = new byte[0];
            }
            // 数据组装
            return new HttpRequestConvert(requestBasicConvertJson)
                    .setComponents("weblogic").setRequest(body)
                    .setUri(uri).setHeaders(headers).convert();
        } catch (Throwable e) {
            return new JSONObject();
        }
    }
}
