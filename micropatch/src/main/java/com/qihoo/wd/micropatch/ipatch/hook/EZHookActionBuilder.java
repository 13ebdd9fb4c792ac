/*
 * Collects match structures and one action, then on apply gives the action its stages and
 * registers it with EZHookActionManager, both as a match-structure pair and under rule keys. Call
 * match and stages before apply; the same action instance serves every collected structure.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

import com.qihoo.wd.micropatch.common.PluginMatchStructure;

import java.util.ArrayList;

public class EZHookActionBuilder{
    /**
     * Used unless action() replaces it; passing null there makes apply do nothing.
     */
    private HookAction action = new EZHookAction();
    private ArrayList matchStructures;
    private EZHookActionManager hookManager;
    private HookStage[] stages;

    public EZHookActionBuilder(EZHookActionManager hookManager){
        matchStructures = new ArrayList();
        this.hookManager = hookManager;
    }

    public EZHookActionBuilder match(PluginMatchStructure... ms){
        for (PluginMatchStructure m:ms){
            matchStructures.add(m);
        }
        return this;
    }

    /**
     * One matcher per descriptor, each the comma-joined argument class names of one overload, as
     * PatchClassVisitor builds them, e.g. "java.lang.String,int".
     */
    public EZHookActionBuilder match(String className, String methodName, String[] paramDescs){
        for (String paramDesc:paramDescs){
            matchStructures.add(new EZPluginMatcher(className, methodName, paramDesc));
        }
        return this;
    }

    public EZHookActionBuilder action(HookAction a){
        this.action = a;
        return this;
    }

    public EZHookActionBuilder stages(HookStage... stages){
        this.stages = stages;
        return this;
    }

    public void apply(){
        //检查有效性，进行绑定
        //action不能为空
        if (action == null){
            return;
        }
        if (stages!=null){
            // With no stages() call the action is given ENTER; EZHookAction adds these to any
            // stages it already had.
            action.setStage(stages);
        }
        else{
            action.setStage(HookStage.ENTER);
        }
        for (PluginMatchStructure m:(ArrayList<PluginMatchStructure>)matchStructures){
            hookManager.addMatchStructure(m,action);
            // A class name sends the structure to class keys with empty extended, interface and
            // return names; otherwise the keys come from method, extended and interface names,
            // e.g. ext "a.Base" registers a rule for that base. The else branch is the exact
            // complement, so each structure lands in one branch.
            if (m.getJavaClassName()!=null && !m.getJavaClassName().equals("")){
                //加入类名映射
                hookManager.addAction(
                        m.getJavaClassName(),
                        m.getJavaMethodName(),
                        m.getJavaParamsDescriptor(),
                        "",
                        "",
                        "", action,false);
            }
            else if(m.getJavaClassName()==null || m.getJavaClassName().equals("")){
                hookManager.addAction("",
                        m.getJavaMethodName(),
                        m.getJavaParamsDescriptor(),
                        m.getJavaExtName(), m.getJavaIfacesName(), m.getJavaReturnName(),
                        action,false);
            }
        }
    }
}
