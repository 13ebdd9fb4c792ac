/*
 * Captures HTTP traffic from a Jetty server by hooking three Jetty methods and keeping one JSON
 * record per thread. Entering Server.handle(HttpChannel) clears the thread's stored info. Entering
 * HandlerWrapper.handle builds the request record and stores it under the "request" key of the
 * thread-local map. Leaving HandlerCollection.handle reads that record back and adds the response
 * status and headers. The hooks therefore rely on Jetty running all three calls for one request on
 * the same thread, in that order.
 */
package com.qihoo.wd.micropatch.request;

import com.qihoo.wd.micropatch.common.PluginSig;
import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionBuilder;
import com.qihoo.wd.micropatch.ipatch.hook.HookStage;
import com.qihoo.wd.micropatch.ipatch.protocol.Protocol;
import com.qihoo.wd.micropatch.ipatch.protocol.RequestAbstract;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.HttpRequestBuffer;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.HttpResponseBuffer;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.RequestBufferDispatcher;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.ResponseBufferDispatcher;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpResponseConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One instance registers the hooks for every thread; per-request data lives only in
 * ThreadLocalUtil, never in fields.
 */
public class JettyRequest extends RequestAbstract {
	private Logger logger = LogFactory.getLogger(JettyRequest.class);
	
	@Override
	public boolean init(String config) {
		// On entry to HandlerWrapper.handle, the hooked call's parameter at index 1 is passed on.
		// addRequestOnThread then casts it to HttpServletRequest.
		new EZHookActionBuilder(hookActionManager).match("org.eclipse.jetty.server.handler.HandlerWrapper", "handle",
				new String[] { "java.lang.String,org.eclipse.jetty.server.Request,javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse" })
				.stages(new HookStage[] { HookStage.ENTER }).action(new EZHookAction() {
					@Override
					public void doHook() {
						IPatchAssist param = this.getAssist();
						addRequestOnThread(param.getParam(1));
					}
				}).apply();
		
		// Hooked on exit, so the handlers have already run and set the response status and headers
		// before the parameter at index 3 is read.
		new EZHookActionBuilder(hookActionManager).match("org.eclipse.jetty.server.handler.HandlerCollection", "handle",
				new String[] { "java.lang.String,org.eclipse.jetty.server.Request,javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse" })
				.stages(new HookStage[] { HookStage.EXIT }).action(new EZHookAction() {
					@Override
					public void doHook() {
						IPatchAssist param = this.getAssist();
						addResponseOnThread(param.getParam(3));
					}
				}).apply();
		
		// Clearing here, before any handler runs, keeps a pooled Jetty thread from pairing this
		// request with a record left by an earlier one.
		new EZHookActionBuilder(hookActionManager).match("org.eclipse.jetty.server.Server", "handle",
				new String[] { "org.eclipse.jetty.server.HttpChannel" })
				.stages(new HookStage[] { HookStage.ENTER }).action(new EZHookAction() {
					@Override
					public void doHook() {
						ThreadLocalUtil.clearThreadInfo();
					}
				}).apply();
		
		return super.init(config);
	}

	@Override
	public String getPluginId() {
		return PluginSig.JettyRequest.getPluginId();
	}

