/*
 * Builds request JSON for a Netty-based request object through reflection. It takes addresses from
 * the connection's channel, the path from fullPath, and a text form of the wrapped request as the
 * body. A failure while reading the body leaves it empty, and any earlier failure returns an empty
 * JSON object.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class NettyMiddleware implements Middleware {
  @Override
  public JSONObject parseRequest(Object o) {
    try {
      // connection is looked up two superclasses above the object's own class.
      Method connectionMethod = ReflectUtils.getClassMethod(o.getClass().getSuperclass().getSuperclass(), "connection");
      Object connectionBase = connectionMethod.invoke(o);
      Method methodChannel = ReflectUtils.getClassMethod(connectionBase.getClass(), "channel");
      Object channel = methodChannel.invoke(connectionBase);
      Method localAddress = ReflectUtils.getClassMethod(channel.getClass(), "localAddress");
      Object localSocketAddress = localAddress.invoke(channel);
      Method getHostString = ReflectUtils.getClassMethod(localSocketAddress.getClass(), "getHostString");
      String dstIp = (String) getHostString.invoke(localSocketAddress);
      Method getPort = ReflectUtils.getClassMethod(localSocketAddress.getClass(), "getPort");
      int dstPort = (int) getPort.invoke(localSocketAddress);

      // The remote side becomes the source and the local side the target, as in the other parsers.
      Object remoteAddress = ReflectUtils.getClassMethod(channel.getClass(), "remoteAddress").invoke(channel);
      String srcIp = (String) ReflectUtils.getClassMethod(remoteAddress.getClass(), "getHostString").invoke(remoteAddress);
      int srcPort = (int) ReflectUtils.getClassMethod(remoteAddress.getClass(), "getPort").invoke(remoteAddress);

      String fullPath = (String) ReflectUtils.getClassMethod(o.getClass(), "fullPath").invoke(o);
      JSONObject raw = new RequestBasicConvert()
          .setSource_ipv4(srcIp)
          .setSource_port(srcPort)
          .setTarget_ipv4(dstIp)
          .setTarget_port(dstPort)
          .convert();
      byte[] allBuffer = new byte[0];
      try {
        Object nettyRequest = ReflectUtils.getClassFieldValue(o.getClass(), "nettyRequest", o);
        if (nettyRequest == null) {
          allBuffer = new byte[0];
        } else {
          StringBuilder sb = new StringBuilder();
          // 跳过 toString 结果的首行
          String[] lines = nettyRequest.toString().split("\n");
          // Starting at index 1 drops the first line, and each kept line gets its newline back, so
          // "A\nB\nC" becomes "B\nC\n".
          for (int i = 1; i < lines.length; i++) {
            String s = lines[i];
            s = s + "\n";
            sb.append(s);
          }
          // getBytes here uses the platform's default charset.
          allBuffer = sb.toString().getBytes();
        }

      } catch (Throwable throwable) {
        allBuffer = new byte[0];
      }
      // Labels the result "netty"; no header list is passed, unlike the Jetty and Resin parsers.
      return new HttpRequestConvert(raw).setComponents("netty").setRequest(allBuffer).setUri(fullPath).convert();
    } catch (Throwable e) {
      return new JSONObject();
    }
  }

}
