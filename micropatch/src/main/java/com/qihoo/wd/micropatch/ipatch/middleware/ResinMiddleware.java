/*
 * Builds request JSON for a Resin request by calling its servlet-style accessors through
 * reflection for addresses, ports, URI and headers. The body comes from the raw read buffer of its
 * wrapped _request. Header and body reads fail independently, into an empty list or an empty
 * array, while a failure in the accessors returns an empty JSON object.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONObject;

public class ResinMiddleware implements Middleware {
  @Override
  public JSONObject parseRequest(Object o) {
    try {
      Method getRemoteAddr = ReflectUtils.getClassMethod(o.getClass(), "getRemoteAddr");
      Method getLocalAddr = ReflectUtils.getClassMethod(o.getClass(), "getLocalAddr");
      Method getRequestURI = ReflectUtils.getClassMethod(o.getClass(), "getRequestURI");
      Method getRemotePort = ReflectUtils.getClassMethod(o.getClass(), "getRemotePort");
      Method getLocalPort = ReflectUtils.getClassMethod(o.getClass(), "getLocalPort");
      String remoteAddr = (String) getRemoteAddr.invoke(o);
      String localAddr = (String) getLocalAddr.invoke(o);
      String uri = (String) getRequestURI.invoke(o);
      // Casting a null result to int throws, which sends control to the outer catch.
      int remotePort = (int) getRemotePort.invoke(o);
      int localPort = (int) getLocalPort.invoke(o);
      JSONObject raw = new RequestBasicConvert()
          .setSource_ipv4(remoteAddr)
          .setSource_port(remotePort)
          .setTarget_ipv4(localAddr)
          .setTarget_port(localPort)
          .convert();

      ArrayList headers = new ArrayList();

      try {
        Method getHeaderNames = ReflectUtils.getClassMethod(o.getClass(), "getHeaderNames");
        Enumeration headerNames = (Enumeration) getHeaderNames.invoke(o);
        if (headerNames != null) {
          while (headerNames.hasMoreElements()) {
            String headName = (String) headerNames.nextElement();
            // Each header is stored as one "Name: value" string, built from getHeader's result for
            // that name.
            Method getHeader = ReflectUtils.getClassMethod(o.getClass(), "getHeader", String.class);
            String headValue = (String) getHeader.invoke(o, headName);
            headers.add(headName + ": " + headValue);
          }
        }
      } catch (Throwable ignored) {}

      byte[] allBuffer = new byte[0];
      try {
        // The body is reached through _request, then _rawRead on its superclass, then _readBuffer;
        // a null at any step throws into the catch and leaves the empty array.
        Object request = ReflectUtils.getClassFieldValue(o.getClass(), "_request", o);
        Class<?> requestSuperclass = request.getClass().getSuperclass();
        Object _rawRead = ReflectUtils.getClassFieldValue(requestSuperclass, "_rawRead", request);
        Class<?> rawReadClass = _rawRead.getClass();
        // The whole _readBuffer array is passed on as it is, with no trimming to a length.
        allBuffer = (byte[]) ReflectUtils.getClassFieldValue(rawReadClass, "_readBuffer", _rawRead);
        if (allBuffer == null) {
          allBuffer = new byte[0];
        }
      } catch (Throwable ignored) {}
      // Labels the result "resin" and passes the URI from getRequestURI together with the headers
      // and bytes.
      return new HttpRequestConvert(raw).setComponents("resin").setRequest(allBuffer).setUri(uri).setHeaders(headers).convert();
    } catch (Throwable e) {
      return new JSONObject();
    }
  }
}
