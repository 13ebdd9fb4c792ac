/*
 * Flattens a Node tree into a pre-order list: each node comes before its children, and the
 * children follow the insertion order of the child map.
 */
package com.qihoo.wd.micropatch.trace;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

class NodeDFSIter {
    private ArrayList nodes = new ArrayList();

    public NodeDFSIter() {
    }

    /**
     * Nodes accumulate across calls, so iterating over two roots lists both trees. The recursion
     * goes as deep as the tree.
     */
    public void iter(Node root) {
        if (root != null) {
            this.nodes.add(root);
            if (root.child != null && root.child.size() > 0) {
                for (Map.Entry entry : (Set<Map.Entry>) root.child.entrySet()) {
                    iter((Node) entry.getValue());
                }
            }
        }
    }

    public Node[] get_nodes() {
        Node[] result = new Node[this.nodes.size()];
        this.nodes.toArray(result);
        return result;
    }
}
