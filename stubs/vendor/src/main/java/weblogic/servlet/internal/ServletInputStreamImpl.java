package weblogic.servlet.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Stand-in for WebLogic's request input stream: it reads the request body into one chunk, which
 * WebLogicRequest (plugin 011) reads through the fields "in", "buf" and "hb".
 */
public class ServletInputStreamImpl extends ServletInputStream {
    private final ChunkInput in;

    ServletInputStreamImpl(InputStream body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = body.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in = new ChunkInput(new Chunk(out.toByteArray()));
    }

    @Override
    public int read() {
        return in.pos < in.buf.hb.length ? in.buf.hb[in.pos++] & 0xff : -1;
    }

    @Override
    public boolean isFinished() {
        return in.pos >= in.buf.hb.length;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(ReadListener listener) {
        throw new IllegalStateException("blocking stream");
    }

    /** The chunked input: the chunk read and the position in it. */
    static class ChunkInput {
        private final Chunk buf;
        private int pos;

        ChunkInput(Chunk buf) {
            this.buf = buf;
        }
    }

    /** One chunk of the body. */
    static class Chunk {
        private final byte[] hb;

        Chunk(byte[] hb) {
            this.hb = hb;
        }
    }
}
