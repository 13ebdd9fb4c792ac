/*
 * Routes the request key stored for the current thread to the parser for its server type and
 * returns that parser's request JSON; IPatchMsgBuilder.send calls it only when a key is present.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;

import org.json.JSONObject;

public class MiddleDispatcher {

  /**
   * The branches are tested in order with contains, so a key that names two servers goes to the
   * first match; for example, a key containing both "tomcat" and "netty" goes to the Tomcat
   * parser. Only "request" needs an exact match.
   */
  public static JSONObject parseRequest(String threadRequestKey) {
    // 根据事先设定的threadRequestKey的key对
    // 对中间件类型进行分析，并获取到对应的参数
    if (threadRequestKey.contains("tomcat")) {
      // The stored object is handed to a new Tomcat parser, and each other branch repeats this
      // lookup with its own parser.
      Object o = ThreadLocalUtil.getValueFromThreadLocalMap(threadRequestKey, true);
      TomcatMiddleware tomcatMiddleware = new TomcatMiddleware();
      return tomcatMiddleware.parseRequest(o);
    } else if (threadRequestKey.contains("jetty")) {
      Object o = ThreadLocalUtil.getValueFromThreadLocalMap(threadRequestKey, true);
      JettyMiddleware jettyMiddleware = new JettyMiddleware();
      return jettyMiddleware.parseRequest(o);

    } else if (threadRequestKey.contains("weblogic")) {
      Object o = ThreadLocalUtil.getValueFromThreadLocalMap(threadRequestKey, true);
      WeblogicMiddleware weblogicMiddleware = new WeblogicMiddleware();
      return weblogicMiddleware.parseRequest(o);

    } else if (threadRequestKey.contains("undertow")) {
      Object o = ThreadLocalUtil.getValueFromThreadLocalMap(threadRequestKey, true);
      UndertowMiddleware undertowMiddleware = new UndertowMiddleware();
      return undertowMiddleware.parseRequest(o);

    } else if (threadRequestKey.contains("websphere")) {
      Object o = ThreadLocalUtil.getValueFromThreadLocalMap(threadRequestKey, true);
      WebsphereMiddleware websphereMiddleware = new WebsphereMiddleware();
      return websphereMiddleware.parseRequest(o);

    } else if (threadRequestKey.contains("resin")) {
      Object o = ThreadLocalUtil.getValueFromThreadLocalMap(threadRequestKey, true);
      ResinMiddleware resinMiddleware = new ResinMiddleware();
      return resinMiddleware.parseRequest(o);

    } else if (threadRequestKey.contains("netty")) {
      Object o = ThreadLocalUtil.getValueFromThreadLocalMap(threadRequestKey, true);
      NettyMiddleware nettyMiddleware = new NettyMiddleware();
      return nettyMiddleware.parseRequest(o);

    } else if (threadRequestKey.equals("request")) {
      // The request plugins (TomcatRequest, JettyRequest, WebLogicRequest) store the request already
      // converted to JSON under "request", so it is handed on as it is.
      return (JSONObject) ThreadLocalUtil.getValueFromThreadLocalMap(threadRequestKey, true);
    }

    // A key that matches no branch gives null, and send then passes that null to
    // HttpResponseConvert as the request JSON.
    return null;
  }
}
