/*
 * Base plugin that delegates matching and hooking to its own EZHookActionManager. The enter, leave
 * and throws callbacks pass the IPatchAssist to the manager with the matching HookStage. The
 * class, structure and interface queries read the manager's class-name set, match structures and
 * actions. Subclasses must supply the plugin id; by default init succeeds, the version is "1.0.0",
 * and both isMatch forms return false.
 */
package com.qihoo.wd.micropatch.ipatch;

import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionManager;
import com.qihoo.wd.micropatch.ipatch.hook.HookAction;
import com.qihoo.wd.micropatch.ipatch.hook.HookStage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IPatchAbstract implements ExtIPatchPlugin {

    protected String mpHome;
    protected EZHookActionManager hookActionManager = new EZHookActionManager();
    /**
     * A set, so adding the same root id twice keeps one entry; getRootPluginId returns a fresh
     * list copy in the set's iteration order.
     */
    protected HashSet rootPluginId = new HashSet();

    public HashSet getMatchKeys(){
        return hookActionManager.getMatchKeys();
    }

    public PluginMatchStructure[] getMatchStructure(){
        return hookActionManager.getMatchStructure();
    }

    public void setRootPluginId(String s){
        rootPluginId.add(s);
    }

    public ArrayList getRootPluginId(){
        return new ArrayList(rootPluginId);
    }

    public String getVersion(){
        return "1.0.0";
    }

    public boolean debugskip(){
        return false;
    }

    public Map getRefPluginsDetail(){
        return hookActionManager.getPdm();
    }

    public boolean init(String config){
        return true;
    }

    @Override
    public boolean isClassMatch(String name) {
        return hookActionManager.getClassNameSet().contains(name);
    }

    public boolean isMatch(String targetName) {
        return false;
    }
    public boolean isMatch() {
        return false;
    }

    public void handleMethodEnter(IPatchAssist args) {
        hookActionManager.doHook(args, HookStage.ENTER);
    }

    public void handleMethodThrows(IPatchAssist args) {
        hookActionManager.doHook(args, HookStage.THROWS);
    }

    @Override
    public void setMpHome(String s) {
        this.mpHome = s;
    }

    public String getMpHome(){
        return this.mpHome;
    }

    @Override
    public void handleMethodLeave(IPatchAssist args) {
        hookActionManager.doHook(args, HookStage.EXIT);
    }

    public abstract String getPluginId();

    /**
     * The scanned classes (keyed by class path) that this plugin checks for; none by default.
     */
    public LinkedHashMap getMatchPatches(LinkedHashMap<String, TargetClassInfo> patchesMap) {
        return null;
    }

    /**
     * The check of IPatchCheckAbstract, under this plugin's id.
     */
    public LinkedHashMap getMatchPatchesHelper(LinkedHashMap patchesMap, String[] classNames, String[] matchFeatures) {
        // IPatchCheckAbstract is abstract, so an empty anonymous subclass is built just to run its
        // helper with this plugin's id as the rule id.
        return new IPatchCheckAbstract() {
        }.getMatchPatchesHelper(getPluginId(), patchesMap, classNames, matchFeatures);
    }

    @Override
    public boolean isNeedTransWithStructure(PluginMatchStructure structure) {
        // A whole-class name match is enough; otherwise the manager decides whether any method
        // described by the structure needs transforming.
        if (this.isClassMatch(structure.getJavaClassName())){
            return true;
        }

        return hookActionManager.hasNeedTransMethod(structure);
    }

    @Override
    public boolean isNeedTransWithClazz(Class clazz) {
        if(clazz ==null)
            return false;
        if(isClassMatch(clazz.getName())){
            return true;
        }

        // An interface passes only by exact class-name match above, never by the interface lists
        // of the match structures.
        if(clazz.isInterface()) {
            return false;
        }else{
            // For a concrete class, a structure with a non-empty interface string matches when any
            // interface that the class itself declares occurs in that string (a substring test).
            // Interfaces declared only on superclasses are not checked.
            for(PluginMatchStructure ms : getMatchStructure()){
                if(!ms.getJavaIfacesName().equals("")){
                    for(Class iface : clazz.getInterfaces()){

                        if(iface == null){
                            continue;
                        }

                        if(ms.getJavaIfacesName().contains(iface.getName())){
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean isMatchWithStructure(PluginMatchStructure structure) {
        return hookActionManager.hasCall(structure);
    }

    public HashSet getCallState(PluginMatchStructure structure){
        // A null result means the manager has no actions for this structure, which yields an empty
        // set.
        HashMap stageActions = hookActionManager.getAction(structure);
        if(stageActions == null)
            return new HashSet();

        HashSet callSet = new HashSet();

        // Collects the union of the stages of every action registered for the structure.
        for(Object ob : stageActions.values()){
            HookAction action = (HookAction) ob;
            callSet.addAll(action.getStage());
        }

        return callSet;
    }


}
