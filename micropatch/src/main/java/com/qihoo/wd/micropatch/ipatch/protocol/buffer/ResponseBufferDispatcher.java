/*
 * Returns a new HttpResponseBuffer for every protocol name, including unknown ones. A null name
 * throws NullPointerException at equals.
 */
package com.qihoo.wd.micropatch.ipatch.protocol.buffer;

import com.qihoo.wd.micropatch.ipatch.protocol.Protocol;

/**
 * 响应缓存分发
 */
public class ResponseBufferDispatcher {
    public static String HTTP_RESPONSE = Protocol.HTTP.name();

    public static ProtocolBuffer dispatch(String protocol) {
        if (protocol.equals(HTTP_RESPONSE)) {
            return new HttpResponseBuffer();
        }
        return new HttpResponseBuffer();
    }
}
