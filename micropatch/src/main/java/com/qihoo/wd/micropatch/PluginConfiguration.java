/*
 * Loads the runtime XML into the shared Configuration and rebuilds the "runtime" plugin map and
 * logger switches from it after each update. The constructor parses the runtime XML once.
 * updatePluginCfg applies the update XML and selfUpdate reloads the runtime XML; when either
 * reports a change, it stores the new document, then calls refreshPluginCfg and then
 * updateLoggerEnable in that order. The two update methods and refreshPluginCfg are synchronized
 * on this instance, so one cannot run while another is running.
 */
package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;
import com.qihoo.wd.micropatch.xml.SelfUpdateImpl;
import com.qihoo.wd.micropatch.xml.UpdateImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PluginConfiguration {
    private final Configuration cfg;
    private final RuntimeInfo runtimeInfo;
    /**
     * Makes refreshPluginCfg record the runtime document's hash only on its first call on this
     * instance.
     */
    private boolean hashInit = false;
    private final ConcurrentHashMap<String, Object> pluginMap = new ConcurrentHashMap<>();

    public PluginConfiguration(Configuration cfg) {
        this.cfg = cfg;
        runtimeInfo = RuntimeInfo.getRuntimeInfo();

        SAXReader saxReader = new SAXReader();
        //禁用外部实体
        try {
            // Turns off general and parameter external entities before parsing; a parser that
            // lacks these features throws SAXException, which is ignored and parsing goes ahead.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
        }
        // Held so the thread's context loader can be restored once the runtime XML has been read.
        ClassLoader origin_loader = Thread.currentThread().getContextClassLoader();
        try {
            //重置dom4j DocumentFactory 加载逻辑
            DocumentFactory documentFactory = new DocumentFactory();
            ReflectUtils.setClassFieldValue(documentFactory.getClass(), "singleton", documentFactory, null);
            // The runtime XML is parsed while this class's own loader is the context class loader.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

            cfg.setRuntime_document(saxReader.read(cfg.getRuntimeXml()));
            Thread.currentThread().setContextClassLoader(origin_loader);
        } catch (DocumentException e) {
            // On a parse failure the runtime document is left unset and the caller's context
            // loader is put back.
            Thread.currentThread().setContextClassLoader(origin_loader);
        }
    }

    public synchronized void updatePluginCfg() {
        // The update result map is read under two keys: "update" holds a Boolean and, when it is
        // true, "document" holds the new runtime Document.
        HashMap<String, Object> result = UpdateImpl.getUpdate(cfg.getUpdateXml()).updateRuntime(cfg.getRuntime_document());
        Boolean update = (Boolean) result.get("update");
        if (update) {
            //更新
            cfg.setRuntime_document((Document) result.get("document"));
            //重新解析xml文件
            refreshPluginCfg();
            updateLoggerEnable();
        }
    }

    public synchronized void selfUpdate() {
        // Re-reads the runtime XML file against the current document; the result map has the same
        // "update" and "document" keys as in updatePluginCfg.
        HashMap<String, Object> result = SelfUpdateImpl.getUpdate(cfg.getRuntimeXml()).selfUpdate(cfg.getRuntime_document());
        Boolean update = (Boolean) result.get("update");
        if (update) {
            //更新
            cfg.setRuntime_document((Document) result.get("document"));

            //重新解析xml文件
            refreshPluginCfg();
            updateLoggerEnable();
        }
    }

    /**
     * Depends on refreshPluginCfg having stored the "runtime" map with a config, logger,
     * properties nesting. It sets the global logger switch first, then updates each class named in
     * properties with its own enable flag and mode.
     */
    public void updateLoggerEnable() {
        HashMap<String, Object> runtime = (HashMap<String, Object>) cfg.getPluginCfg().get("runtime");
        HashMap<String, Object> config = (HashMap<String, Object>) runtime.get("config");
        HashMap<String, HashMap<String, HashMap<String, String>>> logger = (HashMap<String, HashMap<String, HashMap<String, String>>>) config.get("logger");
        HashMap<String, HashMap<String, String>> properties = logger.get("properties");

        boolean enable = RuntimeInfo.getRuntimeInfo().getLoggerEnable();
        LogAttributes.setTotal_enable(enable);
        // 更新各个类日志的开关和mode
        for (Map.Entry<String, HashMap<String, String>> property : properties.entrySet()) {
            String className = property.getKey();
            boolean classEnable = RuntimeInfo.getRuntimeInfo().getClassLoggerEnable(className);
            String mode = RuntimeInfo.getRuntimeInfo().getClassLoggerMode(className);
            LogFactory.loggerUpdate(className, mode, classEnable);
        }
    }


    public synchronized void refreshPluginCfg() {
        if (!hashInit) {
            hashInit = true;
            // The hash is of the document serialized as XML text and is handed to the self-updater
            // for the runtime XML.
            SelfUpdateImpl.getUpdate(cfg.getRuntimeXml()).setRuntime_hash(cfg.getRuntime_document().asXML().hashCode());
        }

        // The plugin map is built from the current document and then loaded into RuntimeInfo
        // before it is published under "runtime".
        Map<String,Object> runtimePluginMap = runtimeInfo.refreshRuntimePluginMap(cfg.getRuntime_document());
        runtimeInfo.initRuntimePluginMap(runtimePluginMap);
        cfg.getPluginCfg().put("runtime",runtimePluginMap);
        // Stored as the decimal text of the current epoch milliseconds.
        cfg.getPluginCfg().put("time", String.format("%d", System.currentTimeMillis()));
    }
}
