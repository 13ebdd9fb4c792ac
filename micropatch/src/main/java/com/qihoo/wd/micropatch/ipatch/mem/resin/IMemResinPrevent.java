/*
 * Finds Resin web applications reachable from request-handling threads and strips out filters,
 * servlets and request listeners whose classes fail the IMemPreventChecker tests. doPrevent walks
 * private fields by reflection. The path goes from each thread named with "resin-port" to its
 * context class loader, then that loader's WeakStopListener entries and the object each one
 * references. From there it reaches the WebAppExpandDeployGenerator, its container's controller
 * list, and finally each deployed web app instance. Each web app is handed in turn to the filter,
 * servlet and listener checks, which unlink flagged components and append a report entry to the
 * inherited urls list. After every thread is scanned, sendMsg runs once.
 */
package com.qihoo.wd.micropatch.ipatch.mem.resin;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPreventAbstract;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPreventChecker;
import com.qihoo.wd.micropatch.ipatch.message.IPatchJsonBuilder;
import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Every field name below must match Resin's private internals, and many lookups try a class and
 * then its superclass (or the reverse) to cope with two different class layouts.
 */
public class IMemResinPrevent extends IMemPreventAbstract {
    @Override
    public void doPrevent() {
        try {
            Thread[] threads = ThreadLocalUtil.getThreadGroupThreads();
            for (Thread thread : threads) {
                // Each thread has its own try, so a failed lookup or cast on one thread only skips
                // that thread; the remaining threads are still scanned and sendMsg still runs.
                try {
                    if (thread.getName().contains("resin-port")) {
                        //调用者线程对象
                        Object contextClassLoader = ReflectUtils.getClassFieldValue(thread.getClass().getSuperclass(), "contextClassLoader", thread);
                        if (contextClassLoader == null) {
                            contextClassLoader = ReflectUtils.getClassFieldValue(thread.getClass(), "contextClassLoader", thread);
                            if (contextClassLoader == null) {
                                continue;
                            }
                        }
                        //调用者webappcl
                        Object webAppClassLoader = contextClassLoader;
                        // The loader's _listeners field is cast to ArrayList; if it holds anything
                        // else the cast throws and this thread is skipped.
                        ArrayList<Object> _listeners = (ArrayList<Object>) ReflectUtils.getClassFieldValue(webAppClassLoader.getClass(), "_listeners", webAppClassLoader);
                        for (Object listener : _listeners) {
                            if (listener.getClass().getName().contains("WeakStopListener")) {
                                //com.caucho.loader.WeakStopListener
                                Object weakStopListener = listener;
                                Object _resourceRef = ReflectUtils.getClassFieldValue(weakStopListener.getClass(), "_resourceRef", weakStopListener);
                                // The referent is read straight from the reference object's
                                // superclass field. A null result means the stop target is no
                                // longer held, so this listener is skipped.
                                Object referent = ReflectUtils.getClassFieldValue(_resourceRef.getClass().getSuperclass(), "referent", _resourceRef);
                                if (referent == null)
                                    continue;
                                Object stopTarget = referent;//调用者
                                ArrayList<Object> stopTargetListeners = (ArrayList<Object>) ReflectUtils.getClassFieldValue(stopTarget.getClass(), "_listeners", stopTarget);
                                for (Object o : stopTargetListeners) {
                                    if (o.getClass().getName().contains("WebAppExpandDeployGenerator")) {
                                        Object webAppExpandDeployGenerator = o;//com.caucho.server.webapp.WebAppExpandDeployGenerator
                                        // _container is declared two levels above the generator's
                                        // own class.
                                        Object _container = ReflectUtils.getClassFieldValue(webAppExpandDeployGenerator.getClass().getSuperclass().getSuperclass(), "_container", webAppExpandDeployGenerator);
                                        @SuppressWarnings({"rawtypes"})
                                        AbstractCollection _controllerList = (AbstractCollection) ReflectUtils.getClassFieldValue(_container.getClass(), "_controllerList", _container);
                                        for (Object controller : _controllerList) {
                                            Object webAppController = controller;// 调用者
                                            // The deploy instance sits three superclasses up,
                                            // under either _deployInstanceRef or _deployInstance,
                                            // whichever is non-null first.
                                            Object _deployInstanceRef = ReflectUtils.getClassFieldValue(webAppController.getClass().getSuperclass().getSuperclass().getSuperclass(), "_deployInstanceRef", webAppController);
                                            if (_deployInstanceRef == null)
                                                _deployInstanceRef = ReflectUtils.getClassFieldValue(webAppController.getClass().getSuperclass().getSuperclass().getSuperclass(), "_deployInstance", webAppController);
                                            // When the holder has no usable "value" field, the
                                            // holder itself is taken as the web app. So a direct
                                            // instance stored in _deployInstance is used as is,
                                            // while a reference wrapper is unwrapped.
                                            Object _value = ReflectUtils.getClassFieldValue(_deployInstanceRef.getClass(), "value", _deployInstanceRef);
                                            if (_value == null)
                                                _value = _deployInstanceRef;//调用者
                                            // Each check has its own try, so a failure in the
                                            // filter check does not prevent the servlet and
                                            // listener checks on the same app.
                                            checkFilterFromHandler(_value);
                                            checkServletFromHandler(_value);
                                            checkListenerFromHandler(_value);
                                            // The web app's cached invocations still hold what was
                                            // removed; clearing them makes the next request rebuild.
                                            ReflectUtils.ezInvokeMethod(ReflectUtils.getClassMethod(_value.getClass(), "clearCache"), _value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            // Called once, after all threads, so it runs even when no component was flagged.
            sendMsg();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the app's filter definitions (_filters, name to config) and context path. It checks
     * each filter's class, and for each flagged one removes every mapping bound to that filter
     * name, collecting the mappings' URL patterns. It then reports the class with those patterns
     * and finally drops the definition itself from the map.
     */
    @SuppressWarnings("rawtypes")
    public void checkFilterFromHandler(Object o) {
        try {
            // The filter manager may sit on the app's own class or on its superclass; the same
            // two-level search is used for the context path and the filter mapper.
            Object filterManager = ReflectUtils.getClassFieldValue(o.getClass(), "_filterManager", o);
            if (filterManager == null)
                filterManager = ReflectUtils.getClassFieldValue(o.getClass().getSuperclass(), "_filterManager", o);
            // _baseContextPath on the class is preferred; only when it is null is _contextPath
            // read from the superclass.
            String context = (String) ReflectUtils.getClassFieldValue(o.getClass(), "_baseContextPath", o);
            if (context == null)
                context = (String) ReflectUtils.getClassFieldValue(o.getClass().getSuperclass(), "_contextPath", o);
            Object _filters = ReflectUtils.getClassFieldValue(filterManager.getClass(), "_filters", filterManager);
            Set<Map.Entry<String, Object>> entrySet;
            // _filters may be a HashMap or a Hashtable. A failed HashMap cast throws
            // ClassCastException, which is caught here to retry with Hashtable.
            try {
                entrySet = ((HashMap) _filters).entrySet();
            } catch (Throwable e) {
                entrySet = ((Hashtable)_filters).entrySet();
            }
            Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String filterName = next.getKey();
                Object filterConfigImpl = next.getValue();
                Class<?> _filterClass = (Class<?>) ReflectUtils.getClassFieldValue(filterConfigImpl.getClass(), "_filterClass", filterConfigImpl);
                // The bytes are read before the test, so they are available for the report even
                // when the class-loader test alone decides the outcome.
                byte[] classBytes = IMemPreventChecker.getClassBytes(_filterClass.getClassLoader(), _filterClass);
                String classLoaderName = _filterClass.getClassLoader().getClass().getName();
                // A filter is flagged when any one test holds: its loader name is illegal, its
                // class file neither exists nor comes from a remote source, or its bytecode is
                // illegal; the tests short-circuit in that order.
                if (IMemPreventChecker.ifClassLoaderIllegal(classLoaderName) || !IMemPreventChecker.ifClassFileExistsOrFromRemote(_filterClass) || IMemPreventChecker.ifClassByteCodeIllegal(classBytes)) {
                    ArrayList<String> patternList = new ArrayList<>();
                    Object filterMapper = ReflectUtils.getClassFieldValue(o.getClass(), "_filterMapper", o);
                    if (filterMapper == null)
                        filterMapper = ReflectUtils.getClassFieldValue(o.getClass().getSuperclass(), "_filterMapper", o);
                    ArrayList _filterMap = (ArrayList) ReflectUtils.getClassFieldValue(filterMapper.getClass(), "_filterMap", filterMapper);
                    Iterator mappingIterator = _filterMap.iterator();
                    while (mappingIterator.hasNext()) {
                        Object filterMapping = mappingIterator.next();
                        String _filterName = (String) ReflectUtils.getClassFieldValue(filterMapping.getClass().getSuperclass(), "_filterName", filterMapping);
                        // One filter can have several mappings. For example, filter "x" mapped to
                        // "/a" and "/b" yields patterns ["/a", "/b"], and both mappings are
                        // removed.
                        if (_filterName.equals(filterName)) {
                            String _urlPattern = (String) ReflectUtils.getClassFieldValue(filterMapping.getClass(), "_urlPattern", filterMapping);
                            patternList.add(_urlPattern);
                            // Removal goes through the iterator, so the list can shrink while it
                            // is being walked without a ConcurrentModificationException.
                            mappingIterator.remove();
                        }
                    }

                    this.urls.add(new IPatchJsonBuilder.Urls()
                            .setName(_filterClass.getName())
                            .setType("filter")
                            .setRoot(context)
                            .setBytes(classBytes)
                            .setClassLoader(_filterClass.getClassLoader().getClass().getName())
                            .setPatterns(patternList)
                            .setComponent("resin"));
                    // The definition is removed only after its mappings, and through the entry-set
                    // iterator, so the filter map is edited during its own iteration.
                    iterator.remove();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Two layouts are handled, chosen by where _servletManager was found. With the older layout,
     * each map value holds _servletClass directly, and mappings are found in the mapper's _regexps
     * by matching their _value to the servlet name. With the newer layout, values whose class name
     * contains "ServletMapping" carry their own _mappingList of URL patterns. Regexps are then
     * removed when their _urlPattern equals any collected pattern.
     */
    @SuppressWarnings("rawtypes")
    public void checkServletFromHandler(Object o) {
        try {
            // set when the servlet manager is only found on the superclass
            int oldserver = 0;
            Object servletManager = ReflectUtils.getClassFieldValue(o.getClass(), "_servletManager", o);
            if (servletManager == null) {//com.caucho.server.webapp.WebApp
                servletManager = ReflectUtils.getClassFieldValue(o.getClass().getSuperclass(), "_servletManager", o);
                if (servletManager != null)
                    oldserver = 1;
            }
            String context = (String) ReflectUtils.getClassFieldValue(o.getClass(), "_baseContextPath", o);
            if (context == null)
                context = (String) ReflectUtils.getClassFieldValue(o.getClass().getSuperclass(), "_contextPath", o);
            // Unlike _filters, _servlets is only accepted as a HashMap; any other type throws and
            // ends this check for the app.
            HashMap _servlets = (HashMap) ReflectUtils.getClassFieldValue(servletManager.getClass(), "_servlets", servletManager);
            Iterator iterator = _servlets.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object _servlet = entry.getValue();//com.caucho.server.dispatch.ServletMapping
                String servletName = (String) entry.getKey();
                // A fresh list for each servlet keeps one servlet's patterns out of another's
                // report.
                ArrayList<String> patternList = new ArrayList<>();
                if (oldserver != 0) {
                    Class<?> _servletClass = (Class<?>) ReflectUtils.getClassFieldValue(_servlet.getClass(), "_servletClass", _servlet);
                    byte[] classBytes = IMemPreventChecker.getClassBytes(_servletClass.getClassLoader(), _servletClass);
                    String classLoaderName = _servletClass.getClassLoader().getClass().getName();
                    if (IMemPreventChecker.ifClassLoaderIllegal(classLoaderName) || !IMemPreventChecker.ifClassFileExistsOrFromRemote(_servletClass) || IMemPreventChecker.ifClassByteCodeIllegal(classBytes)) {
                        // The old layout reads the mapper from the superclass, matching where the
                        // servlet manager was found.
                        Object servletMapper = ReflectUtils.getClassFieldValue(o.getClass().getSuperclass(), "_servletMapper", o);
                        Object _servletMap = ReflectUtils.getClassFieldValue(servletMapper.getClass(), "_servletMap", servletMapper);
                        ArrayList _regexps = (ArrayList) ReflectUtils.getClassFieldValue(_servletMap.getClass(), "_regexps", _servletMap);
                        Iterator regexpIterator = _regexps.iterator();
                        while (regexpIterator.hasNext()) {
                            Object next = regexpIterator.next();
                            String _value = (String) ReflectUtils.getClassFieldValue(next.getClass(), "_value", next);
                            if (_value.equals(servletName)) {
                                String _urlPattern = (String) ReflectUtils.getClassFieldValue(next.getClass(), "_urlPattern", next);
                                patternList.add(_urlPattern);
                                regexpIterator.remove();
                            }
                        }
                        this.urls.add(new IPatchJsonBuilder.Urls()
                                .setName(_servletClass.getName())
                                .setType("servlet")
                                .setRoot(context)
                                .setBytes(classBytes)
                                .setClassLoader(_servletClass.getClassLoader().getClass().getName())
                                .setPatterns(patternList)
                                .setComponent("resin"));
                        iterator.remove();
                    }
                    // Old-layout entries never fall through to the ServletMapping branch, whether
                    // or not they were flagged.
                    continue;
                }
                // In the newer layout, values whose class name lacks "ServletMapping" are left
                // untouched.
                if (_servlet.getClass().getName().contains("ServletMapping")) {
                    // Here _servletClass is declared one level up from the mapping's own class,
                    // not on it as in the old layout.
                    Class<?> _servletClass = (Class<?>) ReflectUtils.getClassFieldValue(_servlet.getClass().getSuperclass(), "_servletClass", _servlet);
                    byte[] classBytes = IMemPreventChecker.getClassBytes(_servletClass.getClassLoader(), _servletClass);
                    String classLoaderName = _servletClass.getClassLoader().getClass().getName();
                    if (IMemPreventChecker.ifClassLoaderIllegal(classLoaderName) || !IMemPreventChecker.ifClassFileExistsOrFromRemote(_servletClass) || IMemPreventChecker.ifClassByteCodeIllegal(classBytes)) {
                        ArrayList<Object> _mappingList = (ArrayList<Object>) ReflectUtils.getClassFieldValue(_servlet.getClass(), "_mappingList", _servlet);
                        for (Object servletMapMapping : _mappingList) {
                            String _urlPattern = (String) ReflectUtils.getClassFieldValue(servletMapMapping.getClass(), "_urlPattern", servletMapMapping);
                            patternList.add(_urlPattern);
                        }
                        Object servletMapper = ReflectUtils.getClassFieldValue(o.getClass(), "_servletMapper", o);
                        Object _servletMap = ReflectUtils.getClassFieldValue(servletMapper.getClass(), "_servletMap", servletMapper);
                        ArrayList _regexps = (ArrayList) ReflectUtils.getClassFieldValue(_servletMap.getClass(), "_regexps", _servletMap);
                        Iterator regexpIterator = _regexps.iterator();
                        while (regexpIterator.hasNext()) {
                            Object regexp = regexpIterator.next();
                            String _urlPattern = (String) ReflectUtils.getClassFieldValue(regexp.getClass(), "_urlPattern", regexp);
                            for (String pattern : patternList) {
                                if (_urlPattern.equals(pattern)) {
                                    regexpIterator.remove();
                                    break;
                                }
                            }
                        }
                        this.urls.add(new IPatchJsonBuilder.Urls()
                                .setName(_servletClass.getName())
                                .setType("servlet")
                                .setRoot(context)
                                .setBytes(classBytes)
                                .setClassLoader(_servletClass.getClassLoader().getClass().getName())
                                .setPatterns(patternList)
                                .setComponent("resin"));
                        // The servlet entry is removed only after its regexps are gone, so its
                        // report carries the patterns that were unmapped.
                        iterator.remove();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each request listener is judged by its runtime class. Flagged listeners are reported without
     * root or patterns, because none are read for them. A new array without them is written back
     * to whichever class level the array was read from.
     */
    public void checkListenerFromHandler(Object o) {
        try {
            // set when the listener array is only found on the superclass
            int oldserver = 0;
            Object[] _requestListenerArray = (Object[]) ReflectUtils.getClassFieldValue(o.getClass(), "_requestListenerArray", o);
            if (_requestListenerArray == null) {
                _requestListenerArray = (Object[]) ReflectUtils.getClassFieldValue(o.getClass().getSuperclass(), "_requestListenerArray", o);
                if (_requestListenerArray != null)
                    oldserver = 1;
            }
            // If neither class level yields the array, iterating null throws, the catch ends the
            // method, and nothing is written back.
            for (Object requestListener : _requestListenerArray) {
                // The for-each loop evaluated the array once, so reassigning _requestListenerArray
                // below does not change which elements are visited.
                Class<?> listenerClass = requestListener.getClass();
                byte[] classBytes = IMemPreventChecker.getClassBytes(listenerClass.getClassLoader(), listenerClass);
                String classLoaderName = listenerClass.getClassLoader().getClass().getName();
                if (IMemPreventChecker.ifClassLoaderIllegal(classLoaderName) || !IMemPreventChecker.ifClassFileExistsOrFromRemote(listenerClass) || IMemPreventChecker.ifClassByteCodeIllegal(classBytes)) {
                    this.urls.add(new IPatchJsonBuilder.Urls()
                            .setName(listenerClass.getName())
                            .setType("listener")
                            .setBytes(classBytes)
                            .setClassLoader(listenerClass.getClassLoader().getClass().getName())
                            .setComponent("resin"));
                    // removeElement returns a new array without the first occurrence. If the same
                    // instance appears twice, each visit removes one copy, so both are gone by the
                    // end.
                    _requestListenerArray = ArrayUtils.removeElement(_requestListenerArray, requestListener);
                }
            }
            // The write-back happens even when nothing was flagged, storing an array with the same
            // contents.
            if (oldserver != 0)
                ReflectUtils.setClassFieldValue(o.getClass().getSuperclass(), "_requestListenerArray", o, _requestListenerArray);
            else
                ReflectUtils.setClassFieldValue(o.getClass(), "_requestListenerArray", o, _requestListenerArray);
        } catch (Throwable ignored) {
        }
    }
}
