/*
 * Keeps a bounded, expiring cache of tree nodes keyed by a thread's unique id. Each node holds
 * thread info and a link to a parent node, so tags recorded on a parent can be copied down to its
 * children. addNode merges new info into the cached node and adds the parent's tags, while
 * removeNode rebuilds a node's tag set without the tags the given info carries. check unions the
 * cached and incoming tags and values, then tries a fixed sequence of rules and returns a Block,
 * Log or Skip result. A read-write lock guards some reads and the release of a subtree, but the
 * add and remove methods touch the cache without taking it.
 */
package com.qihoo.wd.micropatch.trace;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.xml.MPMatcher;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TraceTree {
    private static final Logger logger = LogFactory.getLogger(TraceTree.class);
     /**
      * Holds at most 10000 nodes and drops an entry 6000 seconds after its last put; each addNode
      * or removeNode put restarts that timer. A dropped node is no longer found by id, yet any
      * child whose parent field points at it can still reach it.
      */
     private Cache indexer = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .initialCapacity(1000)
            .concurrencyLevel(Runtime.getRuntime().availableProcessors())
            .expireAfterWrite(6000, TimeUnit.SECONDS)
            .build();


    /**
     * The read lock wraps lookups in getNode, get_indexer_size and all_nodes, and chain collection
     * in releaseAt and checkTags. The write lock is taken only in releaseAt, so addNode,
     * removeNode and check can run alongside either lock.
     */
    final ReentrantReadWriteLock rwlock =
            new ReentrantReadWriteLock();
    /**
     * The pattern matches names ending in ".jsp" followed by at most one more character, e.g.
     * "a.jsp" or "a.jspx".
     */
    HashMap jspMatchMap =  new HashMap() {{
        put("regex", new ArrayList(){{
            add("\\.jsp.?$");
        }});
    }};



    /**
     * Returns the cached node's item, or null when the id has no entry or its entry has expired.
     */
    public IThreadInfo getNode(String thread_uniq) {
        Node ret_value = null;
        rwlock.readLock().lock();
        try {
            ret_value = (Node)indexer.getIfPresent(thread_uniq);
        } finally {
            rwlock.readLock().unlock();
        }
        if (ret_value == null) {
            return null;
        }
        return ret_value.item;
    }

    /**
     * Only the entry for this id is invalidated; a child node keeps its parent reference to the
     * removed node. Any exception from the cache is swallowed.
     */
    public void removeNode(String thread_uniq) {
        try {
            Node node = (Node) indexer.getIfPresent(thread_uniq);
            if (node == null) {
                return;
            }
            indexer.invalidate(thread_uniq);
        } catch (Throwable th) {

        }
    }

    /**
     * An empty id is ignored because the empty string is also the "no parent" key used by the
     * one-argument overload. When a node is already cached, the new info is merged into its item;
     * otherwise the fresh node wraps info itself and merges info into itself.
     */
    public void addNode(ThreadInfo info, String parentUniq) {
        if(info == null){
            return;
        }
        if (info.thread_uniq().equals("")) {
            return;
        }
        Node node = Node
                .builder()
                .item(info).build();
        try{
            Node cachedNode = (Node) indexer.getIfPresent(info.thread_uniq());
            if (cachedNode != null && cachedNode.item != null) {
                node = cachedNode;
            }
            node.item.merge(info);
            // An empty or unknown parentUniq yields null, and then the node keeps whatever parent
            // link it already had.
            Node parent = (Node) indexer.
                    getIfPresent(parentUniq);

            // the node inherits all tags of its parent
            HashSet extend_tag = new HashSet();
            if(parent != null){
                if(parent.item != null){
                    extend_tag.addAll(parent.item.get_tags());
                }

            }
            // The set removes duplicate parent tags, and each remaining tag is added with
            // set_tags. Nothing here clears tags, so a node only gains tags through addNode.
            Iterator iter = extend_tag.iterator();
            while(iter.hasNext()){
                ThreadInfoTagSig ts = (ThreadInfoTagSig)iter.next();
                node.item.set_tags(ts);
            }
            if(parent != null){
                node.parent = parent;
            }
            // The put runs even when the cached node was reused, which refreshes its expiry time.
            indexer.put(info.thread_uniq(), node);
        }catch(Throwable th){

        }
    }
    /**
     * Recomputes a node's tags as (parent tags ∪ node tags) minus the tags of info. For example,
     * with parent {FromHttp}, node {FromHttp, ActionFileWrite} and info {ActionFileWrite}, the
     * node ends with {FromHttp}. A tag that info carries is dropped even if the parent also has
     * it.
     */
    public void removeNode(ThreadInfo info, String parentUniq){
        if(info == null){
            return;
        }
        if (info.thread_uniq().equals("")) {
            return;
        }
        // This placeholder, holding only the id, is used when nothing is cached. Because it is
        // still put at the end, calling removeNode on an unknown id creates an entry for it.
        Node node =  Node
                .builder()
                .item(ThreadInfo
                        .builder()
                        .thread_uniq(info.thread_uniq())
                        .build())
                .build();

        Node cachedNode = (Node) indexer.getIfPresent(info.thread_uniq());
        if (cachedNode != null && cachedNode.item != null) {
            node = cachedNode;
        }
        Node parent = (Node) indexer.
                getIfPresent(parentUniq);
        HashSet extend_tag = new HashSet();
        if(parent != null){
            if(parent.item != null){
                extend_tag.addAll(parent.item.get_tags());
            }

        }
        // The message is built only at debug level 5 or above, so the string concatenation is
        // skipped otherwise.
        if (LogAttributes.getDebugLevel() >= 5) {
            logger.debug("remove thread :" + info.thread_uniq());
        }
        if(node != null){
            if(node.item != null){
                extend_tag.addAll(node.item.get_tags());
                // The tags are cleared only after being copied into extend_tag, so the loop below
                // can re-add the ones that survive.
                node.item.clean_tags();
            }
        }
        // keep every collected tag except the ones carried by the removed info
        Iterator iter = extend_tag.iterator();
        while(iter.hasNext()){
            ThreadInfoTagSig ts = (ThreadInfoTagSig)iter.next();
            if(!info.get_tags().contains(ts)){
                node.item.set_tags(ts);
            }

        }

        if(parent != null){
            node.parent = parent;
        }

        // Only this put is guarded; the lookups above are outside any try block.
        try{
            indexer.put(info.thread_uniq(), node);
        }catch(Throwable th){

        }
    }

    /**
     * Passes the empty parent key, which never has an entry, so the node's existing parent link is
     * left as it is.
     */
    public void addNode(ThreadInfo info){
        addNode(info, "");
    }
    public void removeNode(ThreadInfo info){
        removeNode(info, "");
    }

    /**
     * Links info under the given parent's id. The parent must already be cached for its tags to be
     * inherited.
     */
    public void addNode(ThreadInfo info, ThreadInfo parent){
        addNode(info, parent.thread_uniq());
    }



    /**
     * Guava's Cache.size() is an approximate count, and with the 10000 entry limit it fits in an
     * int. A failure yields 0.
     */
    public int get_indexer_size(){
        int ret_value = 0;
        rwlock.readLock().lock();
        try{
            ret_value = (int)indexer.size();
        }
        catch(Throwable th){
        }
        finally {
            rwlock.readLock().unlock();
        }
        return ret_value;
    }

    /**
     * Walks the parent links upward. Index 0 is info's own node and the last element is the root.
     * Returns null when info has no cached node.
     */
    public Node[] getCurrentChainFromTail(ThreadInfo info){
        ArrayList chain = new ArrayList();
        Node node = (Node)indexer.getIfPresent(info.thread_uniq());
        if(node == null){
            return null;
        }
        try{
            while(node != null){
                chain.add(node);
                node = node.parent;
            }
        }catch(Throwable th){

        }
        return (Node[]) chain.toArray(new Node[chain.size()]);
    }
    /**
     * Returns whatever NodeDFSIter collected starting from info's node. If the walk throws, the
     * nodes gathered before the failure are still returned.
     */
    public Node[] getCurrentChainChildDFS(ThreadInfo info){
        Node node = (Node)indexer.getIfPresent(info.thread_uniq());
        if(node == null){
            return null;
        }
        NodeDFSIter iter = new NodeDFSIter();
        try{
            iter.iter(node);
        }catch(Throwable th){

        }
        return iter.get_nodes();
    }

    public Node[] all_nodes(){
        Node[] ret_value = null;
        rwlock.readLock().lock();
        try {
            // size() is only an estimate, so the nodes are gathered first and then sized.
            ArrayList nodes = new ArrayList();
            Iterator iter = indexer.asMap().entrySet().iterator();
            while(iter.hasNext()) {
                // Null entries or values are skipped, so the array holds only real nodes.
                Map.Entry<String, Node> entry = (Map.Entry<String,Node>)iter.next();
                if(entry == null || entry.getValue() == null){
                    continue;
                }
                nodes.add(entry.getValue());
            }
            ret_value = (Node[]) nodes.toArray(new Node[nodes.size()]);
        }catch(Throwable th){
            // The catch releases the read lock itself and returns an empty array. The normal path
            // releases it after the try, so each path unlocks exactly once.
            rwlock.readLock().unlock();
            ret_value = new Node[0];
            return ret_value;
        }
        rwlock.readLock().unlock();
        return ret_value;
    }
    /**
     * Invalidates every node reached by the DFS from info and cuts their parent and child links.
     * When info has no cached node, the array is null; the loop then throws, the exception is
     * caught and the method returns after the finally block unlocks.
     */
    public void releaseAt(ThreadInfo info){
        Node[] all_clear_nodes = null;
        rwlock.readLock().lock();
        all_clear_nodes = getCurrentChainChildDFS(info);
        // The read lock is released before the write lock is taken, because ReentrantReadWriteLock
        // cannot upgrade a read hold into a write hold.
        rwlock.readLock().unlock();
        rwlock.writeLock().lock();
        try {
            for (Node node: all_clear_nodes) {
                if(node.item != null){
                    indexer.invalidate(node.item.thread_uniq());
                }
                node.child = null;
                node.parent = null;
            }
        }catch(Throwable th){
            return;
        }
        finally {
            rwlock.writeLock().unlock();
        }
    }

    /**
     * True only if every target tag appears somewhere on the chain from info's node up to the
     * root. For example, if the chain holds {FromHttp} on the root and {ActionFileWrite} on the
     * child, checking (FromHttp, ActionFileWrite) gives true. With no target tags the result is
     * true whenever a chain exists, and false when info is not cached.
     */
    public Boolean checkTags(ThreadInfo info, ThreadInfoTagSig...targetTags){
        Node[] list = null;
        Boolean ret_value = false;
        rwlock.readLock().lock();
        list = getCurrentChainFromTail(info);
        rwlock.readLock().unlock();
        if (list == null) {
            return ret_value;
        }
        HashSet checkSet = new HashSet();
        for (int i = 0; i < list.length; ++i) {
            checkSet.addAll(list[i].item.get_tags());
        }
        for (ThreadInfoTagSig tag: targetTags) {
            if (!checkSet.contains(tag)) {
                return false;
            }
        }
        return true;
    }

    public CheckRes check(ThreadInfo info){
        CheckResBuilder builder = CheckRes.builder();
        // Skip is the result whenever no rule below changes it.
        builder.setCheckRet(ThreadInfoTagSig.ResultSkip);

        HashSet infoTags = new HashSet();
        // Only the cached node's own tags are used here, not tags further up the chain. The cached
        // values are passed to the builder before the incoming info's values.
        Node nodeInfo = (Node)indexer.getIfPresent(info.thread_uniq());
        if(nodeInfo != null){
            if(nodeInfo.item != null){
                for (ThreadInfoTagSig tag:(ArrayList<ThreadInfoTagSig>) nodeInfo.item.get_tags()) {
                    infoTags.add(tag);
                }
                builder.setKV(nodeInfo.item.get_value());
            }
        }
        logger.debug("check thread :" + info.thread_uniq());
        for (ThreadInfoTagSig tag:(ArrayList<ThreadInfoTagSig>) info.get_tags()) {
            infoTags.add(tag);
        }
        logger.debug(info.toString() + " " + infoTags.toString());

        builder.setKV(info.get_value());
        Iterator iter = infoTags.iterator();
        Iterator tmpIter = infoTags.iterator();
        while(infoTags.contains(ThreadInfoTagSig.FromHttp) && tmpIter.hasNext()) {
            ThreadInfoTagSig tag = (ThreadInfoTagSig)tmpIter.next();
        }
        // Every tag name in the union is recorded on the result, whichever rule decides it.
        while(iter.hasNext()){
            ThreadInfoTagSig tag = (ThreadInfoTagSig)iter.next();
            builder.setTags(tag.toString());
        }

        HashMap blackExtends = RuntimeInfo.getRuntimeInfo().getBlackExtends();

        HashMap expr_kv = new HashMap();
        boolean fromReadObject = infoTags.contains(ThreadInfoTagSig.FromReadObject);
        boolean fromHttp = infoTags.contains(ThreadInfoTagSig.FromHttp);
        // http request that also went through an injection-prone component
        boolean fromSignificantly = infoTags.contains(ThreadInfoTagSig.FromHttp) && (
                infoTags.contains(ThreadInfoTagSig.FromJNDI) ||
                        infoTags.contains(ThreadInfoTagSig.FromFastJson) ||
                        infoTags.contains(ThreadInfoTagSig.FromXStream) ||
                        infoTags.contains(ThreadInfoTagSig.FromOgnl) ||
                        infoTags.contains(ThreadInfoTagSig.FromSpel) ||
                        infoTags.contains(ThreadInfoTagSig.FromStatement) ||
                        infoTags.contains(ThreadInfoTagSig.FromReadObject)
        );


        // OpenWire-sourced threads are checked only by the class-loading rule below.
        boolean fromAMQ = infoTags.contains(ThreadInfoTagSig.FromOpenWire);

        // The destination comes from the incoming info alone. A null destination becomes "" so the
        // equals calls below can run.
        String fileDst = (String) info.get_value().get(ThreadInfoTagSig.KeyFileDst);

        if (fileDst == null) {
            fileDst = "";
        }
        if (!fileDst.equals("")) {
            expr_kv.put(ThreadInfoTagSig.KeyFileDst, fileDst);
            builder.setKV(expr_kv);
        }

        // Blocks class loading over OpenWire when the class name contains
        // ClassPathXmlApplicationContext. The expression includes the remote address when the
        // builder holds one.
        if(infoTags.contains(ThreadInfoTagSig.ActionLoadClass) && fromAMQ){
            String className = builder.getKV(ThreadInfoTagSig.KeyClass);
            if(className.contains("ClassPathXmlApplicationContext")){
                if(builder.getKV(ThreadInfoTagSig.KeyRemoteAddr) != null){
                    String addrInfo = builder.getKV(ThreadInfoTagSig.KeyRemoteAddr);
                    builder.setExpr("socket: "+addrInfo + " poc: " + className);
                }else{
                    builder.setExpr("poc: "+className);
                }

                builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
                return builder.build();
            }
        }
        // This rule and the three below each read one value from the builder and Block if it
        // matches the matching configured list. A missing value lets control fall through to the
        // next rule.
        if(infoTags.contains(ThreadInfoTagSig.ActionFastjson) && fromHttp){
            String exprResult = builder.getKV(ThreadInfoTagSig.KeyStmtCommand);
            if (exprResult != null) {
                if (MPMatcher.matcher(exprResult, RuntimeInfo.getRuntimeInfo().getBlackFastjson())) {
                    builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
                    return builder.build();

                }
            }
        }
        if(infoTags.contains(ThreadInfoTagSig.ActionStatements) && fromHttp){
            String exprResult = builder.getKV(ThreadInfoTagSig.KeyStmtCommand);
            if (exprResult != null) {
                if (MPMatcher.matcher(exprResult, RuntimeInfo.getRuntimeInfo().getBlackStatementTags())) {
                    builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
                    return builder.build();
                }
            }
        }

        if(infoTags.contains(ThreadInfoTagSig.ActionJDBCDeserialize) && fromHttp){
            String exprResult = builder.getKV(ThreadInfoTagSig.KeyJDBCURI);
            if (exprResult != null) {
                if(MPMatcher.matcher(exprResult, RuntimeInfo.getRuntimeInfo().getBlackJDBCURI())){
                    builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
                    return builder.build();
                }
            }
        }

        if(infoTags.contains(ThreadInfoTagSig.ActionDeserialize) && fromHttp){
            String exprResult = builder.getKV(ThreadInfoTagSig.KeyReadObject);
            if(exprResult != null){
                if(MPMatcher.matcher(exprResult, RuntimeInfo.getRuntimeInfo().getBlackDeserialize())){
                    builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
                    return builder.build();
                }
            }
        }

        // A file write with no destination, or with neither a FromHttp nor a FromReadObject tag,
        // returns Skip here. Such a thread never reaches the exec, library or bytecode rules.
        if (infoTags.contains(ThreadInfoTagSig.ActionFileWrite)) {
            if (fileDst.equals("")) {
                builder.setCheckRet(ThreadInfoTagSig.ResultSkip);
                return builder.build();
            }

            if(!fromHttp && !fromReadObject){
                builder.setCheckRet(ThreadInfoTagSig.ResultSkip);
                return builder.build();
            }
        }

        // Reached with ActionFileWrite only when the destination is non-empty and one of the two
        // source tags is present. The destination is then matched against the blocked extensions.
        if ((fromHttp || fromReadObject )&& infoTags.contains(ThreadInfoTagSig.ActionFileWrite)) {

            if(MPMatcher.matcher(fileDst, blackExtends)) {
                builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
                builder.setExpr(fileDst);
                return builder.build();
            }
        }


        // These exec rules test the incoming info's own tags, not the union. For example, a chain
        // tagged FromHttp and FromOgnl with ActionRuntimeExec on info gives Block, while FromHttp
        // alone falls to the Log rule below.
        if ((fromSignificantly||fromReadObject )&& info.get_tags().contains(ThreadInfoTagSig.ActionRuntimeExec)) {
            String statement =  builder.getKV(ThreadInfoTagSig.KeyStmtCommand);
            String exprValue = (String) info.get_value().get(ThreadInfoTagSig.KeyCommand);

            if(statement != null) {
                // When a statement value exists, the expression is reported as "statement: X,
                // command: Y".
                exprValue = "statement: " + statement + ", command: " + exprValue;
                logger.debug(exprValue);
            }
            builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
            builder.setExpr(exprValue);
            return builder.build();
        }
        if (fromHttp && info.get_tags().contains(ThreadInfoTagSig.ActionRuntimeExec)) {
            String exprValue = (String) info.get_value().get(ThreadInfoTagSig.KeyCommand);
            builder.setCheckRet(ThreadInfoTagSig.ResultLog);
            builder.setExpr(exprValue);
            return builder.build();
        }
        // The trigger list is checked after the block list, so a library on both lists ends as
        // Log, and one on neither list stays Skip. In every case this branch returns, so the rules
        // below it are not reached.
        if ((fromHttp || fromReadObject )&& info.get_tags().contains(ThreadInfoTagSig.ActionLoadDynLib)) {
            HashMap blackList = RuntimeInfo.getRuntimeInfo().getBlackDlls();
            HashMap triggerList = RuntimeInfo.getRuntimeInfo().getTriggerDll();
            String exprValue = (String) info.get_value().get(ThreadInfoTagSig.KeyDllLib);
            if (MPMatcher.matcher(exprValue, blackList)) {
                builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
            }

            if (MPMatcher.matcher(exprValue, triggerList)) {
                builder.setCheckRet(ThreadInfoTagSig.ResultLog);
            }
            builder.setExpr(exprValue);
            return builder.build();
        }

        // These last three rules don't return early and each sets Block, so the result is Block if
        // any of them matches, otherwise Skip.
        if ((fromHttp || fromReadObject)  && info.get_tags().contains(ThreadInfoTagSig.ActionLoadNative)) {
            builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
        }

        if (fromSignificantly && info.get_tags().contains(ThreadInfoTagSig.ActionDefineByteCode)) {
            builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
        }
        if(fromHttp && info.get_tags().contains(ThreadInfoTagSig.ActionTransform)){
            builder.setCheckRet(ThreadInfoTagSig.ResultBlock);
        }
        return builder.build();

    }

    /**
     * Wraps child in a new node under the cached parent. None of these overloads puts the child
     * into the cache, so the child can't be looked up by its own id.
     */
    public void add_node_child(IThreadInfo parent, IThreadInfo child){
        if(parent == null || child == null){
            return;
        }

        Node parentNode = (Node)indexer.getIfPresent(parent.thread_uniq());
        if(parentNode == null){
            return;
        }
        add_node_child(parentNode, Node
                .builder()
                .parent(parentNode)
                .item(child).build());


    }

    public void add_node_child(Node parent, IThreadInfo child){
        if(parent == null || child == null){
            return;
        }

        Node childNode = Node
                .builder()
                .parent(parent)
                .item(child).build();
        add_node_child(parent, childNode);


    }

    public void add_node_child(String parent, IThreadInfo child){
        Node parentNode = (Node)indexer.getIfPresent(parent);
        if(parentNode==null){
            return;
        }
        Node childNode = Node
                .builder()
                .parent(parentNode)
                .item(child).build();
        add_node_child(parentNode, childNode);

    }



    /**
     * Requires a non-null item on the child. The builders above already set the same parent, so
     * here the link is just reassigned.
     */
    public void add_node_child(Node parent, Node child){
        if(parent == null || child == null|| child.item == null){
            return;
        }
        child.parent = parent;
    }

}
