package com.qihoo.wd.micropatch.xml;

import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;

/**
 * Process-wide singleton: the file path and the last parsed update document are static fields. It
 * registers with IPatchSingletonAbstract so that release() can clear the instance.
 */
public class UpdateImpl  implements IPatchSingleton {

    public final static String OPTIONS_PATH="/options/option";

    private static String update_path;

    private static Document document;

    private static volatile UpdateImpl update;

    public static void setDocument(Document document) {
        UpdateImpl.document = document;
    }

    public Map<String,Object> getUpdateCfg() throws DocumentException {
        return  XMLUtil.documentToMap(document == null ? null : new DOMWriter().write(document));
    }

    /**
     * Deletes the update file. Once it is gone, getDocument returns null and updateRuntime reports
     * no update.
     */
    public boolean done(){
        File file=new File(update_path);
        return file.delete();
    }

    /**
     * A value of 0 means no update has been seen yet, so the first document is always reported as
     * changed.
     */
    private  volatile static int update_hash=0;

    /**
     * Any parse failure, including a missing file, gives null. A successful parse also replaces
     * the static document.
     */
    private Document getDocument(){
        try {
            document = new SAXReader().read(update_path);
        }catch (Throwable ignore){
            return null;
        }
        return document;
    }

    /**
     * This stores the new hash as a side effect, so a second call with the same document returns
     * false.
     */
    private boolean hasUpdateChanged(Document document){

        if (update_hash==0){
            setUpdate_hash(document.asXML().hashCode());
            return  true;
        }
        if (document.asXML().hashCode()!=getUpdate_hash()){
            setUpdate_hash(document.asXML().hashCode());
            return  true;
        }
        return false;
    }

    public int getUpdate_hash() {
        return update_hash;
    }

    public void setUpdate_hash(int update_hash) {
        UpdateImpl.update_hash = update_hash;
    }

    /**
     * Only the first caller's path is used. Later calls return the existing instance whatever path
     * they pass.
     */
    public static UpdateImpl getUpdate(String update_path){
        if (update==null){
            synchronized (UpdateImpl.class){
                if (update==null){
                  update=new UpdateImpl(update_path);
                  IPatchSingletonAbstract.getInstance().appendSingleton(update);
                }
            }
        }
        return update;
    }

    private UpdateImpl(String update_path){
        UpdateImpl.update_path=update_path;
    }

    /**
     * runtime_document is changed in place. The result always holds "document" and "update", where
     * "update" is true only when options were applied.
     */
    public HashMap<String,Object> updateRuntime(Document  runtime_document){
        HashMap<String,Object> result=new HashMap<String,Object>();
        if (getDocument()==null){
            result.put("document",runtime_document);
            result.put("update",false);
            return result;
        }
        Document update_document=getDocument();
        List<Element>  update_elements= (List) update_document.selectNodes(UpdateImpl.OPTIONS_PATH);
        if (!hasUpdateChanged(update_document)){
            result.put("document",runtime_document);
            result.put("update",false);
            return result;
        }
        for (Element update_element:update_elements){
            // Every option element must carry both a name and a path attribute.
            String option_name = update_element.attribute("name").getValue();
            String option_path = update_element.attribute("path").getValue();
            Operation operation=OperationBuilder.build(option_name);
            operation.doOperate(update_element,runtime_document,option_path);
        }
        result.put("document",runtime_document);
        result.put("update",true);
        return result;
    }

    @Override
    public void release() {
        update=null;
    }


}
