/*
 * Maps a protocol name to a new request buffer: the name of Protocol.AJP gives an
 * AJPRequestBuffer, and any other name gives an HttpRequestBuffer. A null name throws
 * NullPointerException.
 */
package com.qihoo.wd.micropatch.ipatch.protocol.buffer;

import com.qihoo.wd.micropatch.ipatch.protocol.Protocol;

/**
 * 请求缓存分发
 */
public class RequestBufferDispatcher {
    public static String AJP_REQUEST = Protocol.AJP.name();
    public static String HTTP_REQUEST = Protocol.HTTP.name();

    public static ProtocolBuffer dispatch(String protocol) {
        if (protocol.equals(AJP_REQUEST)) {
            return new AJPRequestBuffer();
        } else if (protocol.equals(HTTP_REQUEST)) {
            return new HttpRequestBuffer();
        }
        return new HttpRequestBuffer();
    }
}
