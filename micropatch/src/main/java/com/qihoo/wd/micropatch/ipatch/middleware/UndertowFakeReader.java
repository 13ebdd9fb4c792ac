package com.qihoo.wd.micropatch.ipatch.middleware;

import com.qihoo.wd.micropatch.common.ReflectUtils;

import io.undertow.channels.DetachableStreamSourceChannel;
import io.undertow.connector.PooledByteBuffer;
import io.undertow.servlet.UndertowServletMessages;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import javax.servlet.ReadListener;

import org.xnio.Bits;
import org.xnio.Buffers;
import org.xnio.channels.StreamSourceChannel;
import org.xnio.channels.SuspendableReadChannel;
import org.xnio.conduits.StreamSourceConduit;

/**
 * Reads an Undertow request body by mirroring ServletInputStreamImpl's read path. It copies the
 * connection's buffered extra bytes and then restores their position, so the application can still
 * read the same body.
 */
public class UndertowFakeReader {
    private final Object request;
    private final Object channel;
    private final Object bufferPool;
    private final Object servletInputStream;
    private volatile ReadListener listener;
    /**
     * state and http_state are this reader's own: the constructor copies them from its stream and
     * exchange, and the channel classes below read this reader's http_state.
     */
    private volatile int state;
    private volatile int http_state;
    private volatile PooledByteBuffer pooled;
    private static Object stateUpdater;
    private static Method compareAndSet;

    public UndertowFakeReader(Object http_exchange, Object servletInputStream) {
        this.servletInputStream = servletInputStream;
        this.listener = (ReadListener) ReflectUtils.getClassFieldValue(servletInputStream.getClass(), "listener", servletInputStream);
        this.request = ReflectUtils.getClassFieldValue(servletInputStream.getClass(), "request", servletInputStream);
        this.channel = ReflectUtils.getClassFieldValue(servletInputStream.getClass(), "channel", servletInputStream);
        this.bufferPool = ReflectUtils.getClassFieldValue(servletInputStream.getClass(), "bufferPool", servletInputStream);
        this.pooled = (PooledByteBuffer) ReflectUtils.getClassFieldValue(servletInputStream.getClass(), "pooled", servletInputStream);
        // Local snapshot of the stream's flags. read() tests FLAG_CLOSED and FLAG_FINISHED against
        // this copy, not against the live field.
        state = (int) ReflectUtils.getClassFieldValue(servletInputStream.getClass(), "state", servletInputStream);
        http_state = (int) ReflectUtils.getClassFieldValue(http_exchange.getClass(), "state", http_exchange);
        Method newUpdaterMethod = ReflectUtils.getClassMethod(AtomicIntegerFieldUpdater.class, "newUpdater", Class.class, String.class);
        try {
            // The updater targets this reader's own "state" field, so setFlags leaves the servlet
            // stream as it is. If no "compareAndSet" method is found, it stays null and setFlags
            // throws; readIntoBuffer swallows that.
            stateUpdater = newUpdaterMethod.invoke(null, UndertowFakeReader.class, "state");
            Method[] declaredMethods = AtomicIntegerFieldUpdater.class.getDeclaredMethods();
            for (Method declaredMethod : declaredMethods) {
                if (declaredMethod.getName().equals("compareAndSet")) {
                    compareAndSet = declaredMethod;
                }
            }
        } catch (Throwable ignore) {
        }
    }

