/*
 * Walks the service registry reached from a thread whose name contains "MSC service" and handles
 * each Undertow deployment service once per canonical service name. For each deployment it checks
 * the filters, servlets and request listeners by reflection. Each component class goes through
 * three IMemPreventChecker tests: its loader's class name, whether its class file exists or is
 * from remote, and its bytecode. A hit is recorded as an IPatchJsonBuilder.Urls entry in the
 * inherited urls list, and flagged filters and servlets are also removed from the live deployment.
 * sendMsg runs once after the registry loop. An exception outside the per-entry catch ends the
 * pass silently, and sendMsg is then skipped.
 */
package com.qihoo.wd.micropatch.ipatch.mem.undertow;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPreventAbstract;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPreventChecker;
import com.qihoo.wd.micropatch.ipatch.message.IPatchJsonBuilder;
import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * @program: IMemUndertowPrevent
 * @description: undertow拦截
 */
public class IMemUndertowPrevent extends IMemPreventAbstract {

    /**
     * Each registry entry has its own try, so a failing entry prints its stack trace and the loop
     * moves on to the next entry.
     */
    @Override
    public void doPrevent() {
        try {
            // The thread is picked by a substring of its name. If no thread matches, there is
            // nothing to inspect and the method returns before sendMsg.
            Thread[] threads = ThreadLocalUtil.getThreadGroupThreads();
            Thread target = ThreadLocalUtil.findThreadContainsName(threads, "MSC service");
            if (target == null) {
                return;
            }
            // The chain thread.container to container.registry is read by field name. A null or a
            // registry that is not a ConcurrentHashMap falls to the outer catch, which ends the
            // pass without sending.
            Object container = ReflectUtils.getClassFieldValue(target.getClass(), "container", target);
            Object registry = ReflectUtils.getClassFieldValue(container.getClass(), "registry", container);
            ConcurrentHashMap concurrentHashMap = (ConcurrentHashMap) registry;
            Set<Map.Entry<Object, Object>> entrySet = concurrentHashMap.entrySet();
            Iterator<Map.Entry<Object, Object>> iter = entrySet.iterator();
            // Holds the canonical names already handled, so a deployment reached from several
            // registry entries is checked only once.
            List<String> processedContext = new ArrayList<>();
            while (iter.hasNext()) {
                try {
                    Object controller = iter.next().getValue();
                    // Controllers whose instance field is null have nothing to inspect and are
                    // skipped.
                    Object value = ReflectUtils.getClassFieldValue(controller.getClass(), "instance", controller);
                    if (value == null) {
                        continue;
                    }
                    Object service = ReflectUtils.getClassFieldValue(value.getClass(), "service", value);
                    String serviceClassName = service.getClass().getName();
                    // The service is matched by a substring of its class name, so any class whose
                    // name contains this text qualifies.
                    if (serviceClassName.contains("UndertowDeploymentService")) {
                        Object serviceId = ReflectUtils.getClassFieldValue(value.getClass(), "serviceId", value);
                        // getCanonicalName is called reflectively on the serviceId object. A null
                        // name gives no key for deduplication, so that entry is skipped.
                        String contextPathName = (String) ReflectUtils.getClassMethod(serviceId.getClass(), "getCanonicalName").invoke(serviceId);
                        if (contextPathName == null) {
                            continue;
                        }
                        if (processedContext.contains(contextPathName)) {
                            continue;
                        }
                        processedContext.add(contextPathName);
                        // The deployment is reached through the service's deploymentManager field.
                        Object deploymentManager = ReflectUtils.getClassFieldValue(service.getClass(), "deploymentManager", service);
                        Object deployment = ReflectUtils.getClassFieldValue(deploymentManager.getClass(), "deployment", deploymentManager);
                        // The checks run in this order: filters, servlets, listeners. An exception
                        // escaping the servlet or listener check ends this entry, and the
                        // per-entry catch then skips the checks after it.
                        checkFilterFromHandler(deployment);
                        checkServletFromHandler(deployment);
                        checkListenerFromHandler(deployment);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Sends only after every registry entry has been visited, so all findings of this pass
            // go out together.
            sendMsg();
       }catch (Throwable e){
       }
    }

    /**
     * Each filter has its own catch, so an exception on one filter skips only that filter and the
     * rest of this deployment's filters are still checked.
     */
    public void checkFilterFromHandler(Object deployment) {
        try {
            Object deploymentInfo = ReflectUtils.getClassFieldValue(deployment.getClass(), "deploymentInfo", deployment);
            // The deployment's context path becomes the root of every Urls recorded for its
            // filters.
            String root = (String) ReflectUtils.getClassFieldValue(deploymentInfo.getClass(), "contextPath", deploymentInfo);
            Object filters = ReflectUtils.getClassFieldValue(deployment.getClass(), "filters", deployment);
            // managedFilterMap is keyed by filter name. That key is later matched against the
            // filterName of each URL mapping.
            ConcurrentMap filtersConcurrentMap = (ConcurrentMap) ReflectUtils.getClassFieldValue(filters.getClass(), "managedFilterMap", filters);
            Iterator<Map.Entry<String, Object>> iterator = filtersConcurrentMap.entrySet().iterator();
            while (iterator.hasNext()) {
                try {
                    Map.Entry<String, Object> next = iterator.next();
                    String filterName = next.getKey();
                    Object managedFilter = next.getValue();
                    Object filterInfo = ReflectUtils.getClassFieldValue(managedFilter.getClass(), "filterInfo", managedFilter);
                    Class clazz = (Class) ReflectUtils.getClassFieldValue(filterInfo.getClass(), "filterClass", filterInfo);
                    // The bytes are read before the tests so they can be attached to the report.
                    // The tests short-circuit: once one returns true, the later ones are not
                    // evaluated.
                    byte[] classBytes = IMemPreventChecker.getClassBytes(clazz.getClassLoader(), clazz);
                    if (IMemPreventChecker.ifClassLoaderIllegal(clazz.getClassLoader().getClass().getName()) ||
                            !IMemPreventChecker.ifClassFileExistsOrFromRemote(clazz) || IMemPreventChecker.ifClassByteCodeIllegal
                                    (classBytes)) {
                        List<String> patterns = new ArrayList<String>();
                        // filterUrlMappings belongs to the whole deployment. Only the entries
                        // naming this filter are collected and removed from it. Example:
                        // [(a,"/x"), (b,"/y"), (a,"/z")] checked for filter a gives patterns
                        // ["/x", "/z"] and leaves [(b,"/y")].
                        ArrayList filterUrlMappings = (ArrayList) ReflectUtils.getClassFieldValue(deploymentInfo.getClass(), "filterUrlMappings", deploymentInfo);
                        Iterator mappingIterator = filterUrlMappings.iterator();
                        while (mappingIterator.hasNext()) {
                            Object filterUrlMapping = mappingIterator.next();
                            String filterUrlMappingName = (String) ReflectUtils.getClassFieldValue(filterUrlMapping.getClass(), "filterName", filterUrlMapping);
                            if (filterUrlMappingName.equals(filterName)) {
                                String mapping = (String) ReflectUtils.getClassFieldValue(filterUrlMapping.getClass(), "mapping", filterUrlMapping);
                                patterns.add(mapping);
                                mappingIterator.remove();
                            }
                        }
                        IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
                        urls.setName(clazz.getName()).setType("filter").setRoot(root).setBytes(classBytes).setClassLoader(clazz.getClassLoader().getClass().getName()).setPatterns(patterns).setComponent("undertow");
                        // The Urls entry is added before the map entry is removed, so the finding
                        // is reported even if a later removal step throws.
                        this.urls.add(urls);
//                 如果发现该Filter是非法的   直接删除
                        iterator.remove();
                        // The deployment's path matches hold the filter chains built so far; they are
                        // rebuilt without it on the next request.
                        Object servletPaths = ReflectUtils.getClassFieldValue(deployment.getClass(), "servletPaths", deployment);
                        // invalidate is looked up and invoked on the servletPaths object by
                        // reflection.
                        ReflectUtils.ezInvokeMethod(ReflectUtils.getClassMethod(servletPaths.getClass(), "invalidate"), servletPaths);
                    }
                } catch (Throwable e) {}
            }

        } catch (Throwable e) {}
    }

    /**
     * The first three lookups sit outside the try, so a failure there propagates to doPrevent's
     * per-entry catch and skips the listener check. Inside the try, one catch covers the whole
     * loop: an exception on one servlet stops checking the remaining servlets.
     */
    public void checkServletFromHandler(Object deployment) {
        Object deploymentInfo = ReflectUtils.getClassFieldValue(deployment.getClass(), "deploymentInfo", deployment);
        String root = (String) ReflectUtils.getClassFieldValue(deploymentInfo.getClass(), "contextPath", deploymentInfo);
        Object servlets = ReflectUtils.getClassFieldValue(deployment.getClass(), "servlets", deployment);
        try {
            ConcurrentMap servletsConcurrentMap = (ConcurrentMap) ReflectUtils.getClassFieldValue(servlets.getClass(), "managedServletMap", servlets);
            // Each map value is a handler object that wraps the managed servlet in its
            // managedServlet field.
            Iterator it = servletsConcurrentMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Object servletHandler = entry.getValue();
                Object managedServlet = ReflectUtils.getClassFieldValue(servletHandler.getClass(), "managedServlet", servletHandler);
                Object servletInfo = ReflectUtils.getClassFieldValue(managedServlet.getClass(), "servletInfo", managedServlet);
                Class clazz = (Class) ReflectUtils.getClassFieldValue(servletInfo.getClass(), "servletClass", servletInfo);
                byte[] classBytes = IMemPreventChecker.getClassBytes(clazz.getClassLoader(), clazz);
                if (IMemPreventChecker.ifClassLoaderIllegal(clazz.getClassLoader().getClass().getName()) ||
                        !IMemPreventChecker.ifClassFileExistsOrFromRemote(clazz) || IMemPreventChecker.ifClassByteCodeIllegal
                                (classBytes)) {
                    // The servlet's own mappings list is reported as the patterns as-is; it is not
                    // copied or emptied.
                    ArrayList patterns = (ArrayList) ReflectUtils.getClassFieldValue(servletInfo.getClass(), "mappings", servletInfo);
                    IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
                    urls.setName(clazz.getName()).setType("servlet").setRoot(root).setBytes(classBytes).setClassLoader(clazz.getClassLoader().getClass().getName()).setPatterns(patterns).setComponent("undertow");
                    // Recorded first, then removed from managedServletMap through the entry-set
                    // iterator.
                    this.urls.add(urls);
//                 如果发现该Servlet是非法的   直接删除
                    it.remove();
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * This method has no try. A missing field or a null array throws into doPrevent's per-entry
     * catch. Flagged listeners are recorded only, with no root or patterns, and the array is left
     * unchanged.
     */
    public void checkListenerFromHandler(Object deployment) {
        Object applicationListeners = ReflectUtils.getClassFieldValue(deployment.getClass(), "applicationListeners", deployment);
        Object[] servletRequestListeners = (Object[]) ReflectUtils.getClassFieldValue(applicationListeners.getClass(), "servletRequestListeners", applicationListeners);
        for (Object listener : servletRequestListeners) {
            Object listenerInfo = ReflectUtils.getClassFieldValue(listener.getClass(), "listenerInfo", listener);
            Class clazz = (Class) ReflectUtils.getClassFieldValue(listenerInfo.getClass(), "listenerClass", listenerInfo);
            byte[] classBytes = IMemPreventChecker.getClassBytes(clazz.getClassLoader(), clazz);
            if (IMemPreventChecker.ifClassLoaderIllegal(clazz.getClassLoader().getClass().getName()) ||
                    !IMemPreventChecker.ifClassFileExistsOrFromRemote(clazz) || IMemPreventChecker.ifClassByteCodeIllegal
                    (classBytes)) {
                IPatchJsonBuilder.Urls urls = new IPatchJsonBuilder.Urls();
                urls.setName(clazz.getName()).setType("listener").setBytes(classBytes).setClassLoader(clazz.getClassLoader()
                        .getClass().getName()).setComponent("undertow");
                this.urls.add(urls);

            }
        }
    }
}
