/*
 * Hooks three WebLogic servlet-container methods and turns each HTTP exchange into a JSON record
 * kept on the handling thread. At entry to execute the thread's stored data is cleared. At entry
 * to securedExecute the request's addresses, ports, method, URI, query, headers and body are
 * converted and stored under the key "request". At exit from doSecuredExecute that record is
 * fetched again and the response's status, headers and body are converted against it. Both bodies
 * are read by reflection from the server's private buffer fields, falling back to empty arrays
 * when that fails.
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
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WebLogicRequest extends RequestAbstract {


    private Logger logger = LogFactory.getLogger(
            WebLogicRequest.class);

    @Override
    public boolean init(String config) {
        // Captures the request at entry to securedExecute, before the application has handled it;
        // parameter 0 is the HttpServletRequest.
        new EZHookActionBuilder(hookActionManager)
                .match("weblogic.servlet.internal.WebAppServletContext", "securedExecute", new String[]{"javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse,boolean"})
                .stages(HookStage.ENTER)
                .action(new EZHookAction() {

                    @Override
                    public void doHook() {
                        IPatchAssist param = this.getAssist();
                        addRequestOnThread(param.getParam(0));
                    }
                })
                .apply();

        // Registered for EXIT so that the response status, headers and written bytes are complete
        // when they are read.
        new EZHookActionBuilder(hookActionManager)
                .match("weblogic.servlet.internal.WebAppServletContext", "doSecuredExecute", new String[]{"weblogic.servlet.internal.ServletInvocationContext,javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse,boolean,boolean,boolean"})
                .stages(HookStage.EXIT)
                .action(new EZHookAction() {

                    @Override
                    public void doHook() {
                        IPatchAssist param = this.getAssist();
                        // (context, request, response, ...): index 2 is the HttpServletResponse.
                        addResponseOnThread(param.getParam(2));

                    }
                })
                .apply();

        new EZHookActionBuilder(hookActionManager)
                .match("weblogic.servlet.internal.WebAppServletContext", "execute", new String[]{"weblogic.servlet.internal.ServletRequestImpl,weblogic.servlet.internal.ServletResponseImpl"})
                .stages(HookStage.ENTER)
                .action(new EZHookAction() {
                    @Override
                    public void doHook() {
                        // Wipes the thread's stored values at the start of execute, so a record
                        // left by earlier work on this thread is not matched with this request's
                        // response.
                        ThreadLocalUtil.clearThreadInfo();
                    }
                })
                .apply();

        // Runs only after all three hooks have been applied to hookActionManager, and init returns
        // the base class's result.
        return super.init(config);
    }


    /**
     * Builds the JSON record for one request and stores it on the current thread; an argument that
     * is not an HttpServletRequest fails the cast and the method returns without storing anything.
     */
    @SuppressWarnings("unchecked")
    public void addRequestOnThread(Object request) {
        HttpServletRequest httpServletRequest = null;
        try{
            httpServletRequest = (HttpServletRequest) request;
        }catch (Throwable e){
            return;
        }


        String remoteAddrIpv4 = httpServletRequest.getRemoteAddr();
        String localAddrIpv4 = httpServletRequest.getLocalAddr();
        int remotePort = httpServletRequest.getRemotePort();
        int localPort = httpServletRequest.getLocalPort();
        // One instance serves all threads, so the record is built in a local and handed over
        // through the thread's map, where addResponseOnThread finds it again.
        JSONObject requestObj;
        try {

            // The remote peer becomes the source and this server's local side the target, so a
            // client on port 51000 calling port 7001 gives source_port 51000 and target_port 7001.
            requestObj = new RequestBasicConvert()
                    .setSource_ipv4(remoteAddrIpv4)
                    .setSource_port(remotePort)
                    .setTarget_ipv4(localAddrIpv4)
                    .setTarget_port(localPort)
                    .convert();

            Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
            ArrayList<String> headers = new ArrayList<>();
            if (headerNames!=null){
                while (headerNames.hasMoreElements()){
                    String headerName = headerNames.nextElement();
                    String headerValue = httpServletRequest.getHeader(headerName);
                    // Each header becomes one "Name: value" line; getHeader returns only the first
                    // value of a repeated header, so later values are not kept.
                    headers.add(headerName+": "+headerValue);
                }
            }

            // read the raw request body from WebLogic's internal stream buffers
            byte[] body;
            try {
                // Walks WebLogic's private fields: the request's "inputStream" (read as a field, as
                // getInputStream would bar the application's getReader), the stream's "in", then
                // its "buf", then the byte array "hb". A renamed field or changed class in another
                // server build throws here, and the body then falls back to empty.
                Object servletInputStream = ReflectUtils.getClassFieldValue(httpServletRequest.getClass(), "inputStream", httpServletRequest);
                Object in = ReflectUtils.getClassFieldValue(servletInputStream.getClass(), "in", servletInputStream);
                Object buf = ReflectUtils.getClassFieldValue(in.getClass(), "buf", in);
                body = (byte[]) ReflectUtils.getClassFieldValue(buf.getClass(), "hb", buf);
            } catch (Throwable e) {
                body = new byte[0];
            }

            // The builder is chosen by the protocol name "HTTP" and cast to HttpRequestBuffer; a
            // failure here lands in the outer catch.
            HttpRequestBuffer httpRequestBuffer = (HttpRequestBuffer) RequestBufferDispatcher.dispatch(Protocol.HTTP.name());
            ByteArrayOutputStream buffer = httpRequestBuffer
                    .setQuery(httpServletRequest.getQueryString())
                    .setMethod(httpServletRequest.getMethod())
                    .setRaw_uri(httpServletRequest.getRequestURI())
                    .setHeaders(headers)
                    .setBody(body)
                    .build();
            // Wraps the basic address record, adding the serialized raw request built above plus
            // separate URI, query, header and body fields.
            requestObj = new HttpRequestConvert(requestObj)
                    .setComponents("weblogic")
                    .setRequest(buffer.toByteArray())
                    .setUri(httpServletRequest.getRequestURI())
                    .setQuery(httpServletRequest.getQueryString())
                    .setHeaders(headers)
                    .setBody(body)
                    .convert();
        } catch (Throwable e) {
            logger.fatal(e);
            // Any failure after the cast logs the error and stores a record built from empty basic
            // data instead, so the thread still gets a "request" entry.
            requestObj = new HttpRequestConvert(new RequestBasicConvert().convert()).convert();
        }
        ThreadLocalUtil.addValueToThreadLocal("request", requestObj);
    }

    /**
     * Adds the response's status, headers and body to the record that addRequestOnThread stored on
     * this thread; returns early when the argument is not an HttpServletResponse or no record is
     * found.
     */
    public void addResponseOnThread(Object response) {
        HttpServletResponse httpServletResponse = null;
        try{
            httpServletResponse = (HttpServletResponse) response;
        }catch (Throwable e){
            return;
        }
        Collection<String> headerNames = httpServletResponse.getHeaderNames();
        ArrayList<String> headers = new ArrayList<>();
        // Uses the same "Name: value" form as the request headers, again keeping only the first
        // value of each name.
        for (String header:headerNames){
            headers.add(header+": "+httpServletResponse.getHeader(header));
        }
        int status_code = httpServletResponse.getStatus();
        // This thread's request record, unless a report has already taken it.
        JSONObject requestObj = (JSONObject) ThreadLocalUtil.getValueFromThreadLocalMap("request", false);
        if (requestObj == null) {
            return;
        }
        // read the last written response bytes from WebLogic's internal output buffer
        byte[] body;
        try {
            // If the application has already obtained a writer, getOutputStream throws
            // IllegalStateException and the body falls back to empty.
            Object out = ReflectUtils.getClassFieldValue(httpServletResponse.getOutputStream().getClass(), "out", httpServletResponse.getOutputStream());
            Object lastByteBuffer = ReflectUtils.getClassFieldValue(out.getClass(), "lastByteBuffer", out);
            // The "hb" array is looked up on the superclass of lastByteBuffer, not on its own
            // class; only its bytes up to the buffer's position are written ones.
            body = (byte[]) ReflectUtils.getClassFieldValue(lastByteBuffer.getClass().getSuperclass(), "hb", lastByteBuffer) ;
            // Trims the backing array to the bytes written so far: with a position of 5, only the
            // first 5 bytes are kept, whatever the array's length.
            body = Arrays.copyOf(body, ((Buffer) lastByteBuffer).position());
        } catch (Throwable e) {
            body = new byte[0];
        }




        try {
            HttpResponseBuffer httpResponseBuffer = (HttpResponseBuffer) ResponseBufferDispatcher.dispatch(Protocol.HTTP.name());
            ByteArrayOutputStream buffer = httpResponseBuffer
                    .setStatusCode(status_code)
                    .setHeaders(headers)
                    .setBody(body)
                    .build();
            // Converts against requestObj, the record taken from this thread, adding the
            // serialized response and its separate fields.
            new HttpResponseConvert(requestObj)
                    .setStatus_code(status_code)
                    .setResponse(buffer.toByteArray())
                    .setHeaders(headers)
                    .setBody(body)
                    .convert();
        } catch (Throwable e) {
            logger.fatal(e);
            // On failure the error is logged and a conversion runs over fresh empty request data
            // rather than the thread's record.
            new HttpResponseConvert(new HttpRequestConvert(new RequestBasicConvert().convert()).convert()).convert();
        }
    }


    /**
     * Passed with sha256BlackList to getMatchPatchesHelper along with the hashed classes given to
     * getMatchPatches.
     */
    private static final String[] checkClassList = {
            "weblogic.servlet.internal.WebAppServletContext.class",
    };

    private static  final String[] sha256BlackList = {
            "all",
    };


    @Override
    public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> sha256Classes) {
        return getMatchPatchesHelper(sha256Classes, checkClassList, sha256BlackList);
    }



    @Override
    public String getPluginId() {
        // The id comes from the WebLogicRequest entry of PluginSig.
        return PluginSig.WebLogicRequest.getPluginId();
    }
}