	/**
	 * Returns without storing anything if the argument is not an HttpServletRequest. Otherwise it
	 * stores a record on every path, falling back to a default record if building one throws.
	 */
	public void addRequestOnThread(Object _request) {
		HttpServletRequest request;
		try {
			request = (HttpServletRequest) _request;
		} catch (Throwable t) {
			return;
		}
		// basic info
		String remoteAddrIpv4 = request.getRemoteAddr();
		String localAddrIpv4 = request.getLocalAddr();
		int remotePort = request.getRemotePort();
		int localPort = request.getLocalPort();
		// One instance serves all threads, so the record is built in a local and handed over
		// through the thread's map, where addResponseOnThread finds it again.
		JSONObject requestObj;
		try {
			requestObj = new RequestBasicConvert().setSource_ipv4(remoteAddrIpv4).setSource_port(remotePort)
					.setTarget_ipv4(localAddrIpv4).setTarget_port(localPort).convert();
			Enumeration<String> headerNames = request.getHeaderNames();
			ArrayList<String> headers = new ArrayList<String>();
			// The Servlet API allows getHeaderNames to return null when the container denies
			// header access; the header list then stays empty.
			if (headerNames != null) {
				while (headerNames.hasMoreElements()) {
					String headerName = headerNames.nextElement();
					String headerValue = request.getHeader(headerName);
					// getHeader returns only the first value, so a header sent twice gives one
					// "Name: value" line.
					headers.add(headerName + ": " + headerValue);
				}
			}

			byte[] rawRequest;
			// read the raw request bytes from Jetty's connection buffer via reflection
			try {
				// Walks Jetty internals from the input stream through its channel state, channel,
				// end point and connection to the connection's request buffer. Each field is read
				// from a fixed superclass level, so a different Jetty class layout makes a lookup
				// fail.
				Object _channelState = ReflectUtils.getClassFieldValue(
						request.getInputStream().getClass().getSuperclass(), "_channelState", request.getInputStream());
				Object _channel = ReflectUtils.getClassFieldValue(_channelState.getClass(), "_channel", _channelState);
				Object _endPoint = ReflectUtils.getClassFieldValue(_channel.getClass().getSuperclass(), "_endPoint",
						_channel);
				Object _connection = ReflectUtils.getClassFieldValue(_endPoint.getClass().getSuperclass().getSuperclass(), "_connection",
						_endPoint);
				Object byteBuffer = ReflectUtils.getClassFieldValue(_connection.getClass(), "_requestBuffer",
						_connection);
				// Takes the "hb" array declared on the buffer's superclass, which is
				// java.nio.ByteBuffer's backing array, not a copy of its remaining bytes.
				rawRequest = (byte[]) ReflectUtils.getClassFieldValue(byteBuffer.getClass().getSuperclass(), "hb", byteBuffer);
			} catch (Throwable ignore) {
				// An empty array here is what selects the rebuild branch below.
				rawRequest = new byte[]{};
			}
			
			// With no raw bytes, the request is rebuilt from the parsed method, URI, query and
			// header lines. The body stays empty because rawRequest has length zero here.
			if (rawRequest.length == 0) {
				HttpRequestBuffer httpRequestBuffer = (HttpRequestBuffer) RequestBufferDispatcher
						.dispatch(Protocol.HTTP.name());
				ByteArrayOutputStream buffer = httpRequestBuffer.setQuery(request.getQueryString())
						.setMethod(request.getMethod()).setRaw_uri(request.getRequestURI()).setHeaders(headers)
						.setBody(rawRequest).build();
				requestObj = new HttpRequestConvert(requestObj).setComponents("jetty")
						.setRequest(buffer.toByteArray()).setUri(request.getRequestURI())
						.setQuery(request.getQueryString()).setHeaders(headers).setBody(rawRequest).convert();
			} else {
				// With raw bytes, headers and body are not set separately; they are carried inside
				// the raw request.
				requestObj = new HttpRequestConvert(requestObj).setComponents("jetty").setRequest(rawRequest)
						.setUri(request.getRequestURI()).setQuery(request.getQueryString()).convert();
			}
		} catch (Throwable e) {
			logger.fatal(e);
			// Built from an empty RequestBasicConvert, so it holds none of this request's
			// addresses, ports or headers.
			requestObj = new HttpRequestConvert(new RequestBasicConvert().convert()).convert();
		}
		ThreadLocalUtil.addValueToThreadLocal("request", requestObj);
	}

	public void addResponseOnThread(Object _response) {
		HttpServletResponse response;
		try {
			response = (HttpServletResponse) _response;
		} catch (Throwable ignore) {
			return;
		}
		// This thread's request record, unless a report has already taken it.
		JSONObject requestObj = (JSONObject) ThreadLocalUtil.getValueFromThreadLocalMap("request", false);
		if (requestObj == null) {
			return;
		}
		try {
			Collection<String> headerNames = response.getHeaderNames();
			ArrayList<String> headers = new ArrayList<String>();
			// Servlet 3.0 getHeaderNames returns a Collection here, and each name's line uses
			// getHeader, so it carries only the first value.
			for (String header : headerNames) {
				headers.add(header + ": " + response.getHeader(header));
			}
			int status_code = response.getStatus();
			HttpResponseBuffer httpResponseBuffer = (HttpResponseBuffer) ResponseBufferDispatcher
					.dispatch(Protocol.HTTP.name());
			// The rebuilt response bytes contain the status line and headers only; no body is set.
			ByteArrayOutputStream buffer = httpResponseBuffer.setStatusCode(status_code).setHeaders(headers).build();
			// The response is attached to requestObj, the record addRequestOnThread built on this thread.
			new HttpResponseConvert(requestObj).setStatus_code(status_code).setResponse(buffer.toByteArray())
					.setHeaders(headers).convert();
		} catch (Throwable e) {
			logger.fatal(e);
			// On failure the response is converted against a fresh default record, not against
			// requestObj.
			new HttpResponseConvert(new HttpRequestConvert(new RequestBasicConvert().convert()).convert()).convert();
		}
	}

	/**
	 * Resource path of the class that getMatchPatchesHelper looks for among the loaded classes.
	 */
	private static final String[] checkClassList = {
			"org/eclipse/jetty/server/Server.class"
	};
	/**
	 * Passed to the helper as its SHA-256 list, holding the single entry "all".
	 */
	private static final String[] sha256BlackList = { "all" };

	/**
	 * Delegates to getMatchPatchesHelper with this plugin's class and SHA-256 lists, returning
	 * whatever map it builds.
	 */
	public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> sha256Classes) {
		return getMatchPatchesHelper(sha256Classes, checkClassList, sha256BlackList);
	}

}
