/*
 * Reads request body bytes from an Undertow exchange through reflection without consuming them
 * from the live request. The constructor snapshots fields of the servlet input stream and the
 * exchange's state. read then either copies from a buffer the stream already held or goes down a
 * chain of helpers: readBlocking, UndertowFakeChannel, UndertowFakeSourceChannel,
 * UndertowFakeDelegate and UndertowFakeNext, each pulling the next object out of a private field.
 * The chain ends at the connection's extra bytes, which are copied without advancing their
 * position. A reader hands out at most one chunk of data before it reports end of data.
 */
package com.qihoo.wd.micropatch.common;

import io.undertow.channels.DetachableStreamSourceChannel;
import io.undertow.connector.PooledByteBuffer;
import io.undertow.servlet.UndertowServletMessages;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import javax.servlet.ReadListener;

import org.xnio.Bits;
import org.xnio.channels.StreamSourceChannel;
import org.xnio.channels.SuspendableReadChannel;
import org.xnio.conduits.StreamSourceConduit;

import static org.xnio.Bits.allAreClear;
import static org.xnio.Bits.allAreSet;
import static org.xnio.Bits.anyAreSet;
import static org.xnio.Buffers.copy;

public class UndertowFakeReader {
    private static final int FLAG_CLOSED = 2;
    private static final int FLAG_FINISHED = 4;

    private final Object request;
    private final Object channel;
    private final Object bufferPool;
    private final Object servletInputStream;
    private volatile ReadListener listener;
    private volatile int state;
    private volatile int http_state;
    private volatile PooledByteBuffer pooled;

    /**
     * Both are static and are replaced by every new reader. If building them fails they keep their
     * previous values, null at first, and setFlags then throws, which readIntoBuffer turns into
     * the finished state.
     */
    private static Object stateUpdater;
    private static Method compareAndSet;

    /**
     * inputStream is the ServletInputStreamImpl whose fields are copied. exchange supplies the int
     * field state copied into http_state. Each field is copied once
     * here, so later changes in the wrapped stream are not seen.
     */
    public UndertowFakeReader(Object exchange, Object inputStream){
            servletInputStream = inputStream;

            // Fields are looked up on the stream's own class only, so that class must declare all
            // six names. A missing state field makes the int cast throw, and the constructor fails
            // because these lines are outside the try.
            listener= (ReadListener) ReflectUtils.getClassFieldValue(servletInputStream.getClass(),"listener", servletInputStream);
            request = ReflectUtils.getClassFieldValue(servletInputStream.getClass(),"request",servletInputStream);

            channel = ReflectUtils.getClassFieldValue(servletInputStream.getClass(),"channel",servletInputStream);
            bufferPool = ReflectUtils.getClassFieldValue(servletInputStream.getClass(),"bufferPool",servletInputStream);
            pooled = (PooledByteBuffer) ReflectUtils.getClassFieldValue(servletInputStream.getClass(),"pooled",servletInputStream);
            state = (int)ReflectUtils.getClassFieldValue(servletInputStream.getClass(),"state",servletInputStream);

            // http_state is passed down to UndertowFakeSourceChannel, which tests its
            // finished-channel bit before any read.
            http_state = (int)ReflectUtils.getClassFieldValue(exchange.getClass(),"state", exchange);

            // An updater on this reader's own state lets setFlags change this copy and leave the
            // wrapped stream's flags as they are.
            Method newUpdater = ReflectUtils.getClassMethod(AtomicIntegerFieldUpdater.class, "newUpdater", Class.class,
                    String.class);
        try {
            stateUpdater = newUpdater.invoke(null, UndertowFakeReader.class, "state");

            Method[] declaredMethods = AtomicIntegerFieldUpdater.class.getDeclaredMethods();
            for (Method method : declaredMethods) {
                if (method.getName().equals("compareAndSet")) { //可能存在重载
                    compareAndSet = method;
                }
            }
        } catch (Throwable e) {

        }
    }


