/*
 * Finds and disables suspect filters, servlets and request listeners in running Jetty web apps,
 * reaching Jetty internals entirely through reflection. doPrevent walks the threads from
 * ThreadLocalUtil and picks the scanner timer threads. From each timer task it follows the Scanner
 * and its ScanningAppProvider listener to an app map that yields every web app context. For each
 * context the filter, servlet and listener checks run in that order. A component is flagged when
 * the checker rejects its loader, finds no local class file, or matches a bytecode rule. Each
 * flagged component is recorded in urls and unhooked from request handling, and sendMsg reports
 * the collected records at the end.
 */
package com.qihoo.wd.micropatch.ipatch.mem.jetty;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPreventAbstract;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPreventChecker;
import com.qihoo.wd.micropatch.ipatch.message.IPatchJsonBuilder;
import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class IMemJettyPrevent extends IMemPreventAbstract {

    public void doPrevent() {

        try {
            Thread[] threads = ThreadLocalUtil.getThreadGroupThreads();

            for (Thread thread : threads) {
                // Only threads whose name contains Scanner- are followed; the fields read next
                // assume a java.util.Timer thread whose queue holds TimerTask instances.
                if (thread.getName().contains("Scanner-")) {
                    // Jetty Scanner 线程
                    Object timerQueue = ReflectUtils.getClassFieldValue(thread.getClass(), "queue", thread);
                    // The timer's queue array can hold null slots after its last task; those throw
                    // inside the per-task try and are skipped.
                    TimerTask[] timerTasks = (TimerTask[]) ReflectUtils.getClassFieldValue(timerQueue.getClass(), "queue", timerQueue);
                    for (TimerTask timerTask : timerTasks) {
                        try {
                            // this$0 is the enclosing instance of the inner task class, here the
                            // scanner object that owns _listeners.
                            Object scanner = ReflectUtils.getClassFieldValue(timerTask.getClass(), "this$0", timerTask);
                            ArrayList _listeners = (ArrayList) ReflectUtils.getClassFieldValue(scanner.getClass(), "_listeners", scanner);
                            for (Object _listener : _listeners) { //Scanner 的监听器
                                // Only the ScanningAppProvider listener leads to the deployed
                                // apps; its own this$0 is the provider.
                                if (_listener.getClass().getName().contains("ScanningAppProvider")) {
                                    Object appProvider = ReflectUtils.getClassFieldValue(_listener.getClass(), "this$0", _listener);
                                    // _appMap is declared on the provider's superclass, so the
                                    // field lookup starts there.
                                    HashMap _appMap = (HashMap) ReflectUtils.getClassFieldValue(appProvider.getClass().getSuperclass(), "_appMap", appProvider);
                                    Set<Map.Entry> entries = _appMap.entrySet();
                                    for (Map.Entry entry : entries) { // key:path  value:appholder
                                        Object appHolder = entry.getValue(); // appHolder
                                        Object context = ReflectUtils.getClassFieldValue(appHolder.getClass(), "_context", appHolder); //WebAppContext
                                        // The three checks share one context; an exception in any
                                        // of them reaches the per-task catch and skips the
                                        // remaining contexts of that task.
                                        checkFilterFromContext(context);
                                        checkServletFromContext(context);
                                        checkListenerFromContext(context);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        // Runs even if the walk failed part way, so records collected before an exception are
        // still reported.
        sendMsg();
    }

    public void checkFilterFromContext(Object context) {
        // The field depths are fixed: _contextPath is read two classes above the context's runtime
        // class and _servletHandler one class above.
        String _contextPath = (String) ReflectUtils.getClassFieldValue(context.getClass().getSuperclass().getSuperclass(), "_contextPath", context);
        Object _servletHandler = ReflectUtils.getClassFieldValue(context.getClass().getSuperclass(), "_servletHandler", context);
        Object[] _filterMappings = (Object[]) ReflectUtils.getClassFieldValue(_servletHandler.getClass(), "_filterMappings", _servletHandler);
        // A handler with no filter mappings has nothing to check.
        if (_filterMappings == null) {
            return;
        }
        for (Object _filterMap : _filterMappings) { //每个filter的配置
            String[] _pathSpecs = (String[]) ReflectUtils.getClassFieldValue(_filterMap.getClass(), "_pathSpecs", _filterMap);
            if (_pathSpecs == null) {
                // A mapping without path specs is reported with an empty pattern list.
                _pathSpecs = new String[0];
            }
            Object _holder = ReflectUtils.getClassFieldValue(_filterMap.getClass(), "_holder", _filterMap); //Holder
            Object _filter = ReflectUtils.getClassFieldValue(_holder.getClass(), "_filter", _holder); //Filter
            // The name of the loader's class, not the filter's class name, is what the loader
            // rules match.
            String clName = _filter.getClass().getClassLoader().getClass().getName();
            byte[] bytes = IMemPreventChecker.getClassBytes(_filter.getClass().getClassLoader(), _filter.getClass()); //classByte
            // Any one check flags the filter; e.g. a filter whose .class resource resolves over
            // https is flagged even when its loader and bytes pass.
            if (IMemPreventChecker.ifClassLoaderIllegal(clName) || !IMemPreventChecker.ifClassFileExistsOrFromRemote(_filter.getClass()) || IMemPreventChecker.ifClassByteCodeIllegal(bytes)) {
                IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
                urls.setName(_filter.getClass().getName())
                        .setType("filter")
                        .setClassLoader(clName)
                        .setBytes(bytes).setComponent("jetty")
                        .setRoot(_contextPath).setPatterns(Arrays.asList(_pathSpecs));
                // The record is already stored before the removal below, so it is still reported
                // if the removal throws.
                this.urls.add(urls);
                // Only the entry in _filterPathMappings is removed. The _filterMappings array and
                // the holder are left in place; the cached chains, built from it, are dropped.
                Object _filterPathMappings = ReflectUtils.getClassFieldValue(_servletHandler.getClass(), "_filterPathMappings", _servletHandler); //List
                ((ArrayList) _filterPathMappings).remove(_filterMap); //移除
                ReflectUtils.ezInvokeMethod(ReflectUtils.getClassMethod(_servletHandler.getClass(), "invalidateChainsCache"), _servletHandler);
            }
        }
    }

    public void checkServletFromContext(Object context) {
        String _contextPath = (String) ReflectUtils.getClassFieldValue(context.getClass().getSuperclass().getSuperclass(), "_contextPath", context);
        Object _servletHandler = ReflectUtils.getClassFieldValue(context.getClass().getSuperclass(), "_servletHandler", context);
        Object[] _servlets = (Object[]) ReflectUtils.getClassFieldValue(_servletHandler.getClass(), "_servlets", _servletHandler);

        //获取servlet和path的映射关系
        HashMap servletPath = new HashMap();
        // Builds a map from servlet name to path specs so a flagged servlet's URL patterns can be
        // found by its name; a later mapping with the same name replaces an earlier one.
        Object[] servletMappings = (Object[]) ReflectUtils.getClassFieldValue(_servletHandler.getClass(), "_servletMappings", _servletHandler);
        for (Object servletMapping : servletMappings) { //每个servlet的配置
            String[] pathSpecs = (String[]) ReflectUtils.getClassFieldValue(servletMapping.getClass(), "_pathSpecs", servletMapping);
            String servletName = (String) ReflectUtils.getClassFieldValue(servletMapping.getClass(), "_servletName", servletMapping);
            servletPath.put(servletName, pathSpecs);
        }

        for (Object _servlet : _servlets) { //每个servlet的配置
            // _class is looked for two classes up first and then one class up, covering holders
            // whose field sits at either depth.
            Class _class = (Class) ReflectUtils.getClassFieldValue(_servlet.getClass().getSuperclass().getSuperclass(), "_class", _servlet);
            if (_class == null) {
                _class = (Class) ReflectUtils.getClassFieldValue(_servlet.getClass().getSuperclass(), "_class", _servlet);
            }
            String clName = _class.getClassLoader().getClass().getName();
            byte[] bytes = IMemPreventChecker.getClassBytes(_class.getClassLoader(), _class); //classByte
            if (IMemPreventChecker.ifClassLoaderIllegal(clName) || !IMemPreventChecker.ifClassFileExistsOrFromRemote(_class) || IMemPreventChecker.ifClassByteCodeIllegal(bytes)) {
                String _name = (String) ReflectUtils.getClassFieldValue(_servlet.getClass().getSuperclass(), "_name", _servlet);
                // The holder's _name is the key into the map built above.
                String[] paths = (String[]) servletPath.get(_name);
                // A servlet without a mapping is reported with an empty pattern list.
                if (paths == null) {
                    paths = new String[0];
                }
                IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();

                urls.setRoot(_contextPath)
                        .setType("servlet")
                        .setName(_class.getName())
                        .setBytes(bytes)
                        .setPatterns(Arrays.asList(paths))
                        .setClassLoader(clName)
                        .setComponent("jetty");
                this.urls.add(urls);
                //移除 in servletPathMap
                Object _servletPathMap = ReflectUtils.getClassFieldValue(_servletHandler.getClass(), "_servletPathMap", _servletHandler);
                // If the path map is a plain HashMap, removing each pattern key is enough;
                // otherwise the object must hold a TreeSet _mappings whose entries carry a
                // pathSpec with a _declaration string.
                if (_servletPathMap instanceof HashMap) {
                    HashMap map = ((HashMap) _servletPathMap);
                    for (String path : paths) {
                        map.remove(path);
                    }
                } else {
                    TreeSet _mappings = (TreeSet) ReflectUtils.getClassFieldValue(_servletPathMap.getClass(), "_mappings", _servletPathMap);
                    for (String path : paths) {
                        // Each pattern is compared with the declaration text of every mapping;
                        // e.g. pattern /x matches the mapping whose pathSpec declares /x, and that
                        // spec is removed.
                        for (Object mapping : _mappings) {
                            Object pathSpec = ReflectUtils.getClassFieldValue(mapping.getClass(), "pathSpec", mapping);
                            String declaration = (String) ReflectUtils.getClassFieldValue(pathSpec.getClass(), "_declaration", pathSpec);
                            if (declaration.equals(path)) {
                                try {
                                    // remove is looked up with the first interface of the spec's
                                    // superclass as its parameter type; breaking after one removal
                                    // also stops the loop from iterating the TreeSet after it has
                                    // changed.
                                    Method delMethod = ReflectUtils.getClassMethod(_servletPathMap.getClass(), "remove", pathSpec.getClass().getSuperclass().getInterfaces()[0]);
                                    delMethod.invoke(_servletPathMap, pathSpec);
                                    break;
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void checkListenerFromContext(Object context) {
        // Two field names are tried in order, and the one that is found is kept in field for the
        // write-back at the end.
        String field = "_requestListeners";
        Object _requestListeners = ReflectUtils.getClassFieldValue(context.getClass().getSuperclass().getSuperclass(), field, context); //CopyOnWriteArrayList
        if (_requestListeners == null) {
            field = "_servletRequestListeners";
            _requestListeners = ReflectUtils.getClassFieldValue(context.getClass().getSuperclass().getSuperclass(), field, context);
            if (_requestListeners == null) {
                return;
            }
        }
        // A CopyOnWriteArrayList iterates over a snapshot, so removing inside the for-each is
        // allowed; a plain ArrayList must go through its iterator's remove instead.
        if (_requestListeners instanceof CopyOnWriteArrayList) {
            CopyOnWriteArrayList copyOnWriteArrayList = (CopyOnWriteArrayList) _requestListeners;
            for (Object obj : copyOnWriteArrayList) {
                if (getIllegalListener(obj, context)) {
                    // remove(obj) drops the first element equal to obj.
                    copyOnWriteArrayList.remove(obj);
                }
            }
        } else if (_requestListeners instanceof ArrayList) {
            Iterator iterator = ((List) _requestListeners).iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (getIllegalListener(obj, context)) {
                    iterator.remove();
                }
            }
        } else {
            // A single listener object is dropped by setting the field it was read from to null.
            if (getIllegalListener(_requestListeners, context)) {
                ReflectUtils.setClassFieldValue(context.getClass().getSuperclass().getSuperclass(), field, context, null);
            }
        }
    }

    /**
     * Returns true when obj is flagged and in that case also adds its record to urls, so each call
     * on a flagged listener adds one record.
     */
    public boolean getIllegalListener(Object obj, Object context) {
        String _contextPath = (String) ReflectUtils.getClassFieldValue(context.getClass().getSuperclass().getSuperclass(), "_contextPath", context);
        // As with filters, the loader rules match the name of the loader's class.
        String clName = obj.getClass().getClassLoader().getClass().getName();
        byte[] bytes = IMemPreventChecker.getClassBytes(obj.getClass().getClassLoader(), obj.getClass()); //classByte
        if (IMemPreventChecker.ifClassLoaderIllegal(clName) || !IMemPreventChecker.ifClassFileExistsOrFromRemote(obj.getClass()) || IMemPreventChecker.ifClassByteCodeIllegal(bytes)) {
            IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
            // Listeners have no URL patterns, so unlike filters and servlets no patterns are set.
            urls.setRoot(_contextPath)
                    .setType("listener")
                    .setName(obj.getClass().getName())
                    .setBytes(bytes)
                    .setClassLoader(clName)
                    .setComponent("jetty");
            this.urls.add(urls);
            return true;
        }
        return false;
    }


}
