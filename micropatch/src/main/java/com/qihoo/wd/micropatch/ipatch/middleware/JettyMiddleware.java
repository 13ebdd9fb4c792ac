/*
 * Builds request JSON for a Jetty request by reading its internals through reflection: first the
 * addresses and ports, then the URI and headers, then the raw request bytes from whichever buffer
 * the object holds. The header step and the body step each have their own catch, so a failure in
 * either leaves an empty default while the address data is still sent. A failure in the address
 * step returns an empty JSON object.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONObject;

public class JettyMiddleware implements Middleware {
  @Override
  public JSONObject parseRequest(Object o) {

    try {
      // The _request field is looked up on the superclass of the passed object, not on the
      // object's own class.
      Class<?> httpChannelClass = o.getClass().getSuperclass();
      // 获取 _request 字段
      Object httpRequestObj = ReflectUtils.getClassFieldValue(httpChannelClass, "_request", o);
      Method getRemoteAddr = ReflectUtils.getClassMethod(httpRequestObj.getClass(), "getRemoteAddr");
      Method getLocalAddr = ReflectUtils.getClassMethod(httpRequestObj.getClass(), "getLocalAddr");
      Method getRemotePort = ReflectUtils.getClassMethod(httpRequestObj.getClass(), "getRemotePort");
      Method getLocalPort = ReflectUtils.getClassMethod(httpRequestObj.getClass(), "getLocalPort");

      // Remote address and port become the source, and local address and port the target, in the
      // JSON built by RequestBasicConvert.
      String source_ipv4 = (String) getRemoteAddr.invoke(httpRequestObj);
      String target_ipv4 = (String) getLocalAddr.invoke(httpRequestObj);
      // Casting a null result to int throws, which ends at the outer catch with an empty object.
      int source_port = (int) getRemotePort.invoke(httpRequestObj);
      int target_port = (int) getLocalPort.invoke(httpRequestObj);
      JSONObject raw = new RequestBasicConvert()
          .setSource_ipv4(source_ipv4)
          .setSource_port(source_port)
          .setTarget_ipv4(target_ipv4)
          .setTarget_port(target_port)
          .convert();


      ArrayList headers = new ArrayList();
      String uri = "";
      try {
        // If _originalURI cannot be read, uri stays empty, and headers also stay empty because
        // they are gathered later in the same try.
        uri = (String) ReflectUtils.getClassFieldValue(httpRequestObj.getClass(), "_originalURI", httpRequestObj);

        Method getHeaderNames = ReflectUtils.getClassMethod(httpRequestObj.getClass(), "getHeaderNames");
        Enumeration headerNames = (Enumeration) getHeaderNames.invoke(httpRequestObj);

        if (headerNames != null) {
          while (headerNames.hasMoreElements()) {
            String headName = (String) headerNames.nextElement();
            Method getHeader = ReflectUtils.getClassMethod(httpRequestObj.getClass(), "getHeader", String.class);
            String headValue = (String) getHeader.invoke(httpRequestObj, headName);
            // Each header becomes one "Name: value" string, using whatever getHeader returns for
            // that name.
            headers.add(headName + ": " + headValue);
          }
        }
      } catch (Throwable ignored) {
      }

      // Stays zero length whenever a step below fails, so setRequest always receives an array and
      // never null.
      byte[] allBuffer = new byte[0];
      try {
        Object _channel = ReflectUtils.getClassFieldValue(httpRequestObj.getClass(), "_channel", httpRequestObj);
        // Without a _channel, the bytes come from the parser's buffer, reached through the outer
        // object's superclass; otherwise they come through the channel's transport.
        if (_channel == null) {
          Class<?> requestClass = o.getClass().getSuperclass();
          Object _parser = ReflectUtils.getClassFieldValue(requestClass, "_parser", o);
          Class<?> _parserClass = _parser.getClass();
          Object _buffer = ReflectUtils.getClassFieldValue(_parserClass, "_buffer", _parser);
          Class<?> aClass = _buffer.getClass().getSuperclass();
          allBuffer = (byte[]) ReflectUtils.getClassFieldValue(aClass, "_bytes", _buffer);
          if (allBuffer == null) {
            allBuffer = new byte[0];
          }
        } else {
          Class<?> channelClass = _channel.getClass().getSuperclass();
          Object _transport = ReflectUtils.getClassFieldValue(channelClass, "_transport", _channel);
          Class<?> _transportClass = _transport.getClass();
          // 存在 _requestBuffer 时直接读取其 hb 数组
          Object _requestBuffer = ReflectUtils.getClassFieldValue(_transportClass, "_requestBuffer", _transport);
          if (_requestBuffer != null) {
            Class<?> bufferClass = _requestBuffer.getClass();
            Class<?> aClass = bufferClass.getSuperclass();
            // The backing array hb is taken whole, so it is not limited to the buffer's position
            // and limit.
            allBuffer = (byte[]) ReflectUtils.getClassFieldValue(aClass, "hb", _requestBuffer);
            if (allBuffer == null) {
              allBuffer = new byte[0];
            }
          } else {
            // 否则从 _retainableByteBuffer 的只读副本中逐字节读取
            Object _retainableByteBuffer = ReflectUtils.getClassFieldValue(_transportClass, "_retainableByteBuffer", _transport);
            Class<?> _retainableByteBufferClass = _retainableByteBuffer.getClass();
            Object buf = ReflectUtils.getClassFieldValue(_retainableByteBufferClass, "buffer", _retainableByteBuffer);
            Class<?> bufClass = buf.getClass();
            Method asReadOnlyBuffer = ReflectUtils.getClassMethod(bufClass, "asReadOnlyBuffer");

            // A read-only view shares its content with buf but has its own position and limit, so
            // reading through it leaves buf's cursor unchanged.
            Object readOnlyBuffer = asReadOnlyBuffer.invoke(buf);
            Class<?> readOnlyBufferClass = readOnlyBuffer.getClass().getSuperclass();
            Class<?> mappedByteBufferClass = readOnlyBufferClass.getSuperclass();
            Class<?> byteBufferClass = mappedByteBufferClass.getSuperclass();
            // bufferClass is the fourth superclass of the view's class; limit and position are read
            // from there.
            Class<?> bufferClass = byteBufferClass.getSuperclass();

            // Bytes are read from position up to limit, excluding limit; for example, position 3
            // and limit 7 copy indexes 3 to 6, which is four bytes.
            int limit = (int) ReflectUtils.getClassFieldValue(bufferClass, "limit", readOnlyBuffer);
            int position = (int) ReflectUtils.getClassFieldValue(bufferClass, "position", readOnlyBuffer);

            // get(int) is an absolute read, so the loop does not move the view's position.
            Method get = ReflectUtils.getClassMethod(readOnlyBufferClass, "get", int.class);
            for (int i = position; i < limit; i++) {
              byte b = (byte) get.invoke(readOnlyBuffer, i);
              // Each byte is appended by allocating an array one longer and copying the old
              // contents into it.
              byte[] newByte = new byte[allBuffer.length + 1];
              System.arraycopy(allBuffer, 0, newByte, 0, allBuffer.length);
              newByte[allBuffer.length] = b;
              allBuffer = newByte;
            }
          }
        }

      } catch (Throwable ignored) {
      }
      // Labels the result "jetty" and combines the address JSON with the bytes, headers and URI,
      // any of which may still be its empty default.
      return new HttpRequestConvert(raw).setComponents("jetty").setRequest(allBuffer).setHeaders(headers).setUri(uri).convert();
    } catch (Throwable e) {
      // Any failure in the address step, including a null o or a null _request, gives an empty
      // object instead of an exception.
      return new JSONObject();
    }
  }
}
