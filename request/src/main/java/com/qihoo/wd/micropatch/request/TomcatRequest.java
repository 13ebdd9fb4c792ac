/*
 * Records each Tomcat request and its response as JSON on the worker thread that handles them, by
 * hooking three container methods. Entering CoyoteAdapter.service clears the thread's stored info,
 * entering StandardWrapperValve.invoke passes the connector Request to addRequestOnThread, and
 * leaving StandardContextValve.invoke passes the Response to addResponseOnThread. The request
 * record is parked in the thread-local map under "request" and read back by the response step, so
 * both steps must run on the same thread in that order. Raw bytes are read reflectively from
 * Tomcat's internal buffers, and getMatchPatches tests applicability against the
 * StandardWrapperValve class.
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
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.AJPRequestBuffer;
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

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.json.JSONObject;

public class TomcatRequest extends RequestAbstract {

    private Logger logger = LogFactory.getLogger(TomcatRequest.class);

    @Override
    public boolean init(String config) {
        // The method signature is one string listing both parameter types, comma-separated, and
        // the action fires on entry, before the servlet runs.
        EZHookActionBuilder builder = new EZHookActionBuilder(this.hookActionManager);
        builder.match("org.apache.catalina.core.StandardWrapperValve",
                "invoke",
                new String[]{
                        "org.apache.catalina.connector.Request,org.apache.catalina.connector.Response"
                }
        )
                .stages(new HookStage[]{HookStage.ENTER})
                .action(new EZHookAction() {
                    public void doHook() {
                        IPatchAssist assist = getAssist();
                        // Parameter 0 of StandardWrapperValve.invoke is the connector Request.
                        addRequestOnThread(assist.getParam(0));
                    }
                })
                .apply();

        // CoyoteAdapter.service is entered before either valve for each request, so clearing here
        // drops whatever an earlier request left on a pooled worker thread; without it a response
        // step could pair with a stale request record.
        new EZHookActionBuilder(this.hookActionManager).match("org.apache.catalina.connector.CoyoteAdapter",
                "service",
                new String[]{
                        "org.apache.coyote.Request,org.apache.coyote.Response"
                }
        )
                .stages(new HookStage[]{HookStage.ENTER})
                .action(new EZHookAction() {
                    public void doHook() {
                        ThreadLocalUtil.clearThreadInfo();
                    }
                })
                .apply();

        new EZHookActionBuilder(this.hookActionManager).match("org.apache.catalina.core.StandardContextValve",
                "invoke",
                new String[]{
                        "org.apache.catalina.connector.Request,org.apache.catalina.connector.Response"
                }
        )
                .stages(new HookStage[]{HookStage.EXIT})
                .action(new EZHookAction() {
                    public void doHook() {
                        IPatchAssist assist = getAssist();
                        // Parameter 1 is the Response, and on exit the servlet has already run, so
                        // status, headers and the buffered body are in place to read.
                        addResponseOnThread(assist.getParam(1));
                    }
                })
                .apply();
        // The hooks are registered before the base class initialises with the config.
        return super.init(config);
    }

    /**
     * Builds the request record from addresses, headers and raw bytes, then stores it for this
     * thread. If the argument is not a Request the method returns without storing anything, so the
     * response step later finds no record and does nothing.
     */
    public void addRequestOnThread(Object requestObject) {
        Request request;
        try {
            request = (Request) requestObject;
        } catch (Throwable e) {
            return;
        }
        String source_ipv4 = request.getRemoteAddr();
        String target_ipv4 = request.getLocalAddr();
        int source_port = request.getRemotePort();
        // The target port is the connector's listening port, not a value taken from the request
        // itself.
        int target_port = request.getConnector().getLocalPort();
        // One instance serves all threads, so the record is built in a local and handed over
        // through the thread's map, where addResponseOnThread finds it again.
        JSONObject requestObj;
        try {
            requestObj = new RequestBasicConvert().setSource_ipv4(source_ipv4)
                    .setSource_port(source_port)
                    .setTarget_ipv4(target_ipv4)
                    .setTarget_port(target_port).convert();

            byte[] rawRequest;

            Enumeration<String> header_keys = request.getHeaderNames();
            ArrayList<String> headers = new ArrayList<String>();

            String headerStr;

            if (header_keys != null) {
                while (header_keys.hasMoreElements()) {
                    String header_key = header_keys.nextElement();
                    // getHeader returns only the first value of a repeated header, so two "Accept"
                    // lines become one entry such as "Accept: text/html".
                    String header_value = request.getHeader(header_key);
                    headerStr = header_key + ": " + header_value;
                    headers.add(headerStr);
                }
            }
            // The protocol is chosen by a substring of the handler class name; if it contains
            // neither "ajp" nor "http11", the record keeps only the address fields.
            if (request.getConnector().getProtocolHandlerClassName().contains("ajp")) {
                ByteArrayOutputStream buffer;
                AJPRequestBuffer ajpBuffer = (AJPRequestBuffer) RequestBufferDispatcher.dispatch(Protocol.AJP.name());
                // These include attributes are null unless the request reached here through an
                // include dispatch; they are passed through to the AJP buffer as they are.
                String path_info = (String) request.getAttribute("javax.servlet.include.path_info");
                String request_uri = (String) request.getAttribute("javax.servlet.include.request_uri");
                String servlet_path = (String) request.getAttribute("javax.servlet.include.servlet_path");
                // AJP carries no HTTP request text, so an HTTP-style request is rebuilt from
                // query, method, URI and headers.
                buffer = ajpBuffer.setQuery(request.getQueryString()).setMethod(request.getMethod()).setRaw_uri(request.getRequestURI()).setHeaders(headers).setPathInfo(path_info).setRequestUri(request_uri).setServletPath(servlet_path).build();

                requestObj = new HttpRequestConvert(requestObj)
                        .setComponents("tomcat")
                        .setRequest(buffer.toByteArray())
                        .setUri(request.getRequestURI())
                        .setQuery(request.getQueryString())
                        .setHeaders(headers).convert();

            } else if (request.getConnector().getProtocolHandlerClassName().contains("http11")) {
                try {
                    Object inputbuffer = request.getCoyoteRequest().getInputBuffer();

                    Class inputBufferClass = inputbuffer.getClass();
                    // The coyote input buffer's "byteBuffer" field holds the bytes read from the
                    // socket.
                    Object byteBuffer = ReflectUtils.getClassFieldValue(inputBufferClass, "byteBuffer", request.getCoyoteRequest().getInputBuffer());
                    // the backing array field lives in the buffer's superclass
                    rawRequest = (byte[]) ReflectUtils.getClassFieldValue(byteBuffer.getClass().getSuperclass(), "hb", byteBuffer);
                } catch (Throwable e) {
                    // Any failure in the reflective reads leaves an empty array, so the record is
                    // still built with the parsed fields.
                    rawRequest = new byte[0];
                }

                requestObj = new HttpRequestConvert(requestObj)
                        .setComponents("tomcat")
                        .setRequest(rawRequest)
                        .setUri(request.getRequestURI())
                        .setQuery(request.getQueryString())
                        .setHeaders(headers)
                        .setMethod(request.getMethod()).convert();


            }

        } catch (Throwable e) {
            // If any step throws, a placeholder built from empty converters is stored instead, so
            // the thread still holds a "request" entry.
            requestObj = new HttpResponseConvert(
                            new HttpRequestConvert(
                            new RequestBasicConvert().convert()
                    ).convert()
            ).convert();
        }
        ThreadLocalUtil.addValueToThreadLocal("request", requestObj);
    }

    /**
     * Pairs the response with this thread's request record: collects headers and status, reads the
     * body reflectively, rebuilds the raw response and converts it against the request record.
     */
    public void addResponseOnThread(Object responseObject) {
        Response response;
        Object outputbuffer;
        byte[] body;
        HttpResponseBuffer httpResponseBuffer;
        ByteArrayOutputStream buffer;
        byte[] rawResponse;

        try {
            response = (Response) responseObject;
        } catch (Throwable e) {
            return;
        }
        Collection<String> header_keys = response.getHeaderNames();
        ArrayList<String> res_headers = new ArrayList<String>();
        // As on the request side, each header name contributes one "name: value" entry holding its
        // first value only.
        for (String header_key : header_keys) {
            String header_value = response.getHeader(header_key);
            String headerStr = header_key + ": " + header_value;
            res_headers.add(headerStr);
        }
        int status_code = response.getStatus();
        // This thread's request record, unless a report has already taken it.
        JSONObject requestObj = (JSONObject) ThreadLocalUtil.getValueFromThreadLocalMap("request", false);
        // No record means the request step did not store one on this thread, so there is nothing
        // to attach the response to.
        if (requestObj == null) {
            return;
        }
        try {
            // The chain runs from the output stream's "ob" field to its "bb" ByteBuffer, then to
            // "hb" in the superclass, which again yields the whole backing array.
            outputbuffer = ReflectUtils.getClassFieldValue(response.getOutputStream().getClass(), "ob", response.getOutputStream());
            outputbuffer = ReflectUtils.getClassFieldValue(outputbuffer.getClass(), "bb", outputbuffer);
            // the backing array field lives in the buffer's superclass
            body = (byte[]) ReflectUtils.getClassFieldValue(outputbuffer.getClass().getSuperclass(), "hb", outputbuffer);
        } catch (Throwable e) {
            // A failed read leaves an empty body instead of aborting, so the status and headers
            // are still converted.
            body = new byte[0];
        }

        try {
            httpResponseBuffer = (HttpResponseBuffer) ResponseBufferDispatcher.dispatch(Protocol.HTTP.name());
            // The raw response bytes are rebuilt from status, body and headers, not copied from
            // the socket.
            buffer = httpResponseBuffer.setStatusCode(status_code).setBody(body).setHeaders(res_headers).build();
            rawResponse = buffer.toByteArray();
            new HttpResponseConvert(requestObj).setStatus_code(status_code).setResponse(rawResponse).setHeaders(res_headers).setBody(body).convert();

        } catch (Throwable e) {
            // A failure here is logged at fatal level and followed by a conversion of empty
            // placeholder records.
            logger.fatal(e);
            new HttpResponseConvert(new HttpRequestConvert(new RequestBasicConvert().convert()).convert()).convert();
        }
    }

    /**
     * These two arrays are passed together to getMatchPatchesHelper; the checked class is the one
     * hooked first in init.
     */
    private static final String[] checkClassList = {"org/apache/catalina/core/StandardWrapperValve.class"};
    private static final String[] sha256BlackList = new String[]{"all"};

    /**
     * Delegates entirely to the base helper, passing the class list and blacklist defined above.
     */
    public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> targetClassesSHA256) {
        return getMatchPatchesHelper(targetClassesSHA256, checkClassList, sha256BlackList);
    }

    /**
     * The plugin id comes from the PluginSig entry for this plugin.
     */
    public String getPluginId() {
        return PluginSig.TomcatRequest.getPluginId();
    }
}
