/*
 * Common contract for turning a server's request object into request JSON.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import org.json.JSONObject;

public interface Middleware {

  JSONObject parseRequest(Object o);
}
