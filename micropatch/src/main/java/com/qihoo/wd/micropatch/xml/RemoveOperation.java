/*
 * Singleton Operation that detaches the first node a path selects in a runtime document from its
 * parent. The update element is not used. Like the other operations, it is created lazily,
 * registered with IPatchSingletonAbstract, and cleared by release.
 */
package com.qihoo.wd.micropatch.xml;

import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;

import org.dom4j.Document;
import org.dom4j.Element;

public class RemoveOperation implements IPatchSingleton, Operation {

    private static volatile RemoveOperation removeOperation;

    public static RemoveOperation getRemoveOperation(){
        if(null == removeOperation) {
            synchronized (RemoveOperation.class) {
                if(null == removeOperation) {
                    removeOperation = new RemoveOperation();
                    IPatchSingletonAbstract.getInstance().appendSingleton(removeOperation);
                }
            }
        }
        return removeOperation;
    }

    private RemoveOperation() {}

    @Override
    public void doOperate(Element update_element, Document runtime_document, String path) {
        synchronized (RemoveOperation.class) {
            // Any failure, such as an empty selection or a root element with no parent element, is
            // swallowed and leaves the document unchanged.
            try {

                Element runtime_element = (Element) runtime_document.selectNodes(path).get(0);
                runtime_element.getParent().remove(runtime_element);

            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void release() {
        removeOperation = null;
    }

}