    /**
     * Reads up to b.length bytes. A zero-length array still lets readIntoBuffer run, then returns
     * 0 unless the body has already ended.
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
            if (anyAreSet(state, FLAG_CLOSED)) {
                throw UndertowServletMessages.MESSAGES.streamIsClosed();
            }
            readIntoBuffer();
            if (anyAreSet(state, FLAG_FINISHED)) {
                return -1;
            }
            if (len == 0) {
                return 0;
            }
            // A view of the buffer: a buffer copied from the wrapped stream keeps its position.
            final ByteBuffer buffer = pooled.getBuffer().duplicate();


            // Copies the smaller of len and the bytes left in the buffer; for example, 40 buffered
            // bytes and len 1024 write 40 bytes at b[off] and return 40.
            int copied = copy(ByteBuffer.wrap(b,off,len), buffer);
            // The assignment replaces every flag, so the next call returns -1 even if the buffer
            // still holds bytes.
            state= FLAG_FINISHED;
        return copied;
    }

    /**
     * ORs the bits into this reader's state, retrying until compareAndSet succeeds.
     */
    private void setFlags(int flags) throws Exception {
        int oldVal, newVal;
        do {
            oldVal = state;
            newVal = oldVal | flags;
        } while (!(boolean)compareAndSet.invoke(stateUpdater, this, oldVal, newVal));
    }

    /**
     * Attemps to read some data from the socket into the first available buffer aggregated with the given request
     */
    private void readIntoBuffer() {
        // A buffer taken over from the wrapped stream is used as it is, with no new read.
        if (pooled != null) {
           return;
        }
        if (anyAreSet(state, FLAG_FINISHED)) {
            return;
        }
        try {
            // allocate must be declared by the pool's own class; otherwise getClassMethod returns
            // null and the resulting exception sets the finished state in the catch.
            pooled = (PooledByteBuffer) ReflectUtils.getClassMethod(bufferPool.getClass(),"allocate").invoke(bufferPool);
            int res = readBlocking(channel,pooled.getBuffer());
            // flip makes the bytes just written readable from position 0, which read relies on
            // when it copies.
            pooled.getBuffer().flip();
            // -1 marks the end of the body. The finished flag is set and the buffer goes back to
            // the pool. Any failure is swallowed and ends the body.
            if(res==-1) {
                setFlags(FLAG_FINISHED);
                pooled.close();
                pooled = null;
            }
        }catch (Throwable th){
            // This is a plain OR, so this path works even when the reflective objects used by
            // setFlags are missing.
            state |= FLAG_FINISHED;
        }
    }




    /**
     * Loops while the chain yields 0. It returns 0 if dst is full; otherwise it blocks on the real
     * channel and builds the chain again, which re-reads every field along it. A positive count or
     * -1 ends the loop.
     */
    public int readBlocking(Object channel, ByteBuffer dst) throws IOException {
        int read;
        while ((read = new UndertowFakeChannel((DetachableStreamSourceChannel) channel).read(dst)) == 0) {
            if (!dst.hasRemaining()) {
                return 0;
            }
            ((SuspendableReadChannel) channel).awaitReadable();
        }
        return read;
    }


    public class UndertowFakeChannel{
        private final DetachableStreamSourceChannel channel;

        public UndertowFakeChannel(DetachableStreamSourceChannel channel){
            this.channel = channel;
        }

        public int read(ByteBuffer dst) throws IOException {
            // delegate is declared on the superclass of the detachable channel's class, hence
            // getSuperclass. This inner class also reads the outer reader's http_state.
            final StreamSourceChannel channel = (StreamSourceChannel) ReflectUtils.getClassFieldValue(this.channel.getClass().getSuperclass(),"delegate",this.channel);
            return new UndertowFakeSourceChannel(channel,http_state).read(dst);
        }
    }

    public static class UndertowFakeSourceChannel{
        private static final int FIN_DONE_CHANNEL_BIT = 4096;

        private final StreamSourceChannel delegate;
        private final int http_state;

