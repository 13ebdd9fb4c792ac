/*
 * Converts a DOM document into nested HashMaps by recursing through traverseNodes. Leaf elements
 * become String values, and leaves with empty text are dropped. An element with children becomes a
 * HashMap, filled per element in one of two ways chosen by isNodeChildArrayValue. In "map" mode
 * each tag holds one value and a later duplicate wins. In "array" mode each tag holds an ArrayList
 * of all its values. Tags listed in arrayKeysMap force array mode even when they occur only once.
 */
package com.qihoo.wd.micropatch.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {
    /**
     * Only the keys are used: these tag names switch their parent into array mode.
     */
    private static HashMap arrayKeysMap = new HashMap() {
        {
            put("plugin", null);
            put("context", null);
            put("regex", null);
            put("sha256", null);
            put("classpath", null);
        }
    };

    /**
     * Matches a text node that begins with a newline, such as indentation between elements.
     */
    private static Boolean isBreakLine(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE && node.getTextContent().startsWith("\n")) {
            return true;
        }
        return false;
    }

    /**
     * The "#text" check drops every text node, whether or not it starts a line; comments and other
     * non-text nodes are kept. Returns null for a null list.
     */
    private static ArrayList getNonBreakLineNodes(NodeList list) {
        if (list == null) {
            return null;
        }
        ArrayList arrayList;
        int childrenLength = list.getLength();
        arrayList = new ArrayList();
        Node child;
        for (int index = 0; index < childrenLength; index++) {
            child = list.item(index);
            if (isBreakLine(child) || child.getNodeName().equals("#text")) {
                continue;
            }
            arrayList.add(child);
        }
        return arrayList;
    }

    /**
     * Only the first two kept children decide the mode. For example, <a><x/><x/></a> gives array
     * mode because the names match. <checker><sha256/><classpath/></checker> gives array mode
     * because sha256 is an array key, and <a><x/><y/></a> gives map mode.
     */
    private static Boolean isNodeChildArrayValue(Node node) {
        ArrayList list = getNonBreakLineNodes(node.getChildNodes());
        if (list != null) {
            if (list.size() == 1) {
                Node node1 = (Node) list.get(0);
                if (arrayKeysMap.containsKey(node1.getNodeName())) {
                    return true;
                }
            } else if (list.size() >= 2) {
                Node node1 = (Node) list.get(0);
                Node node2 = (Node) list.get(1);
                if (node1.getNodeType() == node2.getNodeType() && node1.getNodeName().equals(node2.getNodeName())) {
                    return true;
                }
                if (arrayKeysMap.containsKey(node1.getNodeName()) || arrayKeysMap.containsKey(node2.getNodeName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * True for an element with no children, or with one child that has none, such as <a>text</a>
     * or <a><b/></a>; the second case yields empty text and is dropped.
     */
    private static Boolean isMiniNode(Node node) {
        if (node == null) {
            return false;
        }
        int childrenLength = 0;
        NodeList children = node.getChildNodes();
        if (children != null) {
            childrenLength = children.getLength();
        }

        if (childrenLength == 0) {
            return true;
        } else if (childrenLength == 1) {
            Node firstNode = children.item(0);
            if (firstNode.getChildNodes().getLength() == 0) {
                return true;
            }
        }
        return false;
    }

    void addValue(Object container, Object child, String type) {
        try {
            if (type == "map") {
                Map containerMap = (Map) container;
                if (child instanceof Map) {
                    containerMap.putAll((Map) child);
                }
            }
            if (type.equals("array")) {
                ArrayList containerList = (ArrayList) container;
                if (child instanceof ArrayList) {
                    containerList.addAll((ArrayList) child);
                }
            }
        } catch (Throwable t) {
        }

    }

    /**
     * In array mode the container is still a HashMap, and each key's list is created on first use.
     * For example, two plugin children A and B give {"plugin": ["A", "B"]}. In map mode a repeated
     * key replaces the earlier value; failures are swallowed.
     */
    static void putValue(Object container, String mode, String key, Object child) {
        try {
            if (mode.equals("array")) {
                HashMap containerMap = (HashMap) container;
                ArrayList values = (ArrayList) containerMap.get(key);
                if (values == null) {
                    values = new ArrayList();
                }
                values.add(child);
                containerMap.put(key, values);
            } else if (mode.equals("map")) {
                ((Map) container).put(key, child);
            }
        } catch (Throwable t) {
        }
    }

    private static void traverseNodes(Node node, Object curObj, String mode) {
        NodeList children = node.getChildNodes();
        int childrenLength = children.getLength();
        if (isMiniNode(node)) {
        }
        for (int index = 0; index < childrenLength; index++) {
            Node child = children.item(index);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) child;
                if (isMiniNode(el)) {
                    String value = el.getTextContent();
                    String key = el.getNodeName();
                    if (!value.equals("")) {
                        putValue(curObj, mode, key, value);
                    }
                } else {
                    if (el.hasChildNodes()) {
                        HashMap childMap = new HashMap();
                        HashMap childArray = new HashMap();
                        // childArray is also a HashMap; the mode only changes how putValue stores
                        // each child under it.
                        if (isNodeChildArrayValue(el)) {
                            traverseNodes(el, childArray, "array");
                            putValue(curObj, mode, el.getNodeName(), childArray);
                        } else {
                            traverseNodes(el, childMap, "map");
                            putValue(curObj, mode, el.getNodeName(), childMap);
                        }
                    }
                }
            } else if (!isBreakLine(node)) {
                // Non-blank text that sits beside child elements is stored under the text node's
                // name, "#text".
                if (child.getNodeType() == Node.TEXT_NODE && !(child.getTextContent().trim()).equals("")) {
                    try {
                        ((Map) curObj).put(child.getNodeName(), child.getTextContent());
                    } catch (Throwable t) {
                    }

                }
            }
        }
    }

    /**
     * Returns a one-entry map from the root element's name to its contents. It returns an empty
     * map for a null document.
     */
    public static Map documentToMap(Document doc) {
        Map value = new HashMap();
        if (doc == null) {
            return value;
        }
        Element root = doc.getDocumentElement();
        try {
            HashMap rootMap = new HashMap();
            traverseNodes(root, rootMap, "map");
            value.put(root.getNodeName(), rootMap);
        } catch (Throwable t) {
        }
        return value;
    }
}