    public int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Returns at most one chunk per reader. With a 100-byte body and an 8192-byte array, the first
     * call returns 100 and the next returns -1.
     */
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (Bits.anyAreSet(state, FLAG_CLOSED)) {
            throw UndertowServletMessages.MESSAGES.streamIsClosed();
        }
        readIntoBuffer();
        if (Bits.anyAreSet(state, FLAG_FINISHED)) {
            return -1;
        } else if (len == 0) {
            return 0;
        }
        // A view of the buffer: a buffer taken from the stream keeps its position for the
        // application.
        ByteBuffer buffer = pooled.getBuffer().duplicate();
        int copied = Buffers.copy(ByteBuffer.wrap(b, off, len), buffer);
        // This replaces the whole local state with FLAG_FINISHED, which ends the caller's read
        // loop on the next call.
        state = FLAG_FINISHED;
        return copied;
    }

    /**
     * ORs the bits into this reader's state, retrying until compare-and-set succeeds. oldVal is
     * read afresh on each try.
     */
    private void setFlags(int flags) throws Exception {
        while (true) {
            int oldVal = state;
            int newVal = oldVal | flags;
            if ((boolean) compareAndSet.invoke(stateUpdater, this, oldVal, newVal)) {
                return;
            }
        }
    }

    public static final int FLAG_CLOSED = 1 << 1;
    public static final int FLAG_FINISHED = 1 << 2;

    /**
     * Allocates and reads only when no buffer is held yet and the state is not finished. A buffer
     * taken from the stream's own "pooled" field is reused as is, without a new read.
     */
    private void readIntoBuffer() {
        if (pooled == null && !Bits.anyAreSet(state, FLAG_FINISHED)) {
            try {
                this.pooled = (PooledByteBuffer) ReflectUtils.getClassMethod(bufferPool.getClass(), "allocate").invoke(bufferPool);
                int res = readBlocking(channel, pooled.getBuffer());
                // flip makes the bytes just written readable from position 0, which read() relies
                // on when it copies out.
                pooled.getBuffer().flip();
                // At end of input this reader is marked finished and the buffer is released, so
                // pooled is null again.
                if (res == -1) {
                    setFlags(FLAG_FINISHED);
                    pooled.close();
                    pooled = null;
                }
            } catch (Throwable ignore) {
                // A failed read ends the body here.
                state |= FLAG_FINISHED;
            }
        }
    }

    /**
     * Do a direct blocking read.
     *
     * @param c the channel to read from
     * @return the number of bytes read, or {@code -1} if EOF was reached
     * @throws IOException if an error occurs
     */
    public int readBlocking(Object c, ByteBuffer b) throws IOException {
        // Keeps reading while 0 bytes arrive and the buffer still has room, waiting for
        // readability between tries. It returns on data, on -1, or when the buffer is full.
        int res;
        while ((res = new UndertowFakeChannel((DetachableStreamSourceChannel) c).read(b)) == 0) {
            if (!b.hasRemaining()) {
                break;
            }
            ((SuspendableReadChannel) c).awaitReadable();
        }
        return res;
    }

    public static class UndertowFakeNext {
        private final StreamSourceConduit next;

        public UndertowFakeNext(StreamSourceConduit next) {
            this.next = next;
        }

        /**
         * Only bytes already buffered as the connection's extra bytes are visible here. The source
         * position is restored after the copy, and -1 is returned when there are none or on any
         * failure.
         */
        public int read(ByteBuffer b) {
            try {
                Object connection = ReflectUtils.getClassFieldValue(next.getClass(), "connection", next);
                PooledByteBuffer extra = (PooledByteBuffer) ReflectUtils.getClassMethod(connection.getClass().getSuperclass(), "getExtraBytes").invoke(connection);
                if (extra == null) {
                    return -1;
                }
                ByteBuffer buffer = extra.getBuffer();
                int oldPos = buffer.position();
                int copied = Buffers.copy(b, buffer);
                buffer.position(oldPos);
                return copied;

            } catch (Throwable ignore) {
            }
            return -1;
        }
    }

    /**
     * Reads up to the remaining body length, as recorded in the conduit's state,
     * from the connection's extra bytes without consuming them.
     */
    public static class UndertowFakeDelegate {
        private long state;
        /**
         * The low bits selected by longBitMask(0, 60) hold the remaining body length. The sign bit
         * marks the conduit as finished.
         */
        private static final long MASK_COUNT = Bits.longBitMask(0, 60);


        private final StreamSourceConduit conduit;

        public UndertowFakeDelegate(StreamSourceConduit c) {
            this.conduit = c;
            this.state = (long) ReflectUtils.getClassFieldValue(c.getClass(), "state", c);
        }

        public int read(final ByteBuffer dst) throws IOException {
            long val = this.state;
            if (Bits.allAreSet(val, Long.MIN_VALUE) || Bits.allAreClear(val, MASK_COUNT)) {
                return -1;
            }
            // Any failure below ends the body (-1): a 0 would leave readBlocking waiting for ever.
            int count = -1;
            long rem = val & MASK_COUNT;
            try {
                // "next" is declared three superclasses above the conduit's runtime class.
                Object next = ReflectUtils.getClassFieldValue(conduit.getClass().getSuperclass().getSuperclass().getSuperclass(), "next", conduit);
                int remaining = dst.limit() - dst.position();
                if (remaining <= rem) {
                    count = new UndertowFakeNext((StreamSourceConduit) next).read(dst);
                } else {
                    // The limit is clipped to the remaining length and restored in finally. For
                    // example, 8192 bytes of room with rem 100 allows only 100 bytes.
                    int old = dst.limit();
                    try {
                        dst.limit((int) (dst.position() + rem));
                        count = new UndertowFakeNext((StreamSourceConduit) next).read(dst);
                    } finally {
                        dst.limit(old);
                    }
                }
            } catch (Throwable ignore) {
            }
            if (count == 0) {
                return 0;
            } else if (count == -1) {
                return -1;
            }
            return count;
        }
    }

    public static class UndertowFakeSourceChannel {
        /**
         * Tested against the exchange state captured in the outer reader's http_state, not a live
         * value.
         */
        private static final int REQUEST_FINISHED_FLAG = 1 << 12;

        private final StreamSourceChannel delegate;
        private final int http_state;

        public UndertowFakeSourceChannel(StreamSourceChannel delegate, int http_state) {
            this.delegate = delegate;
            this.http_state = http_state;
        }

        public int read(ByteBuffer dst) throws IOException {
            Object conduit = ReflectUtils.getClassFieldValue(delegate.getClass(), "conduit", delegate);
            if (isFinished()) {
                return -1;
            } else {
                return new UndertowFakeDelegate((StreamSourceConduit) conduit).read(dst);
            }
        }

        protected boolean isFinished() {
            return Bits.allAreSet(http_state, REQUEST_FINISHED_FLAG);
        }
    }

    public class UndertowFakeChannel {
        private final DetachableStreamSourceChannel channel;

        public UndertowFakeChannel(DetachableStreamSourceChannel channel) {
            this.channel = channel;
        }

        public int read(ByteBuffer dst) throws IOException {
            Object delegate = ReflectUtils.getClassFieldValue(channel.getClass().getSuperclass(), "delegate", channel);
            return new UndertowFakeSourceChannel((StreamSourceChannel) delegate, http_state).read(dst);
        }
    }
}
