/*
 * Spy routes each method entry, leave and throw to the handler added under the call's plugin id,
 * and returns that handler's Ret. With no handler for the id, it returns a Ret of state none. The
 * handler here is a proxy that records each call's arguments. The second test fixes the state
 * numbers and payloads of the three Ret factories.
 */
package com.qihoo.wd.micropatch.spy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class SpyTest {

    /** A handler that answers every call with the given Ret and records the arguments of the last one. */
    private static Object[] lastArgs;

    private static SpyHandler handler(final Spy.Ret ret) {
        // Every SpyHandler method goes through this lambda, which stores the call's argument array
        // and returns ret.
        return (SpyHandler) Proxy.newProxyInstance(SpyTest.class.getClassLoader(), new Class[]{SpyHandler.class}, (proxy, method, args) -> {
            lastArgs = args;
            return ret;
        });
    }

    @Test
    public void hooksGoToTheHandlerOfTheirPluginIdWithTheirArguments() {
        Spy.Ret ret = Spy.Ret.newInstanceForReturn("r");
        Spy.addHandler("t1", handler(ret));
        Object[] args = {"a"};
        assertSame(ret, Spy.onMethodEnter(args, "C", "m", "java.lang.String", "I", "E", "t1", this));
        // The handler gets the same array object, not a copy, and the plugin id is seventh, at
        // index 6.
        assertSame(args, lastArgs[0]);
        assertEquals("t1", lastArgs[6]);
        assertSame(ret, Spy.onMethodLeave("v", args, "C", "m", "", "", "", "t1", null));
        // For a leave, the return value comes first, ahead of the argument array.
        assertEquals("v", lastArgs[0]);
        assertSame(ret, Spy.onMethodThrows(new Error(), "C", "m", "", "", "", "t1", null));
        Spy.removeHandler("t1");
        // Once the handler is removed, the same id gets a Ret of state none. The next line shows
        // that a null id gets the same.
        assertEquals(Spy.Ret.RET_STATE_NONE, Spy.onMethodEnter(args, "C", "m", "", "", "", "t1", null).state);
        assertEquals(Spy.Ret.RET_STATE_NONE, Spy.onMethodLeave(null, args, "C", "m", "", "", "", null, null).state);
    }

    @Test
    public void retStatesCarryWhatTheInstrumentedMethodDoes() {
        Spy.Ret none = Spy.Ret.newInstanceForNone();
        // none is state 0 with no payload, a return is 1 carrying the value, and a throw is 2
        // carrying the exception.
        assertEquals(0, none.state);
        assertNull(none.respond);
        assertEquals(1, Spy.Ret.newInstanceForReturn(7).state);
        assertEquals(7, Spy.Ret.newInstanceForReturn(7).respond);
        RuntimeException e = new RuntimeException();
        assertEquals(2, Spy.Ret.newInstanceForThrows(e).state);
        assertSame(e, Spy.Ret.newInstanceForThrows(e).respond);
    }
}
