/*
 * Finds components in a running Tomcat that fail the IMemPreventChecker tests, removes them, and
 * records each one in the inherited urls collection. doPrevent picks the thread whose name
 * contains "Acceptor". It then follows private fields by reflection from that thread's runnable
 * through the endpoint, handler, protocol, adapter, connector and service, down to the engine.
 * From there it visits every host and every context below it. checkValve inspects the pipeline at
 * each level, and each standard context also gets the filter, servlet, listener and websocket
 * checks in that order. Any failure in the walk is swallowed, and sendMsg runs afterwards either
 * way.
 */
package com.qihoo.wd.micropatch.ipatch.mem.tomcat;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPreventAbstract;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPreventChecker;
import com.qihoo.wd.micropatch.ipatch.message.IPatchJsonBuilder;
import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IMemTomcatPrevent extends IMemPreventAbstract {

    /**
     * Each link in the chain is read by field name, with a fallback field or superclass tried when
     * the first read returns null. A null that survives the fallback makes the next getClass()
     * throw, so the catch ends the walk and any component already flagged is still reported.
     */
    @Override
    public void doPrevent() {
        try {
            // Walk from the acceptor thread down to the engine through Tomcat internals
            Thread acceptor = ThreadLocalUtil.findThreadContainsName(ThreadLocalUtil.getThreadGroupThreads(), "Acceptor");
            // Without an acceptor thread there is no starting point, so the method returns and
            // never reaches sendMsg.
            if (acceptor == null) {
                return;
            }
            Object acceptorRunnable = ReflectUtils.getClassFieldValue(acceptor.getClass(), "target", acceptor);
            Object endpoint = ReflectUtils.getClassFieldValue(acceptorRunnable.getClass(), "endpoint", acceptorRunnable);
            if(endpoint == null){
                // this$0 is the compiler-generated field that holds the outer instance of an inner
                // class, so it is read when the runnable has no endpoint field of its own.
                endpoint = ReflectUtils.getClassFieldValue(acceptorRunnable.getClass(), "this$0", acceptorRunnable);
            }
            Object handler = ReflectUtils.getClassFieldValue(endpoint.getClass(), "handler", endpoint);
            if(handler == null){
                // The handler field is read from two levels up the endpoint's class hierarchy,
                // because reading it from the concrete class gave null.
                handler = ReflectUtils.getClassFieldValue(endpoint.getClass().getSuperclass().getSuperclass(), "handler", endpoint);
            }
            Object proto = ReflectUtils.getClassFieldValue(handler.getClass(), "proto", handler);
            Object adapter = ReflectUtils.getClassFieldValue(proto.getClass(), "adapter", proto);
            if (adapter == null) {
                // The adapter is looked up three superclasses above the protocol class when the
                // concrete class gave null.
                adapter = ReflectUtils.getClassFieldValue(proto.getClass().getSuperclass().getSuperclass().getSuperclass(), "adapter", proto);
            }
            Object connector = ReflectUtils.getClassFieldValue(adapter.getClass(), "connector", adapter);
            Object service = ReflectUtils.getClassFieldValue(connector.getClass(), "service", connector);
            Object engine = ReflectUtils.getClassFieldValue(service.getClass(), "engine", service);
            if (engine == null) {
                // The engine is also read from a field named container when no engine field is
                // present.
                engine = ReflectUtils.getClassFieldValue(service.getClass(), "container", service);
            }
            checkValve(engine);
            // The children map is declared on the engine's superclass, so getClassFieldValue is
            // pointed there instead of at the concrete class.
            HashMap children = (HashMap) ReflectUtils.getClassFieldValue(engine.getClass().getSuperclass(), "children", engine);
            Set<Map.Entry> entriesSet = children.entrySet();
            for (Map.Entry entry : entriesSet) {
                Object host = entry.getValue();
                checkValve(host);
                // Valves are checked on every child, but only children whose class name contains
                // StandardHost are descended into.
                if (host.getClass().getName().contains("StandardHost")) {
                    HashMap hostChildren = (HashMap) ReflectUtils.getClassFieldValue(host.getClass().getSuperclass(), "children", host);
                    Set<Map.Entry> hostEntries = hostChildren.entrySet();
                    for (Map.Entry contextEntry : hostEntries) {
                        Object context = contextEntry.getValue();
                        checkValve(context);
                        // Only contexts whose class name contains StandardContext get the filter,
                        // servlet, listener and websocket checks.
                        if (context.getClass().getName().contains("StandardContext")) {
                            checkFilterFromContext(context);
                            checkServletFromContext(context);
                            checkListenerFromContext(context);
                            checkSocketFromContext(context);
                        }
                    }
                }
            }
        }catch (Throwable ignored){

        }

        // Runs after both a completed walk and a swallowed exception, so partial results are still
        // sent.
        sendMsg();
    }

    /**
     * A listener is flagged when ifClassLoaderIllegal is true, ifClassFileExistsOrFromRemote is
     * false, or ifClassByteCodeIllegal is true. Any one of these is enough.
     */
    public void checkListenerFromContext(Object context){
        String path = (String)ReflectUtils.getClassFieldValue(context.getClass(), "encodedPath", context);
        CopyOnWriteArrayList list = (CopyOnWriteArrayList)ReflectUtils.getClassFieldValue(context.getClass(), "applicationEventListenersList", context);
        // A context without this list has no event listeners to check.
        if(list == null){
            return;
        }
        // A CopyOnWriteArrayList iterator walks a snapshot, so removing a listener from the list
        // does not disturb the loop.
        Iterator iter = list.iterator();
        while(iter.hasNext()){
            Object listener = iter.next();
            String name = listener.getClass().getName();
            String loaderName = listener.getClass().getClassLoader().getClass().getName();
            byte[] bytes = IMemPreventChecker.getClassBytes(listener.getClass().getClassLoader(), listener.getClass());
            if(IMemPreventChecker.ifClassLoaderIllegal(loaderName) ||
                    !IMemPreventChecker.ifClassFileExistsOrFromRemote(listener.getClass()) ||
                    IMemPreventChecker.ifClassByteCodeIllegal(bytes)){
                IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
                urls.setName(name).setType("listener").setRoot(path).setClassLoader(loaderName).
                        setBytes(bytes).setComponent("tomcat");
                list.remove(listener);
                // The entry is added only when no equal Urls is already recorded, so a listener
                // seen twice is reported once.
                if(!this.urls.contains(urls)){
                    this.urls.add(urls);
                }
            }
        }
    }

    /**
     * Filters are found through the filter maps, and each map's filterName is then looked up in
     * filterConfigs to reach the filter instance. Flagged filters are taken out of filterConfigs.
     */
    public void checkFilterFromContext(Object context)  {
        try {
            String path = (String) ReflectUtils.getClassFieldValue(context.getClass(), "encodedPath", context);
            HashMap filterConfigs = (HashMap) ReflectUtils.getClassFieldValue(context.getClass(), "filterConfigs", context);
            Object filtermaps = ReflectUtils.getClassFieldValue(context.getClass(), "filterMaps", context);
            if (filtermaps == null) {
                return;
            }

            // filterMaps can be a holder object with an inner array field or a plain array. When
            // the array field is absent, the object itself is cast to an array.
            Object[] list = (Object[]) ReflectUtils.getClassFieldValue(filtermaps.getClass(), "array", filtermaps);
            if (list == null) {
                list = (Object[]) filtermaps;
            }

            for (Object obj : list) {
                String filterName = (String) ReflectUtils.getClassFieldValue(obj.getClass(), "filterName", obj);
                String[] urlPatterns = (String[]) ReflectUtils.getClassFieldValue(obj.getClass(), "urlPatterns", obj);
                // A map with no url patterns is reported with an empty pattern list rather than
                // null.
                if (urlPatterns == null) {
                    urlPatterns = new String[0];
                }
                ArrayList tempUrlPatterns = new ArrayList();
                Collections.addAll(tempUrlPatterns, urlPatterns);
                if (filterConfigs != null) {
                    Object filterConfig = filterConfigs.get(filterName);
                    // The filter instance is held in the config's filter field, and a config
                    // without an instance is skipped.
                    Object filter = ReflectUtils.getClassFieldValue(filterConfig.getClass(), "filter", filterConfig);
                    if (filter != null) {
                        String name = filter.getClass().getName();
                        String loader = filter.getClass().getClassLoader().getClass().getName();
                        byte[] bytecode = IMemPreventChecker.getClassBytes(filter.getClass().getClassLoader(), filter.getClass());
                        if (IMemPreventChecker.ifClassLoaderIllegal(loader) ||
                                !IMemPreventChecker.ifClassFileExistsOrFromRemote(filter.getClass()) ||
                                IMemPreventChecker.ifClassByteCodeIllegal(bytecode)) {
                            IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
                            urls.setName(name).setType("filter").setRoot(path).
                                    setBytes(bytecode).setClassLoader(loader).setPatterns(tempUrlPatterns).setComponent("tomcat");
                            filterConfigs.remove(filterName);
                            if (!this.urls.contains(urls)) {
                                this.urls.add(urls);
                            }
                        }
                    }
                }
            }
        }catch (Throwable ignored){

        }
    }

    /**
     * Servlet mappings map a URL pattern to a child name, and the child is looked up in the
     * context's children map to get the wrapper. The wrapper's own valves are checked too.
     */
    public void checkServletFromContext(Object context) {
        String path = (String) ReflectUtils.getClassFieldValue(context.getClass(), "encodedPath", context);
        HashMap servletMap = (HashMap) ReflectUtils.getClassFieldValue(context.getClass(), "servletMappings", context);
        HashMap childrenMap = (HashMap) ReflectUtils.getClassFieldValue(context.getClass().getSuperclass(), "children", context);
        if(childrenMap == null){
            return;
        }
        // The flagged mappings are removed after the walk, which goes over a copy of them.
        HashMap flagged = new HashMap();
        Set<Map.Entry> entrySet = new HashMap(servletMap).entrySet();
        for (Map.Entry entry : entrySet) {
            String url = (String) entry.getKey();
            String value = (String) entry.getValue();
            Object wrapper = childrenMap.get(value);
            checkValve(wrapper);
            String loaderName = "";
            String className = "";
            Object servlet = ReflectUtils.getClassFieldValue(wrapper.getClass(), "instance", wrapper);

            // When no instance has been created yet, only the configured class name is known. The
            // loader name and bytes then stay empty, and the file check is skipped.
            if (servlet == null) {
                className = (String) ReflectUtils.getClassFieldValue(wrapper.getClass(), "servletClass", wrapper);
            } else {
                className = servlet.getClass().getName();
                loaderName = servlet.getClass().getClassLoader().getClass().getName();
            }
            ArrayList mappings = (ArrayList) ReflectUtils.getClassFieldValue(wrapper.getClass(), "mappings", wrapper);
            byte[] bytes = new byte[0];
            if (servlet != null) {
                bytes = IMemPreventChecker.getClassBytes(servlet.getClass().getClassLoader(), servlet.getClass());
            }

            // The empty branch accepts the servlet, so anything that fails the loader, file or
            // bytecode test falls to else and is flagged.
            if (!IMemPreventChecker.ifClassLoaderIllegal(loaderName) &&
                    (servlet == null || IMemPreventChecker.ifClassFileExistsOrFromRemote(servlet.getClass())) &&
                    !IMemPreventChecker.ifClassByteCodeIllegal(bytes)) {

            } else {
                IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
                // The wrapper's full mappings list is copied into the report, so all patterns for
                // that servlet are listed, not only the one being visited.
                urls.setPatterns(new ArrayList(mappings)).setName(className).setBytes(bytes)
                        .setRoot(path).setComponent("tomcat").setType("servlet").setClassLoader(loaderName);
                if(!this.urls.contains(urls)){
                    this.urls.add(urls);
                }
                // Keyed by URL, so a servlet mapped under two patterns is queued twice and both
                // mappings are removed.
                flagged.put(url, wrapper);
            }



        }
        // The mapping is removed first, then the wrapper (removeChild takes a Container). A failure
        // in either step is swallowed so the remaining mappings are still removed.
        for (Object o : flagged.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            try {
                // The methods are looked up again for each entry. An exception on one entry skips
                // only that entry.
                Method removeServletMapping = ReflectUtils.getClassMethod(context.getClass(), "removeServletMapping", String.class);
                removeServletMapping.invoke(context, entry.getKey());
                // The Container interface is loaded through the context's own class loader so that
                // the parameter type matches the one Tomcat declares removeChild with.
                Method removeChild = ReflectUtils.getClassMethod(context.getClass(), "removeChild", context.getClass().getClassLoader().loadClass("org.apache.catalina.Container"));
                removeChild.invoke(context, entry.getValue());
            }catch (Throwable ignored){

            }
        }
    }

    /**
     * The websocket server container is fetched from the servlet context attribute. If the
     * attribute is missing, the null makes getClass() throw and the catch ends the check.
     */
    public void checkSocketFromContext(Object context){
        try {
            Object servletContext = ReflectUtils.getClassFieldValue(context.getClass(), "context", context);
            Method method = ReflectUtils.getClassMethod(servletContext.getClass(), "getAttribute", String.class);
            Object serverContainer = method.invoke(servletContext, "javax.websocket.server.ServerContainer");
            ConcurrentHashMap configExactMatchMap = (ConcurrentHashMap) ReflectUtils.getClassFieldValue(serverContainer.getClass(), "configExactMatchMap", serverContainer);
            // No exact-match endpoints means nothing to inspect.
            if(configExactMatchMap.size() == 0){
                return;
            }

            Set<Map.Entry> entrySet = configExactMatchMap.entrySet();
            Iterator<Map.Entry> itr = entrySet.iterator();
            while(itr.hasNext()){
                Map.Entry entry = itr.next();
                Object pathMatch = entry.getValue();
                String url = (String)entry.getKey();
                Object endpointConfig = ReflectUtils.getClassFieldValue(pathMatch.getClass(), "config", pathMatch);
                // The endpoint class comes from the config, not from an instance, so checks and
                // bytes use that class and its loader.
                Class endpointClass = (Class)ReflectUtils.getClassFieldValue(endpointConfig.getClass(), "endpointClass", endpointConfig);
                String loaderName = endpointClass.getClassLoader().getClass().getName();
                byte[] bytes = IMemPreventChecker.getClassBytes(endpointClass.getClassLoader(), endpointClass);
                if(IMemPreventChecker.ifClassLoaderIllegal(loaderName) ||
                        !IMemPreventChecker.ifClassFileExistsOrFromRemote(endpointClass) ||
                        IMemPreventChecker.ifClassByteCodeIllegal(bytes)){

                }else{
                    // Endpoints that pass all three checks are skipped, and the code after the if
                    // runs only for flagged ones.
                    continue;
                }
                IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
               // Websocket reports carry the exact URL as their only pattern, with no name or root
               // set.
               urls.setType("websocket").setClassLoader(loaderName).setPatterns(new ArrayList(){{add(url);}})
                        .setBytes(bytes).setComponent("tomcat");
                // Iterators over a ConcurrentHashMap entry set tolerate concurrent removal, so
                // removing by key inside the loop is allowed.
                configExactMatchMap.remove(url);
                this.urls.add(urls);
            }

        }catch (Throwable ignored){

        }

    }

    /**
     * Gets the container's pipeline through getPipeline, found on the container's superclass, and
     * checks every valve in it. A flagged valve is reported and removed by calling the first
     * declared method named removeValve on the pipeline's class.
     */
    public void checkValve(Object container) {
        try {
            Method getPipeline = ReflectUtils.getClassMethod(container.getClass().getSuperclass(), "getPipeline");
            Object pipeline                      = getPipeline.invoke(container);
            Method getValves                     = ReflectUtils.getClassMethod(pipeline.getClass(), "getValves");
            Object[] valves                      = (Object[]) getValves.invoke(pipeline);

            for (Object valve : valves) {
                String loaderName = valve.getClass().getClassLoader().getClass().getName();
                byte[] bytes = IMemPreventChecker.getClassBytes(valve.getClass().getClassLoader(), valve.getClass());
                // The empty branch keeps a valve that passes all three checks, and any failed
                // check sends it to removal.
                if (!IMemPreventChecker.ifClassLoaderIllegal(loaderName) &&
                        IMemPreventChecker.ifClassFileExistsOrFromRemote(valve.getClass()) &&
                        !IMemPreventChecker.ifClassByteCodeIllegal(bytes)) {

                } else {

                    IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
                    urls.setType("valve").setName(valve.getClass().getName())
                            .setClassLoader(loaderName).setBytes(bytes).setComponent("tomcat");
                    this.urls.add(urls);
                    for (Method method : pipeline.getClass().getDeclaredMethods()) {
                        if (method.getName().equals("removeValve")) {
                            // setAccessible lets the reflective call go through even when
                            // removeValve is not public.
                            method.setAccessible(true);
                            method.invoke(pipeline, valve);
                            break;
                        }
                    }
                }
            }
        }catch (Throwable ignored){

        }
    }

}