        public UndertowFakeSourceChannel(StreamSourceChannel delegate,int http_state) {
            this.delegate = delegate;
            this.http_state=http_state;
        }


        public int read(ByteBuffer dst) throws IOException {
            final StreamSourceConduit conduit = (StreamSourceConduit) ReflectUtils.getClassFieldValue(delegate.getClass(),"conduit",delegate);
            return isFinished() ? -1 : new UndertowFakeDelegate(conduit).read(dst);
        }
        protected boolean isFinished() {
            // Checks bit 4096 of the copied exchange state; when it is set, read returns -1
            // without touching the conduit.
            return allAreSet(http_state, FIN_DONE_CHANNEL_BIT);
        }

    }


    public static class UndertowFakeDelegate {
        private static final long LENGTH_SET_BIT = Long.MIN_VALUE;

        /**
         * Snapshot of the conduit's long state, taken at construction and never updated, so each
         * instance sees the count as it was then.
         */
        private long state;
        private static final long MASK_COUNT = Bits.longBitMask(0, 60);

        private final StreamSourceConduit conduit;

        public UndertowFakeDelegate(StreamSourceConduit conduit) {
            this.conduit = conduit;
            state = (long) ReflectUtils.getClassFieldValue(conduit.getClass(),"state",conduit);
        }


        public int read(final ByteBuffer dst) throws IOException {
            final long state = this.state;
            // Returns -1 when the sign bit LENGTH_SET_BIT is set or when the count under
            // MASK_COUNT is zero.
            if (allAreSet(state, LENGTH_SET_BIT) || allAreClear(state, MASK_COUNT)) {
                return -1;
            }
            int res=-1;
            final long mask = MASK_COUNT;
            int total = 0;
            final long old = state & mask;
            try {
                // next is declared three classes above the conduit's own class, so this lookup
                // depends on that exact class hierarchy.
                Object inbound = ReflectUtils.getClassFieldValue(conduit.getClass().getSuperclass().getSuperclass().getSuperclass(),"next",conduit);
                int lim = dst.limit();
                int pos = dst.position();
                // dst is capped at the remaining count and its limit is restored afterwards, e.g.
                // position 0, limit 8192 and 100 remaining reads at most 100. Any failure returns
                // -1, as a 0 would leave readBlocking waiting for ever.
                if (lim - pos <= old) {
                    res = new UndertowFakeNext((StreamSourceConduit) inbound).read(dst);
                } else {
                    dst.limit((int) (pos + old));
                    try {
                        res = new UndertowFakeNext((StreamSourceConduit) inbound).read(dst);
                    } finally {
                        dst.limit(lim);
                    }
                }

            } catch (Throwable th){
            }
            return res;
        }

    }

    public static class UndertowFakeNext{
        private final StreamSourceConduit next;

        public UndertowFakeNext(StreamSourceConduit next) {
            this.next = next;
        }

        /**
         * Copies at most buf.remaining() bytes from the connection's extra bytes. For example, 300
         * extra bytes and 100 free in buf copy 100, and extra's position is put back so all 300
         * remain. Returns -1 when there are no extra bytes or any step fails.
         */
        public int read(ByteBuffer buf) {
            try {
                Object connection = ReflectUtils.getClassFieldValue(next.getClass(),"connection", next);
                // getExtraBytes is looked up on the superclass of the connection's class and
                // cached under that name.
                Method getExtraBytes = ReflectUtils.getClassMethod(connection.getClass().getSuperclass(),"getExtraBytes");
                PooledByteBuffer extraBytes = (PooledByteBuffer) getExtraBytes.invoke(connection);
                if (extraBytes == null) return -1;
                ByteBuffer extra = extraBytes.getBuffer();
                int pos = extra.position();
                int res = copy(buf, extra);
                // Leave the connection's extra bytes unconsumed
                extra.position(pos);
                return res;
            } catch(Throwable th){
            }
            return -1;
        }
    }


}
