/*
 * Each conversion or buffer object is filled through chained setters, then turned into its result
 * by a single convert or build call. Some setters return a base type, so a cast is needed before
 * calling a subclass setter. The thread-local test stores a value under a key, then reads it back
 * through the middleware dispatcher.
 */
package com.qihoo.wd.micropatch.ipatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.qihoo.wd.micropatch.ipatch.middleware.MiddleDispatcher;
import com.qihoo.wd.micropatch.ipatch.protocol.Protocol;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.AJPRequestBuffer;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.HttpRequestBuffer;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.HttpResponseBuffer;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.RequestBufferDispatcher;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.ResponseBufferDispatcher;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpResponseConvert;
import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules by which a captured request becomes the JSON of a report: the thread-local hand-over,
 * the request and response conversions, and the HTTP and AJP buffers.
 */
public class RequestJsonTest {

    @Test
    public void theRequestPluginsJsonIsHandedOnOnceAndOtherKeysGiveNothing() {
        JSONObject captured = new JSONObject().put("conn", "c");
        // getRequestMiddleware then yields the key name "request", which parseRequest uses to pick
        // the stored JSON.
        ThreadLocalUtil.addValueToThreadLocal("request", captured);
        assertEquals("request", ThreadLocalUtil.getRequestMiddleware());
        assertSame(captured, MiddleDispatcher.parseRequest(ThreadLocalUtil.getRequestMiddleware()));
        assertNull("the thread's info is dropped once read", ThreadLocalUtil.getRequestMiddleware());

        ThreadLocalUtil.addValueToThreadLocal("requestOther", captured);
        // Only the "request" key is dispatched. A value stored under any other key gives null.
        assertNull(MiddleDispatcher.parseRequest("requestOther"));
        // Clears what this thread still holds, so the stored value cannot leak into a later test
        // on the same thread.
        ThreadLocalUtil.clearThreadInfo();
    }

