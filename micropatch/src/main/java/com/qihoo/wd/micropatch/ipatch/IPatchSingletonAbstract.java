/*
 * Lazily created registry of singletons that can be released together; the registry adds itself as
 * its first entry. releaseSingleton calls release on each entry in insertion order, which also
 * clears the registry's own static instance, and then empties the list.
 */
package com.qihoo.wd.micropatch.ipatch;

import java.util.ArrayList;
import java.util.Iterator;

public class IPatchSingletonAbstract implements IPatchSingleton {
    protected ArrayList singletonList;
    private static volatile IPatchSingletonAbstract instance;

    private IPatchSingletonAbstract(){
        singletonList = new ArrayList();
    }

    /**
     * Double-checked locking on the volatile field yields one registry until release; a
     * getInstance after release creates a new registry that holds only itself.
     */
    public static IPatchSingletonAbstract getInstance() {
        if (instance == null) {
            synchronized (IPatchSingletonAbstract.class){
                if(instance == null) {
                    instance = new IPatchSingletonAbstract();
                    instance.appendSingleton(instance);
                }
            }
        }
        return instance;
    }

    public void release(){
        instance = null;
    }

    public void appendSingleton(IPatchSingleton singleton){
        singletonList.add(singleton);
    }

    public void releaseSingleton(){
        for(Iterator it = singletonList.iterator(); it.hasNext(); ) {
            IPatchSingleton singleton = (IPatchSingleton) it.next();
            singleton.release();
        }
        singletonList.clear();
    }

}
