/*
 * Builds the request record for Undertow from an HttpServerExchange, using the typed Undertow API
 * for addresses, headers, query and method, and reflection only where internals are needed. The
 * body is copied through UndertowFakeReader rather than read from the exchange's stream, and then
 * the servlet request's readStarted flag is cleared. Only after that are the raw request bytes put
 * together by the HttpRequestBuffer that RequestBufferDispatcher returns for HTTP. Its output
 * becomes the request field, and the body is also set on its own. Failures while collecting
 * headers or the body, or while clearing the flag, are swallowed and leave empty values.
 */
package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.protocol.Protocol;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.HttpRequestBuffer;
import com.qihoo.wd.micropatch.ipatch.protocol.buffer.RequestBufferDispatcher;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpRequestConvert;
import com.qihoo.wd.micropatch.ipatch.protocol.json.RequestBasicConvert;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderValues;
import io.undertow.util.HttpString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class UndertowMiddleware implements Middleware {

    @Override
    public JSONObject parseRequest(Object object) {
        // 获取请求报文
        HttpServerExchange exchange;
        try {
            // If the cast fails, the object is not an exchange and an empty JSONObject is returned
            // at once.
            exchange = (HttpServerExchange) object;
        } catch (Throwable throwable) {
            return new JSONObject();
        }
        // 获取源/目的ip、端口
        String source_ipv4 = exchange.getSourceAddress().getAddress().getHostAddress();
        String target_ipv4 = exchange.getDestinationAddress().getAddress().getHostAddress();
        int source_port = exchange.getSourceAddress().getPort();
        int target_port = exchange.getDestinationAddress().getPort();
        RequestBasicConvert requestBasicConvert = new RequestBasicConvert()
                .setSource_ipv4(source_ipv4).setSource_port(source_port)
                .setTarget_ipv4(target_ipv4).setTarget_port(target_port);
        JSONObject requestBaseJson = requestBasicConvert.convert();
        try {
            ArrayList<String> headers = new ArrayList<>();
            try {
                // All values of a header are joined with commas into one line, e.g. Accept with
                // "a" and "b" gives "Accept: a,b"; a comma is written only while the iterator has
                // more values.
                for (HttpString headerName : exchange.getRequestHeaders().getHeaderNames()) {
                    String name = headerName.toString();
                    HeaderValues values = exchange.getRequestHeaders().get(name);
                    StringBuilder valueList = new StringBuilder();
                    for (Iterator<String> iterator = values.iterator(); iterator.hasNext(); ) {
                        String value = iterator.next();
                        valueList.append(value);
                        if (iterator.hasNext()) {
                            valueList.append(",");
                        }
                    }
                    headers.add(name + ": " + valueList);
                }
            } catch (Throwable ignored) {
            }
            // 获取请求体
            byte[] bodyBytes = new byte[0];
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = exchange.getInputStream();

                // Chunk size of 8 KiB for each read call.
                byte[] buffer = new byte[8 * 1024];
                int bytesRead;

                // The fake reader marks itself finished after its first copy, so this loop
                // collects at most one chunk of up to 8192 bytes before read returns -1.
                UndertowFakeReader fakeReader = new UndertowFakeReader(exchange, inputStream);
                while ((bytesRead = fakeReader.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }
                bodyBytes = byteArrayOutputStream.toByteArray();
            } catch (Throwable ignored) {
            }
            // 重置readStarted标志，使输入流仍可被读取
            try {
                // The path runs from blockingHttpExchange to the exchange it holds, then to that
                // exchange's attachments map, which is declared on its superclass. Each attachment
                // whose simple class name is ServletRequestContext has readStarted set to false on
                // its servletRequest.
                Object blockingHttpExchange = ReflectUtils.getClassFieldValue(exchange.getClass(), "blockingHttpExchange", exchange);
                Object heldExchange = ReflectUtils.getClassFieldValue(blockingHttpExchange.getClass(), "exchange", blockingHttpExchange);
                IdentityHashMap attachments = (IdentityHashMap) ReflectUtils.getClassFieldValue(heldExchange.getClass().getSuperclass(), "attachments", heldExchange);
                for (Object attachment : attachments.values()) {
                    if (attachment.getClass().getSimpleName().equals("ServletRequestContext")) {
                        Object servletRequest = ReflectUtils.getClassFieldValue(attachment.getClass(), "servletRequest", attachment);
                        ReflectUtils.setClassFieldValue(servletRequest.getClass(), "readStarted", servletRequest, false);
                    }
                }
            } catch (Throwable ignored) {
            }
            // 构建行请求缓冲区
            HttpRequestBuffer httpRequestBuffer = (HttpRequestBuffer) RequestBufferDispatcher.dispatch(Protocol.HTTP.name());
            // A null query, method text or URI is replaced by an empty string before building, and
            // the body is whatever the fake reader collected, which may be empty.
            httpRequestBuffer.setQuery((exchange.getQueryString() != null) ? exchange.getQueryString() : "")
                    .setMethod((exchange.getRequestMethod().toString() != null) ? exchange.getRequestMethod().toString() : "")
                    .setRaw_uri((exchange.getRequestURI() != null) ? exchange.getRequestURI() : "")
                    .setHeaders(headers)
                    .setBody(bodyBytes);
            ByteArrayOutputStream build = httpRequestBuffer.build();
            // Here the query and URI are passed on as the exchange returns them, without the
            // empty-string substitution used for the buffer.
            return new HttpRequestConvert(requestBaseJson)
                    .setComponents("undertow").setRequest(build.toByteArray()).setUri(exchange.getRequestURI()).setQuery(exchange.getQueryString())
                    .setHeaders(headers).setBody(bodyBytes).convert();
        } catch (Throwable throwable) {
            return new JSONObject();
        }
    }
}
