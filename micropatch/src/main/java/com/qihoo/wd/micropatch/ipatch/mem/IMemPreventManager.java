/*
 * A lazily created singleton that holds one prevention pass per supported container. The
 * constructor registers the Jetty, Tomcat, Undertow and Resin passes in that order.
 * getIMemPreventManager builds the instance under double-checked locking and registers it with
 * IPatchSingletonAbstract. Through that registration, release can later drop both the static
 * instance and the list of passes.
 */
package com.qihoo.wd.micropatch.ipatch.mem;

import com.qihoo.wd.micropatch.ipatch.IPatchSingleton;
import com.qihoo.wd.micropatch.ipatch.IPatchSingletonAbstract;
import com.qihoo.wd.micropatch.ipatch.mem.jetty.IMemJettyPrevent;
import com.qihoo.wd.micropatch.ipatch.mem.resin.IMemResinPrevent;
import com.qihoo.wd.micropatch.ipatch.mem.tomcat.IMemTomcatPrevent;
import com.qihoo.wd.micropatch.ipatch.mem.undertow.IMemUndertowPrevent;

import java.util.ArrayList;

public class IMemPreventManager implements IPatchSingleton {
    /**
     * 各容器的防护实现
     */
    private ArrayList iMemPrevents = new ArrayList();

    /**
     * volatile lets the double-checked locking publish a fully constructed manager to other
     * threads.
     */
    private static volatile IMemPreventManager iMemPreventManager = null;

    /**
     * 构造函数内创建具体的处理器
     */
    public IMemPreventManager() {
        // Registration order here is the order of the list returned by getIMemPrevents.
        this.addIMemPrevents(new IMemJettyPrevent());
        this.addIMemPrevents(new IMemTomcatPrevent());
        this.addIMemPrevents(new IMemUndertowPrevent());
        this.addIMemPrevents(new IMemResinPrevent());
    }


    /**
     * get mem prevent manager
     */
    public static IMemPreventManager getIMemPreventManager() {
        if (iMemPreventManager == null) {
            synchronized (IMemPreventManager.class) {
                if (iMemPreventManager == null) {
                    iMemPreventManager = new IMemPreventManager();

                    // Registration happens only when a new instance is built, so after release the
                    // next call creates and registers a fresh manager.
                    IPatchSingletonAbstract.getInstance().appendSingleton(iMemPreventManager);
                }
            }
        }

        return iMemPreventManager;
    }


    /**
     * 添加处理器
     */
    public void addIMemPrevents(IMemPrevent memPrevent) {
        this.iMemPrevents.add(memPrevent);
    }

    /**
     * Returns the live list, not a copy; it is null after release.
     */
    public ArrayList getIMemPrevents() {
        return iMemPrevents;
    }


    @Override
    public void release() {
        // Clearing the static reference makes the next getIMemPreventManager call build a new
        // instance.
        iMemPreventManager = null;
        iMemPrevents = null;
    }
}
