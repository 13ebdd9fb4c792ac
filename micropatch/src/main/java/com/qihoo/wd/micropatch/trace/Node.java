/*
 * Tree node that pairs a thread record with a counter, a parent link and an insertion-ordered map
 * of child nodes. Instances are usually created through NodeBuilder.
 */
package com.qihoo.wd.micropatch.trace;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Node {
    public LinkedHashMap child;
    public IThreadInfo item;
    public AtomicInteger count;
    Node parent;

    public Node(IThreadInfo item, AtomicInteger count, Node parent, LinkedHashMap child) {
        // These defaults are replaced by the arguments just below. Only child is restored to an
        // empty map when null is passed in.
        this.count = new AtomicInteger();
        this.child = new LinkedHashMap();
        this.item = item;
        this.count = count;
        this.parent = parent;
        this.child = child;
        if (this.child == null) {
            this.child = new LinkedHashMap();
        }
    }

    public static NodeBuilder builder() {
        return new NodeBuilder();
    }

    public static class NodeBuilder {
        /**
         * Each builder starts with its own empty child map and zero counter, so nodes built
         * without these calls do not share them.
         */
        private LinkedHashMap child = new LinkedHashMap();
        private AtomicInteger count = new AtomicInteger();
        private IThreadInfo item;
        private Node parent;

        public NodeBuilder item(IThreadInfo item) {
            this.item = item;
            return this;
        }

        public NodeBuilder count(AtomicInteger count) {
            this.count = count;
            return this;
        }

        public NodeBuilder parent(Node parent) {
            this.parent = parent;
            return this;
        }

        public NodeBuilder child(LinkedHashMap child) {
            this.child = child;
            return this;
        }

        public Node build() {
            return new Node(this.item, this.count, this.parent, this.child);
        }
    }
}
