/*
 * Holds the parsed runtime configuration as a process-wide singleton and answers typed lookups
 * against it. refresh parses XML bytes through XMLUtil.documentToMap and merges the children of
 * the "runtime" root into runtimePluginMap. It then rebuilds the PluginInfo indexes by id and by
 * name. Every getter walks fixed keys down that nested map and turns any missing level or wrong
 * type into a default through a caught exception. getRuntimeInfo creates and registers the
 * instance once; release empties the maps and drops it, so the next call builds a fresh one.
 * getBytesMapFromPath separately decrypts a file and unpacks it as a zip.
 */
package com.qihoo.wd.micropatch.xml;

import com.google.common.io.Files;
import com.qihoo.wd.micropatch.CipherUtil;
import com.qihoo.wd.micropatch.advice.FileDigests;
import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class RuntimeInfo implements IPatchSingleton {
    /**
     * Keys are the child element names of the "runtime" root. Values are a String for a text leaf
     * and a HashMap for an element with children; each refresh replaces only the top-level keys
     * present in the new document.
     */
    public volatile ConcurrentHashMap runtimePluginMap = new ConcurrentHashMap();
    /**
     * PluginInfo indexes filled by refresh. Entries are added or overwritten there and are cleared
     * only by release.
     */
    public volatile ConcurrentHashMap pluginIdMap = new ConcurrentHashMap();
    public volatile ConcurrentHashMap pluginNameMap = new ConcurrentHashMap();
    private Logger logger = LogFactory.getLogger(RuntimeInfo.class);
    /**
     * Last document that parsed successfully; null until the first successful refresh, which
     * hasRuntimeChanged treats as changed.
     */
    private static Document doc;
    /**
     * Starts empty, so the first comparison with a real digest counts as a change.
     */
    private static volatile String sha256hash = "";
    private static volatile RuntimeInfo runtimeInfo;
    /**
     * Set only when the singleton is first created with a non-empty path.
     */
    private static volatile String path;

    /**
     * Shared by every parse. The DOCTYPE-disallow feature is set on it at creation and before each
     * parse; if the parser rejects the feature, the exception is ignored and parsing uses the
     * defaults.
     */
    static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    private RuntimeInfo() {
    }

    /**
     * Reports whether the file at path has a new SHA-256 digest and caches the new digest when it
     * does. For example, with doc set and the cache empty, the first call stores the digest and
     * returns true; a second call on the unchanged file returns false.
     */
    private boolean hasRuntimeChanged() {
        if (doc == null) {
            return true;
        }
        try {
            String originalSha256 = sha256hash;
            String nowSha256 = FileDigests.fileSha256(path);
            if (originalSha256.equals(nowSha256)) {
                return false;
            } else {
                sha256hash = nowSha256;
                return true;
            }
        } catch (Throwable t) {
            // Any failure while hashing counts as no change, and the cache is left as it was.
            return false;
        }
    }

    /**
     * get plugin file bytes: the file is decrypted, then read as a zip archive
     *
     * @param path plugin file's path
     * @return map of zip entry name to entry bytes
     */
    public static HashMap getBytesMapFromPath(String path) {
        // A file that cannot be read, decrypted or unzipped gives an empty map, never null;
        // entries read before a failure stay in the map.
        HashMap map = new HashMap();
        try {
            File file = new File(path);
            byte[] content = Files.toByteArray(file);
            content = CipherUtil.decryptBytes(content);
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
            ZipEntry ze = zip.getNextEntry();
            while (zip != null && ze != null) {
                byte[] bytes = new byte[1024];
                int i = 0;
                ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
                // Copies the current entry in chunks of up to 1024 bytes; read returns -1 at the
                // end of each entry.
                while ((i = zip.read(bytes)) > 0) {
                    entryBytes.write(bytes, 0, i);
                }
                // If two entries share a name, the later one replaces the earlier.
                map.put(ze.getName(), entryBytes.toByteArray());
                ze = zip.getNextEntry();
            }
        } catch (Throwable e) {

        }
        return map;
    }

    /**
     * Null or empty input is ignored. Any other failure is printed and leaves state partly
     * updated, as traced below.
     */
    public void refresh(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        Map newUpdatedMap = null;
        try {
            try {
                // With the feature on, a document containing a DOCTYPE throws at parse time, so
                // doc and every map keep their old contents.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Throwable t) {
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // doc changes only once parse returns, so a malformed document leaves the previous one
            // in place.
            doc = builder.parse(new ByteArrayInputStream(data));
            if (doc == null) {
                return;
            }
            Map newMap = XMLUtil.documentToMap(doc);
            // The root element must be named "runtime". Otherwise the lookup gives null, putAll
            // throws NullPointerException, and nothing is merged.
            newUpdatedMap = (Map) newMap.get("runtime");
            // A merge, not a replacement: if an earlier document had "blacklist" and "config" and
            // the new one has only "config", the old "blacklist" stays.
            runtimePluginMap.putAll(newUpdatedMap);
            // If getPluginsInfo returns null, the loop throws. runtimePluginMap is already merged
            // at that point, but the indexes are not updated.
            ArrayList<PluginInfo> infos = getPluginsInfo();
            for (PluginInfo info : infos) {
                // ConcurrentHashMap takes no null key: a plugin without an id or a name is
                // registered under the key it has.
                if (info.getPluginId() != null) {
                    pluginIdMap.put(info.getPluginId(), info);
                }
                if (info.getPluginName() != null) {
                    pluginNameMap.put(info.getPluginName(), info);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as passing an empty path, which leaves the static path unchanged.
     */
    public static synchronized RuntimeInfo getRuntimeInfo() {
        return getRuntimeInfo("");
    }

    /**
     * Synchronized, so only one instance is created and registered. Once it exists, later calls
     * return it at once and ignore _path.
     */
    public static synchronized RuntimeInfo getRuntimeInfo(String _path) {
        if (runtimeInfo == null) {
            runtimeInfo = new RuntimeInfo();
            if (_path != null && !_path.equals("")) {
                RuntimeInfo.path = _path;
            }
            IPatchSingletonAbstract.getInstance().appendSingleton(runtimeInfo);
        } else {
            return runtimeInfo;
        }
        try {
            // Reached only on the call that creates the instance; the early return above skips it.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Throwable t) {
        }
        return runtimeInfo;
    }

    /**
     * Every getter of this form looks up a section of runtimePluginMap, here "blacklist", and then
     * a key inside it. It returns null when the section is missing or either level is not a nested
     * map; for example, a denyFiles element holding only text parses to a String and the cast
     * fails. The map returned is the stored object itself.
     */
    public HashMap getDenyFiles() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("denyFiles");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackCommands() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("commands");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackDomains() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("domains");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getIllegalCharsets() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("illegal");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackFastjson() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("fastjson");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackDeserialize() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("deserialize");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackStacks() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("stacks");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackTrans() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("trans");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackClassLoader() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("classloader");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackByteCode() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("bytecode");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackStatementTags() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("statement");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackJDBCURI() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("jdbc");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackRegexes() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("requestRegexes");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackExtends() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("extends");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getBlackDlls() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("blacklist");
            return (HashMap) map.get("dll");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Same two-level lookup, but under the "triggerlist" section.
     */
    public HashMap getTriggerRegexes() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("triggerlist");
            return (HashMap) map.get("requestRegexes");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getTriggerCommands() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("triggerlist");
            return (HashMap) map.get("commands");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getTriggerDll() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("triggerlist");
            return (HashMap) map.get("dll");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Same two-level lookup, but under the "resources" section.
     */
    public HashMap getRequestStacks() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("resources");
            return (HashMap) map.get("requests");
        } catch (Throwable e) {
            return null;
        }
    }

    public HashMap getFirstTrans() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("resources");
            return (HashMap) map.get("firstTrans");
        } catch (Throwable e) {
            return null;
        }
    }


    public HashMap getDelayJar() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("resources");
            return (HashMap) map.get("delayjar");
        } catch (Throwable e) {
            return null;
        }
    }


    public HashMap getProduct() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("resources");
            return (HashMap) map.get("product");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Null when the plugin's resource entry is missing or its "jar" value is not a String.
     */
    public String getPluginJar(String pluginUUID) {
        try {
            HashMap hm = getPluginResourcesById(pluginUUID);
            return (String) hm.get("jar");
        } catch (Throwable e) {
            return null;
        }
    }

    public String getPluginClassName(String pluginUUID) {
        try {
            HashMap hm = getPluginResourcesById(pluginUUID);
            return (String) hm.get("class");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * pluginUUID must equal the element name of the plugin's entry under resources/plugins. If
     * that entry parsed as a list or a text value, the cast fails and the result is null.
     */
    private HashMap getPluginResourcesById(String pluginUUID) {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("resources");
            HashMap pluginMap = (HashMap) map.get("plugins");
            return (HashMap) pluginMap.get(pluginUUID);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns whatever the "aesKey" element parsed to: a String for a text leaf, or a HashMap if
     * it has children. Returns null when config or the key is absent.
     */
    public Object getAESKey() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("config");
            return map.get("aesKey");
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean getLoggerEnable() {
        try {
            if (runtimePluginMap == null) {
                return false;
            }
            HashMap map = (HashMap) runtimePluginMap.get("config");
            if (map == null) {
                return false;
            }

            HashMap loggerMap = (HashMap) map.get("logger");
            if (loggerMap == null) {
                return false;
            }

            // Boolean.parseBoolean gives true only for "true" in any letter case; a null value
            // gives false.
            return Boolean.parseBoolean((String) loggerMap.get("enable"));

        } catch (Throwable ignored) {

        }
        return false;
    }

    /**
     * Looks up config/logger/filter/<classString> and returns it only when it is a nested map. If
     * filter parsed in array mode, for example because its first two children are both named log,
     * every entry becomes a list, so this returns null.
     */
    private HashMap getLoggerClass(String classString) {
        try {
            if (runtimePluginMap == null) {
                return null;
            }
            HashMap map = (HashMap) runtimePluginMap.get("config");
            if (map == null) {
                return null;
            }
            HashMap map_logger = (HashMap) map.get("logger");
            if (map_logger == null) {
                return null;
            }
            HashMap map_logger_filter = (HashMap) map_logger.get("filter");
            if (map_logger_filter == null) {
                return null;
            }
            return (HashMap) map_logger_filter.get(classString);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns false only when the class has a map entry under the logger filter. It returns true
     * otherwise, including when there is no config at all.
     */
    public boolean getClassLoggerEnable(String classString) {
        HashMap map = getLoggerClass(classString);
        if (map == null) {
            return true;
        } else {
            return false;
        }
    }

    public String getClassLoggerMode(String classString) {
        HashMap map = getLoggerClass(classString);
        if (map == null) {
            return null;
        } else {
            return (String) map.get("mode");
        }
    }

    /**
     * "plugins" is parsed in array mode because "plugin" is listed in XMLUtil.arrayKeysMap. So
     * plugins.get("plugin") is a list even with a single plugin. Returns null if config, plugins or
     * plugin is missing.
     */
    public ArrayList getPluginsInfo() {
        // A plugin element that parsed to a String instead of a map makes the cast throw, and the
        // whole call returns null.
        try {
            ArrayList pluginList = null;
            Map map = (Map) runtimePluginMap.get("config");
            Map plugins = (Map) map.get("plugins");
            pluginList = (ArrayList) plugins.get("plugin");
            ArrayList infos = new ArrayList<PluginInfo>();
            for (int index = 0; index < pluginList.size(); index++) {
                HashMap content = (HashMap) pluginList.get(index);
                String id = (String) content.get("pluginId");
                String name = (String) content.get("pluginName");
                String enable = (String) content.get("enable");
                String returnState = (String) content.get("returnState");
                String loggerEnable = (String) content.get("logger");
                PluginInfo info = new PluginInfo(id, name, enable, returnState, loggerEnable);
                // The checker block is optional. Classes are added before hashes, so a checker
                // with classpath but no sha256 leaves the classes recorded and no hashes.
                try {
                    HashMap checkerMap = (HashMap) content.get("checker");
                    ArrayList sha256List = (ArrayList) checkerMap.get("sha256");
                    ArrayList classList = (ArrayList) checkerMap.get("classpath");
                    // Both sha256 and classpath are array keys in XMLUtil, so a single value still
                    // arrives as a one-element list.
                    String[] classArray = (String[]) classList.toArray(new String[]{});
                    info.addCheckClass(classArray);
                    String[] sha256Array = (String[]) sha256List.toArray(new String[]{});
                    info.addClassSha256(sha256Array);
                } catch (Throwable t) {

                }

                infos.add(info);
            }
            return infos;
        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * Falls back to BlockAndTrigger unless config/triggerMode is a number that indexes
     * TriggerMode.values().
     */
    public TriggerMode getTriggerMode() {
        TriggerMode result = TriggerMode.BlockAndTrigger;
        try {
            if (runtimePluginMap == null) {
                return TriggerMode.BlockAndTrigger;
            }
            HashMap map = (HashMap) runtimePluginMap.get("config");
            if (map == null) {
                return TriggerMode.BlockAndTrigger;
            }
            try {
                Object triggerMode = map.get("triggerMode");
                int value = Integer.parseInt(triggerMode.toString());
                // For example, "1" selects values()[1]. A non-number or an index such as "-1" or
                // one past the last constant throws and the default is used.
                return TriggerMode.values()[value];
            } catch (Throwable t) {

            }
            return result;
        } catch (Throwable t) {

        }
        return result;
    }

    public boolean getDebugMode() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("config");
            Object value = map.get("debug");
            // True only for "true" in any letter case; a missing value throws NullPointerException
            // and gives false.
            return Boolean.parseBoolean(value.toString());
        } catch (Throwable t) {
            return false;
        }
    }

    public int getDebugLevel() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("config");
            Object value = map.get("debugLevel");
            return Integer.parseInt(value.toString());
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns 5 when the value is missing or not an integer.
     */
    public int getDelayLoadSecs() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("config");
            Object value = map.get("delayLoadSecs");
            return Integer.parseInt(value.toString());
        } catch (Throwable t) {
            return 5;
        }
    }

    /**
     * Returns 10 when the value is missing or not an integer.
     */
    public int getRefreshSecs() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("config");
            Object value = map.get("refreshSecs");
            return Integer.parseInt(value.toString());
        } catch (Throwable t) {
            return 10;
        }
    }

    /**
     * Returns a list only if filter parsed in array mode. "log" is not an array key, so a single
     * log element parses to a String, the cast fails and the result is null.
     */
    public ArrayList getLogFilterKeys() {
        try {
            HashMap map = (HashMap) runtimePluginMap.get("config");
            HashMap loggerMap = (HashMap) map.get("logger");
            HashMap logfilterMap = (HashMap) loggerMap.get("filter");
            return (ArrayList) logfilterMap.get("log");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns null when "version" is absent. "v0.0.0" is returned only when the cast fails, such
     * as when the version element has child elements.
     */
    public String getConfigVersion() {
        try {
            return (String) runtimePluginMap.get("version");
        } catch (Throwable e) {
            return "v0.0.0";
        }
    }

    public static boolean getPluginLoggerEnable(Map plugin) {
        if (plugin == null) {
            return false;
        }
        // True only when the plugin map's "logger" text is "true" in any letter case.
        return Boolean.parseBoolean((String) plugin.get("logger"));
    }

    public static String getPluginName(Map plugin) {
        if (plugin == null) {
            return "";
        }
        // A null map gives an empty string; a map without a "name" key gives null.
        return (String) plugin.get("name");
    }


    /**
     * pluginName must not be null, because ConcurrentHashMap.get throws NullPointerException for a
     * null key.
     */
    public PluginInfo getPluginViaName(String pluginName) {
        if (pluginNameMap == null) {
            return null;
        }
        return (PluginInfo) pluginNameMap.get(pluginName);
    }

    public PluginInfo getPluginViaId(String id) {
        if (pluginIdMap == null) {
            return null;
        }
        return (PluginInfo) pluginIdMap.get(id);
    }


    /**
     * refresh pluginMap from the config document
     *
     * @param doc config document
     * @return the runtime plugin map, or null on failure
     */
    public Map refreshRuntimePluginMap(Document doc) {
        // Performs the same merge as refresh, but without parsing or rebuilding the plugin
        // indexes. It returns the live map, or null when doc is null or has no "runtime" root,
        // because the lookup then gives null and putAll throws.
        Map newUpdatedMap = null;
        try {
            Map newMap = XMLUtil.documentToMap(doc);
            newUpdatedMap = (Map) newMap.get("runtime");
            runtimePluginMap.putAll(newUpdatedMap);
        } catch (Throwable e) {
            return null;
        }
        return runtimePluginMap;
    }

    /**
     * Static doc, sha256hash and path are not reset. A later getRuntimeInfo call creates and
     * registers a new instance that still uses the old path.
     */
    public void release() {
        runtimePluginMap.clear();
        pluginIdMap.clear();
        pluginNameMap.clear();
        runtimeInfo = null;
    }
}
