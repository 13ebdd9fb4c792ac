/*
 * Ties one match structure to a map from hook stage to action, filled by binding each action under
 * every stage it reports; EZHookActionManager builds one pair per registered structure.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

import com.qihoo.wd.micropatch.common.PluginMatchStructure;

import java.util.HashMap;
import java.util.HashSet;

public class ActionPair {
    public PluginMatchStructure matchStructure;
    public HashMap stageActions;

    public static ActionPairBuilder builder(){
        return new ActionPairBuilder();
    }
    public static class ActionPairBuilder{
        private PluginMatchStructure matchStructure;
        private HashMap stageActions = new HashMap();
        public ActionPairBuilder(){}
        public ActionPairBuilder setMatchStructure(PluginMatchStructure matchStructure){
            this.matchStructure = matchStructure;
            return this;
        }
        /**
         * Stages are read at bind time, so setStage must run first; a later action sharing a stage
         * replaces the earlier one.
         */
        public ActionPairBuilder bindAction(HookAction action){
            HashSet<HookStage> stages = action.getStage();
            for(HookStage stage:stages){
                stageActions.put(stage,action);
            }
            return this;
        }
        public ActionPair build(){
            ActionPair actionPair = new ActionPair();
            actionPair.matchStructure = matchStructure;
            // The builder's own map is handed over, so binding again after build changes the built
            // pair too.
            actionPair.stageActions = stageActions;
            return actionPair;
        }
    }
}
