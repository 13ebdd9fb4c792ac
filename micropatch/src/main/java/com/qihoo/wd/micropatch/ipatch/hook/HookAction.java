/*
 * Contract for a hook action: EZHookActionManager clones it, sets assist and config, then calls
 * doHook, doTrigger and doBlock in order; getStage decides which stage maps hold it.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

import com.qihoo.wd.micropatch.ipatch.IPatchAssist;

import java.util.HashSet;

//Action是hook最小功能单位，与stage绑定
public interface HookAction extends Cloneable{
    public void doHook();
    public void doTrigger();
    public void doBlock();
    public HashSet getStage() ;
    public void setStage(HookStage... s);
    public void setAssist(IPatchAssist a);
    public IPatchAssist getAssist();
    public void setCfg(Object obj);
    public Object clone() throws CloneNotSupportedException;
}
