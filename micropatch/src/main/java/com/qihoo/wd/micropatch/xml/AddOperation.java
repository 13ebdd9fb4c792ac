/*
 * Singleton Operation that appends copies of each child of an update element under the first node
 * that a path selects in a runtime document. The instance is created lazily with double-checked
 * locking and registered with IPatchSingletonAbstract. Release clears the field, so the next
 * getAddOperation call builds and registers a fresh instance.
 */
package com.qihoo.wd.micropatch.xml;

import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class AddOperation implements IPatchSingleton, Operation {

    /**
     * Marked volatile so that the double-checked lazy initialisation publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AddOperation addOperation;

    public static AddOperation getAddOperation() {
        if (null == addOperation) {
            synchronized (AddOperation.class) {
                if (null == addOperation) {
                    addOperation = new AddOperation();
                    IPatchSingletonAbstract.getInstance().appendSingleton(addOperation);
                }
            }
        }
        return addOperation;
    }

    private AddOperation() {
    }

    @Override
    public void doOperate(Element update_element, Document runtime_document, String path) {
        synchronized (AddOperation.class) {
            // Only the first match is used. If the path selects nothing, get(0) throws, and
            // nothing here catches it.
            Element runtime_element = (Element) runtime_document.selectNodes(path).get(0);
            List<Element> option_elements = update_element.elements();
            for (Element option_element : option_elements) {
                // createCopy adds detached deep copies, so update_element keeps its own children.
                runtime_element.add(option_element.createCopy());
            }
        }
    }

    @Override
    public void release() {
        addOperation = null;
    }

}
