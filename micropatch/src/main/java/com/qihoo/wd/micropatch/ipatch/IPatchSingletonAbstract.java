package com.qihoo.wd.micropatch.ipatch;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registry of singletons to release together; it lists itself first.
 */
public class IPatchSingletonAbstract implements IPatchSingleton {
    protected ArrayList singletonList;
    private static volatile IPatchSingletonAbstract iPatchSingletonAbstract;

    private IPatchSingletonAbstract(){
        singletonList = new ArrayList();
    }

    /**
     * Double-checked locking; the volatile field makes other threads see a fully built instance.
     */
    public static IPatchSingletonAbstract getInstance() {
        if (iPatchSingletonAbstract == null) {
            synchronized (IPatchSingletonAbstract.class){
                if(iPatchSingletonAbstract == null) {
                    iPatchSingletonAbstract = new IPatchSingletonAbstract();
                    iPatchSingletonAbstract.appendSingleton(iPatchSingletonAbstract);
                }
            }
        }
        return iPatchSingletonAbstract;
    }

    /**
     * Only drops the static reference; the next getInstance builds a new registry, and entries of
     * the old list stay there.
     */
    public void release(){
        iPatchSingletonAbstract = null;
    }

    public void appendSingleton(IPatchSingleton aSingleton){
        singletonList.add(aSingleton);
    }

    /**
     * Calls release on every entry, this registry included, which also clears the static
     * reference, then empties the list.
     */
    public void releaseSingleton(){
        for(Iterator ite = singletonList.iterator(); ite.hasNext(); ) {
            IPatchSingleton is = (IPatchSingleton) ite.next();
            is.release();
        }
        singletonList.clear();
    }

}
