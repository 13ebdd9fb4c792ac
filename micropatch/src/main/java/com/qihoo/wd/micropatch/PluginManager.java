/*
 * Loads patch plugins from a map of class bytes, keeps them indexed, and answers whether a class
 * or match structure has a plugin for it. applyPluginBytes loads each plugin-like entry through a
 * new class loader, then registerPlugin files it in pluginsByKey under its id, class name and
 * match keys, and enablePlugin adds it and its referenced plugins to pluginIds. The lookup methods
 * build keys with TypeNames from a Class or a PluginMatchStructure and probe pluginsByKey. A
 * daemon refresh thread rereads the runtime bytes on a timer, reloads plugins whose bytes changed,
 * retransforms loaded classes and recomputes each plugin's spy handler state. transformedClasses
 * records instrumented target classes; a plugin's target entries are dropped whenever it is loaded
 * or unloaded, so those classes count as not yet transformed.
 */
package com.qihoo.wd.micropatch;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.qihoo.wd.micropatch.advice.TypeNames;
import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.ipatch.ExtIPatchPlugin;
import com.qihoo.wd.micropatch.ipatch.IPatchPlugin;
import com.qihoo.wd.micropatch.ipatch.PatchAssistImpl;
import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;
import com.qihoo.wd.micropatch.ipatch.hook.PluginDetail;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPrevent;
import com.qihoo.wd.micropatch.ipatch.mem.IMemPreventManager;
import com.qihoo.wd.micropatch.ipatch.message.IPatchMsgBuilder;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.spy.Spy;
import com.qihoo.wd.micropatch.spy.SpyHandler;
import com.qihoo.wd.micropatch.xml.PluginInfo;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Mutable state is shared between the caller's thread and the refresh thread; only loadPluginClass
 * and release are synchronized.
 */
public class PluginManager {
    /**
     * Set true by initPlugins once the initial bytes are applied, and back to false if that pass
     * throws.
     */
    boolean initialized = false;
    private static Logger logger = LogFactory.getLogger(PluginManager.class);
    /**
     * Every loaded plugin instance in registration order, enabled or not; unloadPlugin removes
     * entries by plugin id.
     */
    private volatile ArrayList plugins = new ArrayList();

    /**
     * Ids of enabled plugins, including referenced plugins pulled in by enablePlugin; getPlugins
     * and refreshAllPluginStates walk this list in order.
     */
    private volatile ArrayList pluginIds = new ArrayList();

    private volatile ArrayList pendingPluginIds = new ArrayList();
    /**
     * Referenced plugin id to merged PluginDetail, accumulated across every enablePlugin call and
     * never cleared in this class.
     */
    HashMap refPluginDetails = new HashMap();
    /**
     * One plugin appears here under several keys: its id, its class name and each of its match
     * keys. A later plugin with the same key replaces the earlier mapping.
     */
    public volatile ConcurrentHashMap pluginsByKey = new ConcurrentHashMap();


    /**
     * Target class name to true; only presence matters to isClassTransformed.
     */
    private volatile ConcurrentHashMap transformedClasses = new ConcurrentHashMap();
    /**
     * Match key to the set of plugin ids whose runtime info lists that key; filled by
     * buildMatchKeyMap and read by collectMatchedKeys.
     */
    private volatile ConcurrentHashMap pluginIdsByMatchKey = new ConcurrentHashMap();

    /**
     * Snapshot of the full map given to the last applyPluginBytes call. An entry missing here
     * counts as new, an entry with different bytes counts as changed.
     */
    HashMap lastPluginBytes = new HashMap();

    /**
     * Holds at most one entry, written for five seconds; syncDebugLevel uses the "debug" key to
     * skip its check while a recent raise is still cached.
     */
    private static Cache cache = CacheBuilder.newBuilder()
            .maximumSize(1)
            .initialCapacity(1)
            .expireAfterWrite(5L, TimeUnit.SECONDS)
            .concurrencyLevel(Runtime.getRuntime().availableProcessors())
            .build();

    /**
     * Seconds between refresh cycles while the debug level is 0; replaced by the runtime info
     * value after each runtime refresh.
     */
    private volatile int refreshSecs = 30;
    /**
     * Seconds between cycles while the debug level is above 0.
     */
    private volatile int debugIntervalSecs = 10;


    private final Configuration cfg;
    private Instrumentation inst = null;
    /**
     * Decimal text of the instrumentation object's mNativeAgent long, read by reflection in the
     * constructor. It is static so the static PluginLoadHelper can pass it to one plugin id in
     * initPlugin.
     */
    private static String nativeAgentPtr;
    private Thread refreshThread;
    private Thread statusThread;
    private Thread idleThread;
    private Thread memThread;

    /**
     * Builds a new list by walking pluginIds and keeping ids that currently resolve in
     * pluginsByKey, so the result holds enabled, registered plugins in enable order and skips ids
     * whose plugin is gone.
     */
    public ArrayList getPlugins(){
        ArrayList retPlugins = new ArrayList();

        for (String pluginId : (ArrayList<String>) pluginIds) {
            ExtIPatchPlugin plugin = (ExtIPatchPlugin)pluginsByKey.get(pluginId);
            if (plugin != null) {
                retPlugins.add(plugin);
            }
        }
        return retPlugins;
    }

    /**
     * Returns the live list itself, so callers see, and can change, later registrations and
     * unloads.
     */
    public ArrayList getLoadedPlugins(){
        return this.plugins;
    }
    /**
     * Starts no threads and reads no native pointer; only mode "jar-check" builds the match key
     * index for collectMatchedKeys.
     */
    public PluginManager(Configuration cfg, String mode) {
        this.cfg = cfg;
        if (mode.equals("jar-check")) {
            buildMatchKeyMap();
        }
    }

