/*
 * Singleton Operation that replaces a node's content in a runtime document with that of an update
 * element. The node is the document root when the path is ROOT_PATH, and otherwise the first XPath
 * match. A node that has child elements loses them and receives copies of the update element's
 * children. A leaf node instead takes the text of the update element's first child. Failures are
 * rethrown as IllegalStateException carrying the path.
 */
package com.qihoo.wd.micropatch.xml;

import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ReplaceOperation implements IPatchSingleton, Operation {
    private static volatile ReplaceOperation replaceOperation;

    public static ReplaceOperation getReplaceOperation(){
        if(null == replaceOperation) {
            synchronized (ReplaceOperation.class) {
                if(null == replaceOperation) {
                    replaceOperation = new ReplaceOperation();
                    IPatchSingletonAbstract.getInstance().appendSingleton(replaceOperation);
                }
            }
        }
        return replaceOperation;
    }

    private ReplaceOperation() {}

    @Override
    public void doOperate(Element update_element, Document runtime_document, String path) {

        synchronized (ReplaceOperation.class) {
            try {
                Element runtime_element;
                // The root is fetched directly because selecting "/" in dom4j returns the Document
                // node rather than an Element, and the cast below would then fail.
                if(path.equals(SelfUpdateImpl.ROOT_PATH)) {
                    runtime_element = runtime_document.getRootElement();
                } else {
                    runtime_element = (Element) runtime_document.selectNodes(path).get(0);
                }

                List<Element> remove_elements = runtime_element.elements();
                // For example, target <a><b/></a> with update <u><c/><d/></u> becomes
                // <a><c/><d/></a>, while target <a>x</a> with update <u><c>y</c></u> becomes
                // <a>y</a>.
                if(remove_elements.size()!=0) {
                    for(Element remove_element: remove_elements) {
                        runtime_element.remove(remove_element);
                    }
                    List<Element> option_elements = update_element.elements();
                    for(Element option_element: option_elements) {
                        runtime_element.add(option_element.createCopy());
                    }
                } else {
                    // Takes the text of the first update child. With no children, get(0) throws
                    // and the catch below passes the failure on; the target stays as it was.
                    runtime_element.setText(update_element.elements().get(0).getText());
                }

            } catch (Throwable e) {
                throw new IllegalStateException("replace at " + path + " failed", e);
            }
        }
    }

    @Override
    public void release() {
        replaceOperation = null;
    }

}
