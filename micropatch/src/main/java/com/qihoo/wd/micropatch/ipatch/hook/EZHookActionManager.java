/*
 * Registry mapping rule keys to per-stage hook actions and running them. Builders register through
 * addMatchStructure and addAction, which index an action under a class rule, each interface rule
 * and each extended-type rule; getAction and hasNeedTransMethod look a method up in that same
 * order, and doHook clones the action found for the requested stage and runs its three phases.
 * Writes to the key map are synchronized, reads are not.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

import com.qihoo.wd.micropatch.advice.TypeNames;
import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EZHookActionManager{
    private final Logger logger = LogFactory.getLogger(EZHookActionManager.class);

    /**
     * Rule key to a HashMap from HookStage to HookAction; besides formatRule keys it also holds
     * className(...), ifaces(...) and ext(...) keys.
     */
    private volatile HashMap actionMap;

    public ConcurrentHashMap getPdm() {
        return pluginDetails;
    }

    /**
     * Plugin id to PluginDetail, filled by PluginActionBuilder through getPdm.
     */
    protected volatile ConcurrentHashMap pluginDetails;

    protected volatile ConcurrentHashMap thread_enter_lock ;

    /**
     * Grows alongside action_pairs: each addMatchStructure call appends one entry to both.
     */
    protected volatile CopyOnWriteArrayList matchStructures;

    protected volatile CopyOnWriteArrayList action_pairs;

    /**
     * Class names that have class-keyed actions, added in the eight-argument addAction.
     */
    protected HashSet classNameSet ;

    public EZHookActionManager(){
        this.actionMap = new HashMap();
        this.classNameSet = new HashSet();
        this.thread_enter_lock = new ConcurrentHashMap();
        this.matchStructures = new CopyOnWriteArrayList();
        this.action_pairs = new CopyOnWriteArrayList();
        this.pluginDetails = new ConcurrentHashMap();
    }

    public HashSet getClassNameSet(){
        return classNameSet;
    }

    public HashMap getActionMap(){
        return this.actionMap;
    }

    /**
     * A copy, so changes the caller makes leave the key map untouched.
     */
    public HashSet getMatchKeys(){
        HashSet keys = new HashSet();
        keys.addAll(this.actionMap.keySet());
        return keys;
    }

    /**
     * The pair is built from the action's stages at this moment; stages added afterwards do not
     * reach the pair's map.
     */
    public void addMatchStructure(PluginMatchStructure pms,HookAction action){
        this.matchStructures.add(pms);
        ActionPair pair = ActionPair.builder().setMatchStructure(pms).bindAction(action).build();
        this.action_pairs.add(pair);
    }

    public PluginMatchStructure[] getMatchStructure(){
        PluginMatchStructure[] structures = new PluginMatchStructure[this.matchStructures.size()];
        this.matchStructures.toArray(structures);
        return structures;
    }

    /**
     * Merges the action into the stage map under key, one entry per stage of the action. Example:
     * key holds {ENTER: A} and B has stages {ENTER, EXIT}; without overwrite the result is {ENTER:
     * A, EXIT: B}, with overwrite {ENTER: B, EXIT: B}.
     */
    public synchronized void addAction(
            String key,
            HookAction action,
            boolean overWriteIfExist
    ){
        HashMap stageActions ;
        HashSet stages;
        //在加入stage，应该加入该项stage，如果stage已经存在，应该按照overWrite进行操作
        if (actionMap.containsKey(key)){
            stageActions = (HashMap) actionMap.get(key);
            stages = action.getStage();
            for(HookStage stage:(HashSet<HookStage>)stages){
                if (overWriteIfExist){
                    stageActions.put(stage,action);
                }
                else if (!stageActions.containsKey(stage)){
                    stageActions.put(stage,action);
                }
            }
        }
        else{
            stageActions = new HashMap();
            stages = action.getStage();
            for(HookStage stage:(HashSet<HookStage>)stages){
                stageActions.put(stage,action);
            }
        }
        // Needed for a new key; for an existing key it re-puts the same map.
        this.actionMap.put(key,stageActions);
    }

    /**
     * Registers one action under several keys so a lookup by class, interface or extended type
     * finds it; adds nothing when the method name is null or empty, and skips empty entries in the
     * comma lists.
     */
    public synchronized void addAction(String className,
                                       String methodName,
                                       String paramsDescriptor,
                                       String extName,
                                       String ifacesName,
                                       String returnName,
                                       HookAction action,
                                       boolean overWriteIfExist
    ){
        //通过在内部添加多个加项，实现通过类名、接口名查询到对应的action
        String key = TypeNames.formatRule(className,
                methodName,
                paramsDescriptor,
                "",
                "",
                "");
        if (methodName == null || methodName.equals("")){
            return;
        }
        // With class "a.B" this adds the rule key for a.B plus the plain key className(a.B), and
        // records a.B in classNameSet.
        if ( className!=null && !className.equals("")){
            //如果类不为空，使用类关联key
            addAction(key,action,overWriteIfExist);
            classNameSet.add(className);
            addAction(String.format("className(%s)",className),action,overWriteIfExist);
        }
        if (ifacesName != null
                && !ifacesName.equals("")
        ){
            String[] ifaces = ifacesName.split(",");
            for(String iface:ifaces){
                if(iface.equals("")){
                    continue;
                }
                // The rule key drops the class name and carries only this one interface, the same
                // form getAction builds per interface.
                key = TypeNames.formatRule("",
                        methodName,
                        paramsDescriptor,
                        "",
                        iface,
                        "");
                addAction(key,action,overWriteIfExist);
                addAction(String.format("ifaces(%s)",iface),action,overWriteIfExist);
            }
        }
        if (extName != null
                && !extName.equals("")
        ){
            String[] exts = extName.split(",");
            for(String ext:exts){
                if(ext.equals("")){
                    continue;
                }
                // Same as the interface branch with the type in the extended-name slot, plus an
                // ext(...) key.
                key = TypeNames.formatRule("",
                        methodName,
                        paramsDescriptor,
                        ext,
                        "",
                        "");
                addAction(key,action,overWriteIfExist);
                addAction(String.format("ext(%s)",ext),action,overWriteIfExist);
            }
        }
    }

    /**
     * Tries the class rule first, then each interface rule, then each extended-type rule,
     * returning the first stage map found. On a miss, or if the structure throws (for instance on
     * a null interface list), it returns a fresh empty map rather than null.
     */
    public HashMap getAction(PluginMatchStructure pms){
        HashMap stageActions = null;
        String classKey = "";
        String key = "";
        ArrayList triedKeys = new ArrayList();
        try{
            classKey = TypeNames.formatRule(
                    pms.getJavaClassName(),
                    pms.getJavaMethodName(),
                    pms.getJavaParamsDescriptor(),"","","");
            stageActions = (HashMap) actionMap.get(classKey);
            if (stageActions != null){
                return stageActions;
            }
            triedKeys.add(classKey);
            //使用implementations扩展查找
            for (String iface:pms.getJavaIfacesName().split(",")){
                if (iface.equals("")){
                    continue;
                }
                key = TypeNames.formatRule(
                        "",
                        pms.getJavaMethodName(),
                        pms.getJavaParamsDescriptor(),
                        "",
                        iface, "");
                stageActions = (HashMap) actionMap.get(key);
                if (stageActions!=null){
                    return stageActions;
                }
                triedKeys.add(key);
            }
            //使用ext扩展查找
            for (String ext:pms.getJavaExtName().split(",")){
                if (ext.equals("")){
                    continue;
                }
                key = TypeNames.formatRule(
                        "",
                        pms.getJavaMethodName(),
                        pms.getJavaParamsDescriptor(),
                        ext,
                        "",
                        "");
                stageActions = (HashMap) actionMap.get(key);
                if (stageActions!=null){
                    return stageActions;
                }
                triedKeys.add(key);
            }
        }catch (Throwable t){}
        return new HashMap();
    }

    //通用的doHook流程，给其实现类使用
    public void doHook(IPatchAssist assist,HookStage stage){
        HashMap stageActions = this.getAction(assist.getPluginMatchStructure());
        if( stageActions == null ){
            return;
        }
        HookAction action = (HookAction) stageActions.get(stage);
        if (action == null){
            return;
        }
        HookAction copy = null;
        try{
            //获取副本，进行实际开展操作
            copy = (HookAction) action.clone();
        }catch (Throwable t){
            logger.debug("action clone failed:"+t.getMessage());
        }
        if (copy == null){
            return;
        }
        copy.setAssist(assist);
        copy.setCfg(new ConcurrentHashMap());
        //首先进行doHook阶段
        try {
            // Each phase has its own catch, so a failure in doHook is logged and doTrigger and
            // doBlock still run, in that order.
            copy.doHook();
        }catch (Throwable t){logger.debug(t);}
        //然后开展trigger操作
        try {
            copy.doTrigger();
        }catch (Throwable t){logger.debug(t);}
        //最终开展block操作
        try {
            copy.doBlock();
        }catch (Throwable t){logger.debug(t);}
    }

    /**
     * Same key order as getAction but only tests presence; an exception from the structure, such
     * as a null interface list, reaches the caller instead of being swallowed.
     */
    public boolean hasNeedTransMethod(PluginMatchStructure pms){
        String classKey = TypeNames.formatRule(
                pms.getJavaClassName(),
                pms.getJavaMethodName(),
                pms.getJavaParamsDescriptor(),
                "","","");
        String key = "";
        if (actionMap.containsKey(classKey)){
            return true;
        }
        //使用implementations扩展查找
        for (String iface:pms.getJavaIfacesName().split(",")){
            if (iface.equals("")){
                continue;
            }
            key = TypeNames.formatRule(
                    "",
                    pms.getJavaMethodName(),
                    pms.getJavaParamsDescriptor(),
                    "",
                    iface, "");
            if (actionMap.containsKey(key)){
                return true;
            }
        }
        //使用ext扩展查找
        for (String ext:pms.getJavaExtName().split(",")){
            if (ext.equals("")){
                continue;
            }
            key = TypeNames.formatRule(
                    "",
                    pms.getJavaMethodName(),
                    pms.getJavaParamsDescriptor(),
                    ext,
                    "", "");
            if (actionMap.containsKey(key)){
                return true;
            }
        }
        return false;
    }

    public boolean hasCall(PluginMatchStructure pms){
        return this.hasNeedTransMethod(pms);
    }
}
