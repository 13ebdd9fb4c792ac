package com.qihoo.wd.micropatch.ipatch.protocol.buffer;

import java.io.ByteArrayOutputStream;

public interface ProtocolBuffer {


    /**
     * Implementations return their internal stream, or an empty one on failure.
     */
    public ByteArrayOutputStream build();
}