    @Test
    public void requestConversionDecodesTheUrlMasksSecretsAndCutsTheRawBufferAtItsPadding() {
        // The request text is 29 bytes. copyOf pads it with zero bytes up to 64, and the last byte
        // is set to 'z'. The conversion still stops at the first zero byte, index 29, as
        // request_decode shows below.
        byte[] raw = Arrays.copyOf("GET /a%20b?x=%41 HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8), 64);
        raw[raw.length - 1] = 'z';
        JSONObject json = ((HttpRequestConvert) new HttpRequestConvert(new JSONObject()).setComponents("tomcat").setRequest(raw)
                .setUri("/a%20b").setQuery("x=%41&password=s3cret").setMethod("GET")).convert();
        JSONObject obj = json.getJSONObject("request_obj");
        // raw_url joins the uri and the query with '?' and replaces the password value with xxx.
        // url is the same after percent-decoding, so %20 becomes a space and %41 becomes A.
        assertEquals("/a%20b?x=%41&password=xxx", obj.get("raw_url"));
        assertEquals("/a b?x=A&password=xxx", obj.get("url"));
        assertEquals("GET", obj.get("method"));
        assertEquals("[\"tomcat\"]", obj.getJSONArray("components").toString());
        assertEquals("GET /a%20b?x=%41 HTTP/1.1\r\n\r\n", json.get("request_decode"));
        assertEquals("R0VUIC9hJTIwYj94PSU0MSBIVFRQLzEuMQ0KDQo=", json.get("request"));

        JSONObject secrets = new HttpRequestConvert(new JSONObject()).setQuery("Password=a%26b.c&x=1&TOKEN=t-1").convert();
        // With no uri set, raw_url begins with '?'. Key matching ignores case (Password, TOKEN).
        // The whole value up to the next '&' is masked, %26 and '.' included, while x=1 is kept.
        assertEquals("?Password=xxx&x=1&TOKEN=xxx", secrets.getJSONObject("request_obj").get("raw_url"));

        JSONObject malformed = new HttpRequestConvert(new JSONObject()).setRequest(new byte[]{'a'}).setUri("/%zz").convert();
        // "%zz" cannot be percent-decoded, so url keeps the undecoded text instead of failing.
        assertEquals("/%zz", malformed.getJSONObject("request_obj").get("url"));
        assertEquals("", malformed.get("request"));
        assertEquals("a", malformed.get("request_decode"));
    }

    @Test
    public void responseConversionAddsOnlyWhatItHas() {
        JSONObject empty = new HttpResponseConvert(new JSONObject().put("request", "r")).convert();
        // Nothing was set, so the input JSON comes back with only its own key.
        assertEquals("{\"request\":\"r\"}", empty.toString());

        JSONObject json = ((HttpResponseConvert) new HttpResponseConvert(new JSONObject()).setStatus_code(404)
                .setResponse("HTTP/1.1 404".getBytes(StandardCharsets.UTF_8))
                .setHeaders(new ArrayList<String>(Arrays.asList("Server: s"))).setBody("to\0ken=abc".getBytes(StandardCharsets.UTF_8))).convert();
        assertEquals("SFRUUC8xLjEgNDA0", json.get("response"));
        assertEquals("HTTP/1.1 404", json.get("response_decode"));
        JSONObject obj = json.getJSONObject("response_obj");
        assertEquals(404, obj.get("status_code"));
        assertEquals("[\"Server: s\"]", obj.getJSONArray("headers").toString());
        // The body "to\0ken=abc" loses its zero byte and becomes "token=abc", and that value is
        // then masked to "token=xxx".
        assertEquals("token=xxx", obj.get("body"));
    }

    @Test
    public void buffersWriteTheRequestAndResponseAndGiveNothingWhenAPartIsMissing() {
        ArrayList<String> headers = new ArrayList<String>(Arrays.asList("Host: h"));
        // dispatch picks the buffer by protocol name. The request line is method, raw uri, '?'
        // query and HTTP/1.1, then one header per line, a blank line and the body, each line
        // ending in '\n'.
        HttpRequestBuffer http = (HttpRequestBuffer) RequestBufferDispatcher.dispatch(Protocol.HTTP.name());
        assertEquals("POST /a?x=1 HTTP/1.1\nHost: h\n\nb",
                http.setMethod("POST").setRaw_uri("/a").setQuery("x=1").setHeaders(headers).setBody(new byte[]{'b'}).build().toString());
        // An unknown protocol name also gives an HTTP request buffer.
        HttpRequestBuffer noQuery = (HttpRequestBuffer) RequestBufferDispatcher.dispatch("other");
        // A null query drops the '?'. With no headers or body, the request line and the blank line
        // remain.
        assertEquals("GET /a HTTP/1.1\n\n", noQuery.setMethod("GET").setRaw_uri("/a").setQuery(null).build().toString());

        AJPRequestBuffer ajp = (AJPRequestBuffer) RequestBufferDispatcher.dispatch(Protocol.AJP.name());
        // The AJP form uses AJP/1.3 and writes path_info, request_uri and servlet_path after the
        // blank line as '&'-joined key=value pairs.
        assertEquals("GET /a?x=1 AJP/1.3\nHost: h\n\npath_info=/p&request_uri=/a&servlet_path=/s",
                ajp.setMethod("GET").setRaw_uri("/a").setQuery("x=1").setHeaders(headers).setPathInfo("/p").setRequestUri("/a")
                        .setServletPath("/s").build().toString());
        // A request without a method builds to nothing at all, not a partial line.
        assertEquals("no method", 0, ((AJPRequestBuffer) RequestBufferDispatcher.dispatch(Protocol.AJP.name())).setRaw_uri("/a").build().size());

        HttpResponseBuffer response = (HttpResponseBuffer) ResponseBufferDispatcher.dispatch(Protocol.HTTP.name());
        // The status line carries only the code, with no reason phrase.
        assertEquals("HTTP/1.1 404\nServer: s\n\nx",
                response.setStatusCode(404).setHeaders(new ArrayList<String>(Arrays.asList("Server: s"))).setBody(new byte[]{'x'}).build().toString());
        HttpResponseBuffer noHeaders = (HttpResponseBuffer) ResponseBufferDispatcher.dispatch(Protocol.HTTP.name());
        // The response needs its headers: without them the build is empty even with a status and a
        // body.
        assertEquals("no headers", 0, noHeaders.setStatusCode(200).setBody(new byte[0]).build().size());
    }
}