    /**
     * Any non-empty mode starts the refresh and memory threads as daemon threads, so they do not
     * keep the JVM running. Every Throwable in here is swallowed, so a reflection failure leaves
     * nativeAgentPtr unset while the threads already started keep running.
     */
    public PluginManager(Configuration cfg, Instrumentation inst, String mode) {
        this.cfg = cfg;
        this.inst = inst;
        try {
            if (!mode.equals("")) {
                //init refresh thread
                refreshThread = new Thread(new RefreshTask(cfg));
                refreshThread.setDaemon(true);
                refreshThread.start();

                memThread = new Thread(new MemPreventTask());
                memThread.setDaemon(true);
                memThread.start();

                if (inst != null) {
                    // getDeclaredField looks only at the runtime class of the Instrumentation
                    // object; if it has no such field the NoSuchFieldException lands in the empty
                    // catch.
                    Field field = inst.getClass().getDeclaredField("mNativeAgent");
                    field.setAccessible(true);
                    long mNativeAgent = field.getLong(inst);
                    nativeAgentPtr = Long.toString(mNativeAgent);
                }
            }
        }catch (Throwable t){
        }
    }



    /**
     * ConcurrentHashMap.put returns the previous value, so the first marking yields null and any
     * later one yields true.
     */
    public Boolean markClassTransformed(String classStr) {
        return (Boolean)transformedClasses.put(classStr, true);
    }

    public Boolean isClassTransformed(String classStr) {
        return transformedClasses.containsKey(classStr);
    }

    /** sync log's debug level **/
    public void syncDebugLevel() {

        // Only raises the logging level, never lowers it. Example: logging at 1, runtime says 3:
        // the level becomes 3 and "debug" is cached; calls within five seconds skip the check, and
        // after expiry 3 is not above 3, so nothing changes until the runtime asks for more.
        try{
            Integer debugFlag = (Integer) cache.getIfPresent("debug");
            if (debugFlag == null) {
                int runtimeDebugLevel = RuntimeInfo.getRuntimeInfo().getDebugLevel();
                if (runtimeDebugLevel > LogAttributes.getDebugLevel()) {
                    cache.put("debug", runtimeDebugLevel);
                    LogAttributes.setDebugLevel(runtimeDebugLevel);
                }
            }
        }catch(Throwable t){

        }
    }

    public void refreshPlugin(String pluginId){
        refreshPluginState(pluginId, true);
    }
    /** status task **/
    public void refreshPluginState(String pluginId, boolean need){
        // Every Throwable is swallowed, so a plugin whose refresh fails keeps its previous handler
        // state.
        try{
            RuntimeInfo runtimeInfo = RuntimeInfo.getRuntimeInfo();

            // Ids with this prefix skip the runtime config and root checks: their handler, if any,
            // is enabled and given state 1.
            if(pluginId.startsWith("0000")){
                logger.debug("pre refresh:"+pluginId);
                SpyHandler spyHandler = Spy.getHandler(pluginId);
                if(spyHandler != null) {
                    spyHandler.Enable();
                    spyHandler.setState(1);
                    Spy.addHandler(pluginId, spyHandler);
                }
                return;
            }

            // A plugin missing from runtime info gets a default PluginInfo, so its enable flag and
            // return state still drive the handler.
            PluginInfo pl = runtimeInfo.getPluginViaId(pluginId);
            if (pl == null) {
                pl = PluginInfo.createDefault(pluginId);
            }
            PatchAssistImpl patchAssist = PatchAssistImpl.getPatchAssistImpl();
            int enabledRoots = 0;
            String mainPluginId = null;
            // Ids in pluginIds with no registered plugin are left untouched.
            ExtIPatchPlugin ipatchPlugin = (ExtIPatchPlugin) pluginsByKey.get(pluginId);

            if(ipatchPlugin == null){
                return;
            }
            // A plugin with no root ids counts as having one enabled root, so it is never forced
            // to state 0 below; empty root ids are skipped in the loop.
            if(ipatchPlugin.getRootPluginId().size() == 0){
                enabledRoots++;
            }
            for(String mainId : (ArrayList<String>)ipatchPlugin.getRootPluginId()){
                if(mainId.length() == 0)
                    continue;

                if(patchAssist.isPatchEnable(mainId, 1)){
                    enabledRoots++;
                }
            }


            SpyHandler spyHandler = Spy.getHandler(pluginId);
            if (spyHandler != null) {

                // The handler is mutated in place and then re-added under the same id.
                if (pl.isEnable()) {
                    spyHandler.Enable();
                } else {
                    spyHandler.Disable();
                }
                spyHandler.setState(pl.getReturnState());
                    // State 0 overrides the configured return state only when no root is enabled
                    // and the plugin itself is not enabled. Example: roots "A" and "B" both
                    // disabled and the plugin disabled give state 0; if "B" is enabled,
                    // getReturnState stands.
                    if(enabledRoots == 0 && !patchAssist.isPatchEnable(pluginId, 1)){
                        spyHandler.setState(0);
                    }
                    Spy.addHandler(pluginId, spyHandler);
            }
        }catch(Throwable t){

        }
    }

