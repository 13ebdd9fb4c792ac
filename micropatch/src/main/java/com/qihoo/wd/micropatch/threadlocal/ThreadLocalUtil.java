/*
 * Keeps per-thread request context in two TransmittableThreadLocal holders: an insertion-ordered
 * map of named values and a TraceTree. The static methods read and update the calling thread's
 * map. Each one checks the holders for null, because remove() drops them for all threads; after
 * that, lookups return null and writes are skipped until init() installs new holders. The class
 * also reads the current thread group's thread array by reflection and searches it by name.
 */
package com.qihoo.wd.micropatch.threadlocal;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.trace.TraceTree;
import com.qihoo.wd.micropatch.ttl.Supplier;
import com.qihoo.wd.micropatch.ttl.TransmittableThreadLocal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ThreadLocalUtil {
    /**
     * Built with suppliers, so a thread's first get() yields an empty map or a new tree.
     */
    public static volatile TransmittableThreadLocal infoThreadLocal = TransmittableThreadLocal.withInitial(new InitInfoLocal());
    public static volatile TransmittableThreadLocal traceTreeTL = TransmittableThreadLocal.withInitial(new InitTrace());

    /**
     * Replaces both holders with ones built without the supplier classes and fills them only for
     * the calling thread.
     */
    public static void init() {
        ThreadLocalUtil.infoThreadLocal = new TransmittableThreadLocal();
        ThreadLocalUtil.infoThreadLocal.set(new LinkedHashMap());
        ThreadLocalUtil.traceTreeTL = new TransmittableThreadLocal();
        ThreadLocalUtil.traceTreeTL.set(new TraceTree());
    }

    /**
     * Creates a map when the current thread has none and stores it back, so the entry is kept even
     * without a supplier. After remove() the value is dropped.
     */
    public static void addValueToThreadLocal(String key, Object value){
        if (infoThreadLocal == null){
            return;
        }
        LinkedHashMap infoMap = null;
        infoMap = (LinkedHashMap) ThreadLocalUtil.infoThreadLocal.get();
        if (infoMap == null) {
            infoMap = new LinkedHashMap();
        }
        infoMap.put(key, value);
        ThreadLocalUtil.infoThreadLocal.set(infoMap);
    }

    /**
     * Drops the thread's map only when it has entries; an empty or missing map is left alone.
     */
    public static void clearThreadInfo() {
        if (ThreadLocalUtil.infoThreadLocal != null) {
            LinkedHashMap infoMap = (LinkedHashMap) ThreadLocalUtil.infoThreadLocal.get();
            if (infoMap != null && infoMap.size() != 0) {
                infoThreadLocal.remove();
            }
        }
    }

    public static TraceTree getTraceTree(){

        // Also creates and stores a fresh tree when the current thread has none; after remove()
        // the fresh tree is returned without being stored.
        if(ThreadLocalUtil.traceTreeTL == null || ThreadLocalUtil.traceTreeTL.get() == null){
            TraceTree tree = new TraceTree();
            if (ThreadLocalUtil.traceTreeTL != null) {
                ThreadLocalUtil.traceTreeTL.set(tree);
            }
            return tree;
        }
        return (TraceTree) ThreadLocalUtil.traceTreeTL.get();
    }

    /**
     * With remove set, the whole map of this thread is dropped, not just this key. A missing key
     * returns null and removes nothing.
     */
    public synchronized static Object getValueFromThreadLocalMap(String key, boolean remove){
        if (infoThreadLocal == null){
            return null;
        }
        if(ThreadLocalUtil.infoThreadLocal.get() != null && ((LinkedHashMap)ThreadLocalUtil.infoThreadLocal.get()).containsKey(key)){
            LinkedHashMap infoMap = (LinkedHashMap)ThreadLocalUtil.infoThreadLocal.get();
            Object value = infoMap.get(key);
            if(remove){
                infoThreadLocal.remove();
            }
            return value;
        }
        return null;
    }

    /**
     * Stores the value only when the key is absent and the thread already has a map; with no map,
     * nothing is stored.
     */
    public synchronized static Object putIfAbsent(String key, Object value){
        Object result = null;
        if (infoThreadLocal == null){
            return result;
        }
        LinkedHashMap infoMap = (LinkedHashMap)ThreadLocalUtil.infoThreadLocal.get();
        if(infoMap != null){
            if(!infoMap.containsKey(key)){
                result = infoMap.put(key,value);
            }
            ThreadLocalUtil.infoThreadLocal.set(infoMap);
        }
        return result;
    }

    /**
     * Returns the first key in insertion order that starts with "request", not its value. Example:
     * keys "traceId", "requestHttp", "requestRpc" give "requestHttp".
     */
    public synchronized static String getRequestMiddleware(){
        if (infoThreadLocal == null){
            return null;
        }
        LinkedHashMap infoMap = (LinkedHashMap)ThreadLocalUtil.infoThreadLocal.get();
        if(infoMap != null){
            Set<Map.Entry<String, String>> entrySet = infoMap.entrySet();
            for(Map.Entry<String, String> entry : entrySet){
                String key = entry.getKey();
                if(key.startsWith("request")){
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Returns the removed value, or null when the key or the map is missing; the map is set back
     * afterwards.
     */
    public synchronized static Object remove(String key) {
        Object result = null;
        if (infoThreadLocal == null){
            return result;
        }
        LinkedHashMap infoMap = (LinkedHashMap)ThreadLocalUtil.infoThreadLocal.get();
        if (infoMap != null) {
            result = infoMap.remove(key);

            ThreadLocalUtil.infoThreadLocal.set(infoMap);
        }
        return result;
    }

    public static Thread[] getThreadGroupThreads() {
        Thread thread = Thread.currentThread();
        ThreadGroup tg = thread.getThreadGroup();
        Class<? extends ThreadGroup> tgClass = tg.getClass();
        // reads the private "threads" array of the current thread group
        return (Thread[])ReflectUtils.getClassFieldValue(tgClass, "threads", tg);
    }

    /**
     * Returns the first thread in array order whose name contains flagStr, or null if none does.
     * Null slots and entries with a null name are skipped.
     */
    public static Thread findThreadContainsName(Thread[] threads, String flagStr) {
        Thread result = null;
        for (Thread item: threads) {
            if (item != null &&
                    item.getName() != null &&
                    item.getName().contains(flagStr)) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Besides clearing this thread's map, it nulls both static holders, so the lookup methods
     * return null for every thread until init() runs.
     */
    public static void remove(){
        if(infoThreadLocal != null){
            infoThreadLocal.remove();
        }
        infoThreadLocal = null;
        traceTreeTL = null;
    }

    /**
     * Supplier passed to withInitial for the info map above.
     */
    static class  InitInfoLocal implements Supplier<LinkedHashMap> {
        public LinkedHashMap get(){
            return new LinkedHashMap();
        }
    }
    static class  InitTrace implements Supplier<TraceTree> {
        public TraceTree get(){
            return new TraceTree();
        }
    }
}
