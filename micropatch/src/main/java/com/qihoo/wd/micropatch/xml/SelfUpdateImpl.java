/*
 * Reloads the runtime XML file from a stored path. When the file's serialised text has changed
 * since the last check, it copies the new root's content into the caller's live runtime document
 * through the REPLACE operation. The path is set by the call that creates the instance, and later
 * getUpdate calls return the same instance whatever path they pass. Change detection compares the
 * String hash of asXML() with a stored hash that starts at zero, so the first successful read
 * counts as a change unless its text hashes to zero.
 */
package com.qihoo.wd.micropatch.xml;

import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SelfUpdateImpl implements IPatchSingleton {

    public static final String ROOT_PATH = "/";
    /**
     * These fields are static, so they outlive release. A new instance overwrites the path, but
     * the stored hash carries over.
     */
    private static String runtime_path;
    private static Document document;
    private static volatile SelfUpdateImpl selfUpdate;
    private static volatile int runtime_hash;

    public static SelfUpdateImpl getUpdate(String path) {
        if(null == selfUpdate) {
            synchronized (SelfUpdateImpl.class) {
                if(null == selfUpdate) {
                    selfUpdate = new SelfUpdateImpl(path);
                    IPatchSingletonAbstract.getInstance().appendSingleton(selfUpdate);
                }
            }
        }
        return selfUpdate;
    }

    private SelfUpdateImpl(String path) {
        runtime_path = path;
    }

    private Document getDocument() {
        // Parses the file anew on every call. Any failure, including a parser that rejects one of
        // the features, returns null.
        try {
            SAXReader reader = new SAXReader();
            // do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = reader.read(runtime_path);
        } catch(Throwable ignore) {
            return null;
        }
        return document;
    }

    public void setRuntime_hash(int runtime_hash) {
        SelfUpdateImpl.runtime_hash = runtime_hash;
    }

    public int getRuntime_hash() {
        return runtime_hash;
    }

    private boolean hasRuntimeChanged(Document document) {
        if(document == null) return false;
        // Stores the new hash on a change, so a second check of the same text returns false. An
        // edited file therefore reports true once and false after that.
        if(document.asXML().hashCode()!=getRuntime_hash()) {
            setRuntime_hash(document.asXML().hashCode());
            return true;
        }
        return false;
    }

    public HashMap<String, Object> selfUpdate(Document runtime_document) {
        Document runtime_new_document = getDocument();
        HashMap<String, Object> result = new HashMap<String, Object>();
        // An unreadable file yields an empty map, with neither "document" nor "update" set, so
        // callers must handle the missing keys.
        if(runtime_new_document == null) return result;
        if(!hasRuntimeChanged(runtime_new_document)) {
            result.put("document", runtime_document);
            result.put("update", false);
            return result;
        }
        Operation operation = OperationBuilder.build("REPLACE");
        Element runtime_new_element = runtime_new_document.getRootElement();
        // Modifies runtime_document in place, and the same object is returned under "document" in
        // both the changed and unchanged cases.
        operation.doOperate(runtime_new_element, runtime_document, ROOT_PATH);
        result.put("document", runtime_document);
        result.put("update", true);
        return result;
    }

    @Override
    public void release() {
        selfUpdate = null;
    }

}
