/*
 * Routes callbacks from instrumented methods to a handler found by plugin id in one static
 * concurrent map, which addHandler and removeHandler may change at any time. Each callback reads
 * the map afresh. The enter, leave and throws callbacks each answer with a Ret; with a null id or
 * no handler they answer state NONE with a null respond. Ret pairs a state with a respond value
 * and is built only through its three factories.
 */
package com.qihoo.wd.micropatch.spy;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The entry point that instrumented methods call. It sits on the bootstrap path (MPPluginSpy.jar)
 * so that JDK classes can reach it, and uses java.* only. Each call is handed to the SpyHandler
 * registered under the plugin id; without one the method goes on as normal.
 */
public class Spy {
    /**
     * ConcurrentHashMap rejects null keys and values, so addHandler, getHandler or removeHandler
     * with a null id, or addHandler with a null handler, throws NullPointerException.
     */
    private static final ConcurrentHashMap<String, SpyHandler> handlers = new ConcurrentHashMap<String, SpyHandler>();

    public static void addHandler(String pluginId, SpyHandler handler) {
        // A second registration under the same id replaces the first; the last one wins.
        handlers.put(pluginId, handler);
    }

    public static SpyHandler getHandler(String pluginId) {
        return handlers.get(pluginId);
    }

    public static void removeHandler(String pluginId) {
        handlers.remove(pluginId);
    }

    public static Ret onMethodEnter(Object[] args, String className, String methodName, String paramsDesc,
                                    String ifacesName, String extName, String pluginId, Object thiz) {
        // The null guard is required because ConcurrentHashMap.get throws on a null key. A null id
        // and an unregistered id both end in the NONE result below.
        SpyHandler handler = pluginId == null ? null : handlers.get(pluginId);
        if (handler == null) {
            return Ret.newInstanceForNone();
        }
        return handler.handleMethodEnter(args, className, methodName, paramsDesc, ifacesName, extName, pluginId, thiz);
    }

    public static Ret onMethodLeave(Object ret, Object[] args, String className, String methodName, String paramsDesc,
                                    String ifacesName, String extName, String pluginId, Object thiz) {
        // The return value comes first, then the arguments, so the handler sees both the result
        // and the inputs.
        SpyHandler handler = pluginId == null ? null : handlers.get(pluginId);
        if (handler == null) {
            return Ret.newInstanceForNone();
        }
        return handler.handleMethodLeave(ret, args, className, methodName, paramsDesc, ifacesName, extName, pluginId, thiz);
    }

    public static Ret onMethodThrows(Throwable throwable, String className, String methodName, String paramsDesc,
                                     String ifacesName, String extName, String pluginId, Object thiz) {
        // On this path the throwable replaces the argument array.
        SpyHandler handler = pluginId == null ? null : handlers.get(pluginId);
        if (handler == null) {
            return Ret.newInstanceForNone();
        }
        return handler.handleMethodThrows(throwable, className, methodName, paramsDesc, ifacesName, extName, pluginId, thiz);
    }

    /**
     * What the instrumented method does next: state 0 goes on, 1 returns respond, 2 throws respond.
     */
    public static class Ret {
        public static final int RET_STATE_NONE = 0;
        public static final int RET_STATE_RETURN = 1;
        public static final int RET_STATE_THROWS = 2;

        /**
         * With the constructor private, state is always one of the three constants above.
         */
        public final int state;
        public final Object respond;

        private Ret(int state, Object respond) {
            this.state = state;
            this.respond = respond;
        }

        public static Ret newInstanceForNone() {
            return new Ret(RET_STATE_NONE, null);
        }

        public static Ret newInstanceForReturn(Object respond) {
            return new Ret(RET_STATE_RETURN, respond);
        }

        /**
         * The parameter type makes respond a Throwable whenever state is THROWS. The return
         * factory accepts any object, null included.
         */
        public static Ret newInstanceForThrows(Throwable respond) {
            return new Ret(RET_STATE_THROWS, respond);
        }
    }
}
