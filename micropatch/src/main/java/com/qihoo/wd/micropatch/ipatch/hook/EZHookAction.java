/*
 * Default hook action whose three phases do nothing; it carries a config object, an assist and a
 * stage set that setStage only ever adds to.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

import com.qihoo.wd.micropatch.ipatch.IPatchAssist;

import java.util.Arrays;
import java.util.HashSet;

public class EZHookAction implements HookAction{
    private Object cfg;
    private IPatchAssist assist;

    private HashSet stage = new HashSet();
    @Override
    public HashSet getStage() {
        return stage;
    }

    public void setStage(HookStage... s){
        if (s==null){
            return;
        }
        stage.addAll(Arrays.asList(s));
    }

    public Object getCfg() {
        return cfg;
    }

    public void setCfg(Object cfg) {
        this.cfg = cfg;
    }

    public IPatchAssist getAssist() {
        return assist;
    }

    public void setAssist(IPatchAssist assist) {
        this.assist = assist;
    }

    @Override
    public void doHook() {

    }

    @Override
    public void doTrigger() {

    }

    @Override
    public void doBlock() {

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy for one invocation: assist is cleared for the manager to set, while the
        // stage set stays shared, so changing stages on a copy also changes the original.
        EZHookAction copy = (EZHookAction)super.clone();
        copy.cfg = this.cfg;
        copy.assist = null;
        copy.stage = this.stage;
        return copy;
    }
}