    /** status task **/
    public void refreshAllPluginStates(){

        // Walks the live pluginIds list, which enablePlugin and unloadPlugin can change from
        // another thread.
        for (String pluginId : (ArrayList<String>) pluginIds) {
            refreshPluginState(pluginId, false);
        }
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Registers without enabling; enablePlugin decides separately whether the id enters pluginIds.
     */
    public void registerPlugin(ExtIPatchPlugin plugin){
        plugins.add(plugin);
        pluginsByKey.put(plugin.getPluginId(), plugin);
        pluginsByKey.put(plugin.getClass().getName(), plugin);
        for(String key :(HashSet<String>) plugin.getMatchKeys()){
            pluginsByKey.put(key, plugin);
        }
    }

    public boolean initPlugins(HashMap allByteCode){
        // Only the key index is cleared; plugins, pluginIds and lastPluginBytes keep their
        // contents, so entries whose bytes match the snapshot are not loaded again.
        pluginsByKey.clear();
        try {
            long t1 = System.nanoTime();
            // The "init" action tells applyPluginBytes not to retransform already loaded classes.
            applyPluginBytes(allByteCode, "init");
            long t2 = System.nanoTime();
            logger.debug(String.format("=====结束遍历微补配置=====[%d]", t2 - t1));

            initialized = true;
            // A failure to send the init message is only logged; it does not reset initialized or
            // change the return value.
            try {
                IPatchMsgBuilder builder = new IPatchMsgBuilder(new PatchAssistImpl());
                builder.confirmTags("init", Configuration.getConfiguration(new HashMap()).getValue("patch"));
                builder.send();
            } catch (Throwable t) {

                logger.debug(t, "PluginManager init failed");
            }


        } catch (Exception ex) {
            initialized = false;
            logger.debug(ex);
            return false;
        }
        return true;
    }

    public void enablePlugin(ExtIPatchPlugin plugin){
        //check plugin config enable or not
        if(plugin == null) return;
        // Plugins switched off in the configuration are neither added to pluginIds nor merged into
        // the reference details.
        if(!this.cfg.isPluginEnable(plugin.getPluginId())) {
            return;
        }
        try {
            // The contains check keeps each id in pluginIds at most once.
            if (!pluginIds.contains(plugin.getPluginId())) {
                pluginIds.add(plugin.getPluginId());
            }
        }catch (Throwable t){

        }

        // Merges this plugin's references into refPluginDetails: block stays true once any
        // referrer sets it, and rootPluginId is overwritten by the plugin enabled last. A new key
        // stores the plugin's own PluginDetail object, so later writes to rootPluginId change that
        // object.
        for (Map.Entry<String, PluginDetail> entry : (Set<Map.Entry<String, PluginDetail>>) plugin.getRefPluginsDetail().entrySet()) {
                if (refPluginDetails.containsKey(entry.getKey())) {
                    PluginDetail refpluginDetail = (PluginDetail)refPluginDetails.get(entry.getKey());
                    if (entry.getValue().block)
                        refpluginDetail.block = true;
                    refpluginDetail.rootPluginId = plugin.getPluginId();
                    refPluginDetails.put(entry.getKey(), refpluginDetail);
                } else {
                    PluginDetail refpluginDetail = entry.getValue();
                    refpluginDetail.rootPluginId = plugin.getPluginId();
                    refPluginDetails.put(entry.getKey(), refpluginDetail);
                }
            }
        // Walks all accumulated references, not only this plugin's: each referenced plugin already
        // registered gets its root id set and joins pluginIds, while unregistered ones are skipped
        // until a later enable pass finds them.
        for (Map.Entry<String, PluginDetail> entry : (Set<Map.Entry<String, PluginDetail>>) refPluginDetails.entrySet()) {
            try {
                ExtIPatchPlugin p = getPluginById(entry.getKey());
                if (p == null) continue;
                p.setRootPluginId(entry.getValue().rootPluginId);
                if (!pluginIds.contains(entry.getKey())) {
                    pluginIds.add(entry.getKey());
                }
            }
            catch (Throwable t) {
            }
        }
    }

    /**
     * Runs enablePlugin over every loaded plugin, which repeats the reference merge; pluginIds
     * itself gains no duplicates.
     */
    public void enableAllPlugins(){
        for(ExtIPatchPlugin plugin: (ArrayList<ExtIPatchPlugin>)plugins){
            //check plugin config enable or not
            if(!this.cfg.isPluginEnable(plugin.getPluginId())) {
                continue;
            }
            enablePlugin(plugin);
        }

    }

    /**
     * Synchronized, so only one plugin class is loaded at a time. Results: OK when the version
     * matches and init succeeds, DISABLED when the instance is made but rejected, FAILED with a
     * null plugin when no class is found or anything throws.
     */
    private synchronized LoadResult loadPluginClass(String className, HashMap allByteCode) {
        try {
            // A new loader per call, built from the whole map, so a reloaded plugin is a different
            // Class from its earlier version and the other entries resolve through the same
            // loader.
            PluginClassLoader loader = PluginLoader.createLoaderFromMap(allByteCode);
            Class pluginClass = loader.loadClass(className, false);
            if (pluginClass != null) {
                // The plugin's own reflection into JDK classes (e.g. FileWrite's UnixPath) needs
                // the JDK's packages opened to its loader too.
                PatchAgent.openModules(inst, pluginClass);
                // newInstance needs an accessible no-argument constructor; any failure here
                // becomes FAILED through the catch.
                ExtIPatchPlugin ipatchPlugin = (ExtIPatchPlugin) pluginClass.newInstance();
                ipatchPlugin.setMpHome(cfg.getMPHome());

                // Init runs only after the version check passes, because && stops at the first
                // false.
                if (PluginLoadHelper.checkAgentVersion(ipatchPlugin) && PluginLoadHelper.initPlugin(ipatchPlugin)) {
                    return LoadResult.createOk(ipatchPlugin);
                } else {
                    return LoadResult.createDisabled(ipatchPlugin);
                }
            } else {
                logger.debug(" pm load failed");
                return LoadResult.createFailed(null);
            }
        }catch (Throwable t){
            logger.debug(t, "load plugin");
            return LoadResult.createFailed(null);
        }
    }

    private static class PluginLoadHelper {
        /**
         * Returns false both on a version mismatch, which is logged as an error, and on any
         * exception during the check.
         */
        private static boolean checkAgentVersion(IPatchPlugin plugin) {
            try {
                if (isVersionCompatible(plugin.getVersion(), Configuration.getConfiguration(new HashMap()).getAgentCoreVersion())) {
                    return true;
                }
                String pluginId = plugin.getPluginId();
                logger.error("[-] plugin " + pluginId + " 和当前 agent 版本不兼容!!!");
                return false;
            }catch (Exception e){
                logger.fatal(e);
            }
            return false;
        }

        /**
         * Compares the first two dot-separated parts as strings. Example: "2.3.1" against "2.3.9"
         * passes, "2.3" against "2.4" fails, "02.3" against "2.3" fails. A version with no dot
         * throws ArrayIndexOutOfBoundsException, which checkAgentVersion catches as false.
         */
        private static boolean isVersionCompatible(String pluginVersion, String agentVersion) {
            String[] pluginParts = pluginVersion.split("\\.");
            String[] agentParts = agentVersion.split("\\.");

            return ((pluginParts[0].equals(agentParts[0])) && (pluginParts[1].equals(agentParts[1])));
        }

        /**
         * One plugin id receives nativeAgentPtr, every other plugin gets an empty string; an
         * exception counts as a failed init and leads to DISABLED.
         */
        private static boolean initPlugin(ExtIPatchPlugin plugin) {
            try {
                if (plugin.getPluginId().equals("300014")) {
                    return plugin.init(nativeAgentPtr);
                } else {
                    return plugin.init("");
                }
            }catch (Exception e){
                logger.fatal(e);
            }
            return false;
        }
    }
    /** applyPluginBytes method is used to load plugins from JAR package file **/
    public void applyPluginBytes(HashMap allByteCode, String action) {
        // Set when any plugin is newly loaded or reloaded with status OK; gates the retransform at
        // the end.
        boolean retrans = false;
        for (Object entry : allByteCode.entrySet()) {
            Map.Entry ent = (Map.Entry) entry;
            String entryKey = (String) ent.getKey();
            if (entryKey == null) continue;
            byte[] newBytes = (byte[]) ent.getValue();
            // Null means the entry was not in the previous snapshot, which is the case for every
            // entry on the first pass.
            byte[] lastBytes = (byte[]) lastPluginBytes.get(entryKey);
            // Entries whose names end in "Plugin" or "Checker", or that runtime.xml names as a
            // plugin, are treated as plugin classes. Other entries, such as runtime.xml, stay in
            // the map only so the loader can resolve them.
            if (!entryKey.endsWith("Plugin") && !entryKey.endsWith("Checker")
                    && RuntimeInfo.getRuntimeInfo().getPluginViaName(entryKey) == null) continue;
            // The runtime config is looked up with slashes turned into dots, while the loader gets
            // the name as stored in the map.
            String className = entryKey;
            RuntimeInfo runtimeInfo = RuntimeInfo.getRuntimeInfo();
            String binKey = className.replaceAll("/", ".");
            PluginInfo pl = runtimeInfo.getPluginViaName(binKey);
            logger.debug("will check:" + binKey, 7);
            // A plugin disabled in the config is skipped, yet the snapshot at the end still
            // records its bytes, so on the next pass it is treated as already seen.
            if (pl != null && !pl.isEnable()) {
                continue;
            }

            //if class is not exists, then loading it
            if (lastBytes == null) {

                // First load: DISABLED and FAILED results are both dropped without registering
                // anything.
                LoadResult loadResult = loadPluginClass(className, allByteCode);
                ExtIPatchPlugin ipatchPlugin = loadResult.plugin;   //加载插件
                int status = loadResult.status;
                if (status != LoadResult.STATUS_OK) continue;
                if (ipatchPlugin != null) {
                    registerPlugin(ipatchPlugin);   //注册插件
                    enablePlugin(ipatchPlugin);   //启用插件
                }

                if (ipatchPlugin != null) {
                    // Dropping each target class from transformedClasses makes it count as
                    // untransformed, so it can be instrumented with the new plugin.
                    List matchList = Arrays.asList(loadResult.plugin.getMatchStructure());
                    Iterator matchIt = matchList.iterator();
                    while (matchIt.hasNext()) {
                        PluginMatchStructure matchStructure = (PluginMatchStructure) matchIt.next();
                        String targetClazz = matchStructure.getJavaClassName();
                        transformedClasses.remove(targetClazz);
                    }

                }

                retrans = true;

            } else {
                //compare newBytes and lastBytes, if different then reload the plugin
                if (!Arrays.equals(lastBytes, newBytes)) {
                    //class is changed, then reload it and reset to runtime
                    LoadResult loadResult = loadPluginClass(className, allByteCode);
                    int status = loadResult.status ;
                    // A failed reload leaves the previously loaded plugin registered and active.
                    if (status == LoadResult.STATUS_FAILED) {
                        logger.debug("[插件加载失败]");
                        continue;
                    }
                    ExtIPatchPlugin ipatchPlugin = loadResult.plugin;
                    if (ipatchPlugin == null || status == LoadResult.STATUS_FAILED)
                        continue;

                    String pluginId = ipatchPlugin.getPluginId();


                    // A rejected new version unloads whatever is registered under its id and
                    // removes that id's spy handler.
                    if (status == LoadResult.STATUS_DISABLED) {
                        unloadPlugin(ipatchPlugin);
                        SpyHandler spyHandler = Spy.getHandler(pluginId);
                        if (spyHandler != null) {
                            Spy.removeHandler(pluginId);
                        }
                    }
                    else if(status == LoadResult.STATUS_OK) {

                        // The old instance is unloaded before the new one is registered, so no key
                        // keeps pointing at the old instance or its loader.
                        ExtIPatchPlugin oldPlugin = getPluginById(pluginId);
                        if (oldPlugin != null) {
                            unloadPlugin(oldPlugin);
                        }
                        registerPlugin(ipatchPlugin);
                        enablePlugin(ipatchPlugin);


                        if (ipatchPlugin != null) {

                            List matchList = Arrays.asList(loadResult.plugin.getMatchStructure());
                            Iterator matchIt = matchList.iterator();
                            while (matchIt.hasNext()) {
                                PluginMatchStructure matchStructure = (PluginMatchStructure) matchIt.next();
                                String targetClazz = matchStructure.getJavaClassName();
                                logger.debug("will retrans:" + targetClazz);

                                transformedClasses.remove(targetClazz);
                            }
                        }

                        retrans = true;

                    }
                }
            }
        }


        // Runs after every pass, so plugins the configuration has newly enabled are picked up even
        // if their bytes did not change.
        enableAllPlugins();
        //重新转换已加载的类
        if (retrans && inst != null && !action.equals("init")) {
            // Retransforms only on a refresh pass that loaded or reloaded something, and only with
            // an Instrumentation at hand.
            Class[] clazzes = inst.getAllLoadedClasses();
            PatchAgent.getPatchAgent().retransformLoadedClasses(clazzes);
        }
        // The snapshot becomes the whole input map, including non-plugin entries and entries
        // skipped above.
        lastPluginBytes.clear();
        lastPluginBytes.putAll(allByteCode);
    }

    /** isNeedTrans: 目标类文件是否需要插桩 **/
    public boolean isNeedTransWithClazz(Class clazz) {
        // Probes three kinds of key: the class itself, each directly declared interface, and the
        // direct superclass; interfaces of superclasses and deeper ancestors are not checked.
        String classKey = TypeNames.formatClassRef(clazz.getName());

        ExtIPatchPlugin plugin = (ExtIPatchPlugin) pluginsByKey.get(classKey);

        if (plugin != null) return true;

        //find in interfaces
        Class[] interfaces = clazz.getInterfaces();
        // getInterfaces returns an empty array rather than null for a class with no interfaces, so
        // the loop just does nothing.
        if (interfaces != null) {
            for (Class iface : interfaces) {
                if (iface != null) {
                    classKey = TypeNames.formatIfaces(iface.getName());
                    plugin = (ExtIPatchPlugin) pluginsByKey.get(classKey);
                    if (plugin != null) return true;
                }
            }
        }

        if(clazz.getSuperclass() != null && clazz.getSuperclass().getName() != null){
            classKey = TypeNames.formatExt(clazz.getSuperclass().getName());
            plugin = (ExtIPatchPlugin) pluginsByKey.get(classKey);
            if (plugin != null) return true;
        }

        return false;
    }

    /**
     * Checks only interface and superclass keys, each both bare and combined with the method name
     * and parameter descriptor; the class name itself is not probed here.
     */
    public boolean matchesStructure(PluginMatchStructure matchStructure) {
        // 返回匹配结果
        if (matchStructure == null) return false;

            String ifaceKey;
            //match key for interface
            for (String ifaceName : matchStructure.getJavaIfacesName().split(",")) {
                // Splitting an empty list on "," yields one empty name, so a structure with no
                // interfaces still makes one probe with an empty name.
                ifaceKey = TypeNames.formatIfaces(ifaceName);
                ExtIPatchPlugin plugin = (ExtIPatchPlugin) pluginsByKey.get(ifaceKey);
                if (plugin != null) {
                    return true;
                }
                ifaceKey = TypeNames.formatRule(
                        "",//className
                        matchStructure.getJavaMethodName(),//methodName
                        matchStructure.getJavaParamsDescriptor(),//paramsDescriptor
                        "",//extName
                        ifaceName,//ifaceName
                        ""//annotationName
                );
                plugin = (ExtIPatchPlugin) pluginsByKey.get(ifaceKey);
                if (plugin != null) {
                    return true;
                }
            }
            //match key for superclass
            String extKey ;
            // Same two probes per superclass name as for interfaces above.
            for (String extName : matchStructure.getJavaExtName().split(",")) {
                extKey = TypeNames.formatExt(extName);
                ExtIPatchPlugin plugin = (ExtIPatchPlugin) pluginsByKey.get(extKey);
                if (plugin != null) {
                    return true;
                }

                extKey = TypeNames.formatRule(
                        "",
                        matchStructure.getJavaMethodName(),
                        matchStructure.getJavaParamsDescriptor(),
                        extName,
                        "",
                        ""
                );
                plugin = (ExtIPatchPlugin) pluginsByKey.get(extKey);
                if (plugin != null) return true;
            }

        return false;
    }


    /**
     * Checks keys from most to least specific and returns on the first hit: class plus method,
     * bare class, then each interface and each superclass, bare and with the method.
     */
    public boolean isNeedTransWithStructure(PluginMatchStructure matchStructure) {
        // 返回匹配结果
        String key = TypeNames.formatRule(
                matchStructure.getJavaClassName(),//className
                matchStructure.getJavaMethodName(),//methodName
                matchStructure.getJavaParamsDescriptor(),//paramsDescriptor
                "",//extName
                "",//ifaceName
                ""//annotationName
        );
        //match key for class and method name
        ExtIPatchPlugin plugin = (ExtIPatchPlugin) pluginsByKey.get(key);

        if (plugin != null) {
            return true;
        }
        // An empty class name skips the bare class probe; the class plus method probe above has
        // already run with it.
        if (!matchStructure.getJavaClassName().equals("")){
            key = TypeNames.formatClassRef(matchStructure.getJavaClassName());
            plugin = (ExtIPatchPlugin) pluginsByKey.get(key);
            if (plugin != null) {
                return true;
            }
        }

        // From here on the probes match matchesStructure exactly.
        String ifaceKey;
        //match key for interface
        for (String ifaceName : matchStructure.getJavaIfacesName().split(",")) {
            ifaceKey = TypeNames.formatIfaces(ifaceName);
            plugin = (ExtIPatchPlugin) pluginsByKey.get(ifaceKey);
            if (plugin != null) {
                return true;
            }
            ifaceKey = TypeNames.formatRule(
                    "",//className
                    matchStructure.getJavaMethodName(),//methodName
                    matchStructure.getJavaParamsDescriptor(),//paramsDescriptor
                    "",//extName
                    ifaceName,//ifaceName
                    ""//annotationName
            );
            plugin = (ExtIPatchPlugin) pluginsByKey.get(ifaceKey);
            if (plugin != null) {
                return true;
            }
        }
        //match key for superclass
        String extKey ;
        // Superclass names are split the same way, so an empty value still gives one probe.
        for (String extName : matchStructure.getJavaExtName().split(",")) {
            extKey = TypeNames.formatExt(extName);
            plugin = (ExtIPatchPlugin) pluginsByKey.get(extKey);
            if (plugin != null) {
                return true;
            }
            extKey = TypeNames.formatRule(
                    "",
                    matchStructure.getJavaMethodName(),
                    matchStructure.getJavaParamsDescriptor(),
                    extName,
                    "",
                    ""
            );
            plugin = (ExtIPatchPlugin) pluginsByKey.get(extKey);
            if (plugin != null) {
                return true;
            }
        }
        return false;
    }



    /**
     * Synchronized with loadPluginClass, so no load runs during teardown. The interrupts share one
     * try block, so the first one that throws, for example on a thread field that is still null,
     * skips those after it.
     */
    public synchronized void release() {
        try {
            clearPlugins();
            refreshThread.interrupt();
            memThread.interrupt();
            statusThread.interrupt();
            idleThread.interrupt();
        }catch(Throwable t){
        }
        try {
            // logger is static, so clearing it affects every PluginManager instance, not just this
            // one.
            logger = null;
            refreshThread = null;
            statusThread = null;
            idleThread = null;
            memThread = null;
        }catch (Throwable t){
        }
    }

    /**
     * Works with any key of pluginsByKey, so a class name or match key also finds the plugin.
     */
    public ExtIPatchPlugin getPluginById(String pid){
        return (ExtIPatchPlugin) pluginsByKey.get(pid);
    }

    /**
     * Unlike the boolean checks, only method-level keys are tried, and the plugin itself is
     * returned so the caller knows which one applies. Order: class plus method, then each
     * interface plus method, then each superclass plus method; null when none matches.
     */
    public ExtIPatchPlugin findPluginForStructure(PluginMatchStructure matchStructure) {
        // 返回匹配结果
        String key = TypeNames.formatRule(
                matchStructure.getJavaClassName(),//className
                matchStructure.getJavaMethodName(),//methodName
                matchStructure.getJavaParamsDescriptor(),//paramsDescriptor
                "",//extName
                "",//ifaceName
                ""//annotationName
        );
        //match key for class and method name
        ExtIPatchPlugin plugin = (ExtIPatchPlugin) pluginsByKey.get(key);
        if (plugin != null) {
            return plugin;
        }
        String ifaceKey;
        //match key for interface
        for (String ifaceName : matchStructure.getJavaIfacesName().split(",")) {
            // Empty names are skipped here, so an empty interface list makes no probe.
            if (ifaceName.equals(""))continue;
            ifaceKey = TypeNames.formatRule(
                    "",//className
                    matchStructure.getJavaMethodName(),//methodName
                    matchStructure.getJavaParamsDescriptor(),//paramsDescriptor
                    "",//extName
                    ifaceName,//ifaceName
                    ""//annotationName
            );
            plugin = (ExtIPatchPlugin) pluginsByKey.get(ifaceKey);
            if (plugin != null) {
                return plugin;
            }
        }
        //match key for superclass
        String extKey ;
        // Empty superclass names are skipped the same way.
        for (String extName : matchStructure.getJavaExtName().split(",")) {
            if (extName.equals(""))continue;

            extKey = TypeNames.formatRule(
                    "",//className
                    matchStructure.getJavaMethodName(),//methodName
                    matchStructure.getJavaParamsDescriptor(),//paramsDescriptor
                    extName,//extName
                    "",//ifaceName
                    ""//annotationName
            );
            plugin = (ExtIPatchPlugin) pluginsByKey.get(extKey);
            if (plugin != null) {
                return plugin;
            }
        }
        return null;
    }

    public void clearPlugins(){
        if(plugins != null){
            // iterate over a copy: unloadPlugin removes entries from plugins
            for(ExtIPatchPlugin plugin: new ArrayList<ExtIPatchPlugin>(plugins)){
                try {
                    // Each unload runs in its own try, so one failing plugin does not stop the
                    // rest.
                    unloadPlugin(plugin);
                }catch(Throwable t){

                }
            }
            try {
                // Clears both collections even when some unloads failed, so no plugin stays
                // reachable through them.
                plugins.clear();
                pluginsByKey.clear();
            }catch(Throwable t){

            }
        }
    }

    /**
     * Plugins not loaded through a PluginClassLoader fail the cast, and the ClassCastException is
     * swallowed.
     */
    public static void releaseClassLoader(ExtIPatchPlugin ipatchPlugin) {
        try {
            ((PluginClassLoader) ipatchPlugin.getClass().getClassLoader()).releaseResources();
        } catch (Throwable t) {}
    }

    /** 卸载插件**/
    public void unloadPlugin(ExtIPatchPlugin plugin){
        // Removes a plugin in four passes, each in its own try: every instance in plugins with the
        // same id, whatever is registered under the id, whatever is registered under the class
        // name, and the keys of the given instance. The passes cover cases where these differ, for
        // example an old instance under the id and a new one under the class name. The same
        // instance can get its logger cleared and loader released more than once.
        String pluginId = plugin.getPluginId();
        String clazzName = plugin.getClass().getName();
        pluginIds.remove(pluginId);
        //remove from plugins and transformedClasses
        // iterate over a copy: matching entries are removed from plugins
        for (ExtIPatchPlugin loaded : new ArrayList<ExtIPatchPlugin>(plugins)) {
                // Iterates a copy because matching entries are removed from plugins during the
                // loop.
                try {
                    if(loaded == null)
                        continue;
                    String pId = loaded.getPluginId();
                    if (pId.equals(pluginId)) {
                        List matchList = Arrays.asList(loaded.getMatchStructure());
                        Iterator matchIt = matchList.iterator();
                        while (matchIt.hasNext()) {
                            PluginMatchStructure matchStructure = (PluginMatchStructure) matchIt.next();
                            String targetClazz = matchStructure.getJavaClassName();
                            transformedClasses.remove(targetClazz);
                        }
                        plugins.remove(loaded);
                        clearLoggerField(loaded);
                        releaseClassLoader(loaded);
                    }
                }catch(Throwable t){

                }
            }
        //remove from pluginsByKey
        try {
            // The instance registered under the id can differ from the one passed in, so its own
            // match keys are removed too.
            ExtIPatchPlugin registered = (ExtIPatchPlugin) this.pluginsByKey.get(pluginId);
            if (registered != null) {
                this.pluginsByKey.remove(registered.getPluginId());
                this.pluginsByKey.remove(registered.getClass().getName());

                List matchList = Arrays.asList(registered.getMatchStructure());
                Iterator matchIt = matchList.iterator();
                while (matchIt.hasNext()) {
                    PluginMatchStructure matchStructure = (PluginMatchStructure) matchIt.next();
                    String targetClazz = matchStructure.getJavaClassName();
                    transformedClasses.remove(targetClazz);
                }
                for (String matchKey : (HashSet<String>) registered.getMatchKeys()) {
                    this.pluginsByKey.remove(matchKey);
                }
                clearLoggerField(registered);
                releaseClassLoader(registered);
            }
        }catch(Throwable t){

        }
        //remove the plugin registered under the class name
        try{
            // By now the id and match keys of the id-registered plugin are gone; this finds a
            // different instance that still owns the class name key.
            ExtIPatchPlugin registered = (ExtIPatchPlugin) this.pluginsByKey.get(clazzName);
            if (registered != null) {

                pluginIds.remove(registered.getPluginId());
                this.pluginsByKey.remove(registered.getPluginId());
                this.pluginsByKey.remove(registered.getClass().getName());

                List matchList = Arrays.asList(registered.getMatchStructure());
                Iterator matchIt = matchList.iterator();
                while (matchIt.hasNext()) {
                    PluginMatchStructure matchStructure = (PluginMatchStructure) matchIt.next();
                    String targetClazz = matchStructure.getJavaClassName();
                    transformedClasses.remove(targetClazz);
                }
                for (String matchKey : (HashSet<String>) registered.getMatchKeys()) {
                    this.pluginsByKey.remove(matchKey);
                }
                clearLoggerField(registered);
                releaseClassLoader(registered);
            }
        }catch (Throwable t){

        }
        //unload plugin
        try {
            // Last pass uses the given instance's own id, class name and match keys, covering keys
            // the earlier passes missed.
            this.pluginsByKey.remove(pluginId);
            this.pluginsByKey.remove(clazzName);
            for (String matchKey : (HashSet<String>) plugin.getMatchKeys()) {
                this.pluginsByKey.remove(matchKey);
            }
            clearLoggerField(plugin);
            releaseClassLoader(plugin);
        }catch(Throwable t){

        }
    }
    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones,
     * and throws NoSuchFieldException rather than returning null, so the null check never fails. A
     * missing or unwritable field is logged and otherwise ignored.
     */
    public static void clearLoggerField(Object obj) {
        try {
            Field field = obj.getClass().getDeclaredField("logger");
            if (field != null) {
                field.setAccessible(true);
                field.set(obj, null);
            }
        } catch (Exception e) {
            logger.fatal(e);
        }
    }

    /**
     * Maps plugin identifiers to where they matched. A non-null pluginIdsByIdentifier is filled in
     * and returned rather than copied; null gives a new map.
     */
    public LinkedHashMap collectMatchedKeys(LinkedHashMap classByteMaps, LinkedHashMap pluginIdsByIdentifier){
        LinkedHashMap matchedPlugins = new LinkedHashMap();

        if(pluginIdsByIdentifier != null){
            matchedPlugins = pluginIdsByIdentifier;
        }

        // A shallow copy: the HashSets inside are the same objects as in pluginIdsByMatchKey.
        HashMap matchIndex = new HashMap();
        matchIndex.putAll(pluginIdsByMatchKey);
        try {
            // The "webshell" and "all_class" keys match without looking at any class: each listed
            // id gets a fixed marker instead of a path.
            HashSet<String> webshell = (HashSet<String>) matchIndex.get("webshell");

            if (webshell != null) {
                for (String name : webshell) {
                    matchedPlugins.put(name, "webshell_default");
                }
            }
            //all class
            HashSet<String> allClass = (HashSet<String>) matchIndex.get("all_class");
            if (allClass != null) {
                for (String name : allClass) {
                    matchedPlugins.put(name, "allclass_default");
                }
            }
            // For each class, its SHA-256 and its class name path are both looked up. An id
            // matched by several classes keeps the full path of the last one in the map's
            // iteration order.
            Iterator it = classByteMaps.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, TargetClassInfo> kv = (Map.Entry<String, TargetClassInfo>)it.next();
                //hash sha256
                HashSet<String> matchNames = (HashSet<String>) matchIndex.get(kv.getValue().getClassSha256());
                // Path matches are written after the fixed markers, so they replace a marker for
                // the same id.
                if (matchNames != null) {
                    for (String name : matchNames) {
                        matchedPlugins.put(name, kv.getValue().getFullPath());
                    }
                }
                //class name
                matchNames = (HashSet<String>) matchIndex.get(kv.getValue().getClassNamePath());
                if (matchNames != null) {
                    for (String name : matchNames) {
                        matchedPlugins.put(name, kv.getValue().getFullPath());
                    }
                }
            }

        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return matchedPlugins;
    }

    /**
     * Builds an inverted index from each plugin's match map keys to the plugin ids that list them.
     * Nothing is cleared first, so calling it again only adds ids.
     */
    public void buildMatchKeyMap(){
        RuntimeInfo runtimeInfo = RuntimeInfo.getRuntimeInfo();
        if(runtimeInfo == null)
            return;
        Iterator it = runtimeInfo.getPluginsInfo().iterator();
        while(it.hasNext()){
            PluginInfo plugin = (PluginInfo) it.next();
            HashMap plugMatchMap = plugin.getMatchMap();
            if(plugMatchMap == null)
                continue;
            Iterator keys = plugMatchMap.keySet().iterator();
            while(keys.hasNext()) {
                String key = (String)keys.next();

                // Reusing the existing set means a key listed by several plugins maps to all of
                // their ids, for example key K in plugins "a" and "b" gives {a, b}.
                HashSet<String> matchPlugins = (HashSet<String>)pluginIdsByMatchKey.get(key);
                if(matchPlugins == null){
                    matchPlugins = new HashSet<String>();
                }
                matchPlugins.add(plugin.getPluginId());
                pluginIdsByMatchKey.put(key, matchPlugins);
            }
        }
        logger.debug("debuglv:" + LogAttributes.getDebugLevel(), 1);
    }

    /**
     * Runs once, not in a loop: after a one-minute sleep, each registered IMemPrevent's doPrevent
     * is called in turn. An exception from one stops the rest, and an interrupt during the sleep
     * ends the task with nothing done.
     */
    public class MemPreventTask implements Runnable{

        public void run(){
            try{
                TimeUnit.MINUTES.sleep(1);
                for(IMemPrevent iMemPrevent:(ArrayList<IMemPrevent>) IMemPreventManager.getIMemPreventManager().getIMemPrevents())
                    iMemPrevent.doPrevent();
            }catch(Throwable t){

            }
        }
    }
    /**
     * Recomputes handler states on the same timer as RefreshTask but does not reload any bytes.
     */
    public class PluginStatusTask implements Runnable {
        public void run() {
            // An interrupt while sleeping ends the task; one arriving while awake sets the flag,
            // which ends the loop at the next check.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    boolean debug = LogAttributes.getDebugLevel() > 0;
                    if (debug) {
                        TimeUnit.SECONDS.sleep(debugIntervalSecs);
                    } else {
                        TimeUnit.SECONDS.sleep(refreshSecs);
                    }
                    logger.debug(Thread.currentThread().hashCode() + ":start plugin status calc");
                    refreshAllPluginStates();
                }catch (InterruptedException e){
                    // release() interrupts the sleep: the task ends.
                    return;
                }catch (Throwable t){

                }
            }
        }
    }

    /**
     * Spins without sleeping until its thread is interrupted.
     */
    public class IdleTask implements Runnable {
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {

            }
        }
    }
    /** refresh plugin task **/
    public class RefreshTask implements Runnable {
        /**
         * Kept separately from the outer cfg; null makes every cycle skip all work.
         */
        private Configuration cfg = null;

        public RefreshTask(Configuration cfg) {
            this.cfg = cfg;
        }

        /**
         * Each cycle sleeps, reads the bytes map from the runtime XML path, refreshes the runtime
         * info from its "runtime.xml" entry, syncs the debug level and takes the new interval,
         * then applies the bytes as a "refresh" and recomputes plugin states. The two phases have
         * separate try blocks, so a failed runtime refresh still lets the plugin bytes be applied.
         */
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    boolean debug = LogAttributes.getDebugLevel() > 0;
                    if (debug) {
                        TimeUnit.SECONDS.sleep(debugIntervalSecs);
                    } else {
                        TimeUnit.SECONDS.sleep(refreshSecs);
                    }

                    //如果配置为空，不做任何处理
                    if(cfg == null) continue;
                    // A null map, meaning nothing could be read, skips the cycle and waits for the
                    // next interval.
                    HashMap allJarBytes = RuntimeInfo.getBytesMapFromPath(cfg.getRuntimeXml());
                    if(allJarBytes == null) continue;
                    //读取配置文件然后更新插件配置
                    try {
                        byte[] runtimeBytes = (byte[]) allJarBytes.get("runtime.xml");
                        RuntimeInfo.getRuntimeInfo().refresh(runtimeBytes);
                        syncDebugLevel();
                        // The new interval takes effect from the next sleep; the debug interval is
                        // not changed here.
                        refreshSecs = RuntimeInfo.getRuntimeInfo().getRefreshSecs();

                    }catch (Throwable t){

                    }
                    //更新插件
                    try {
                        // The "refresh" action allows applyPluginBytes to retransform loaded
                        // classes when a plugin changed.
                        applyPluginBytes( allJarBytes,"refresh");
                        refreshAllPluginStates();
                    }catch (Throwable t){

                    }
                }catch (InterruptedException e){
                    // release() interrupts the sleep: the task ends.
                    return;
                }catch (Throwable e){

                }
            }
        }
    }

    /**
     * Carries the plugin instance with its status; every FAILED result made in this class holds a
     * null plugin, while OK and DISABLED hold the instance.
     */
    public static class LoadResult {
        public  static final int STATUS_OK =0;
        public static final  int STATUS_DISABLED = 1;
        public static final int STATUS_FAILED = 2;
        public final ExtIPatchPlugin plugin;
        public final int status;

        private LoadResult(int status, ExtIPatchPlugin plugin) {
            this.plugin = plugin;
            this.status = status;
        }

        public static LoadResult createOk(ExtIPatchPlugin plugin) {
            return new LoadResult(STATUS_OK, plugin);
        }


        public static LoadResult createDisabled(ExtIPatchPlugin plugin) {
            return new LoadResult(STATUS_DISABLED, plugin);
        }

        public static LoadResult createFailed(ExtIPatchPlugin plugin) {
            return new LoadResult(STATUS_FAILED, plugin);
        }
    }

}
