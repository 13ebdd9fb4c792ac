/*
 * Matches scanned classes against one rule's class paths and feature list, returning a map from
 * the rule id to the matched location.
 */
package com.qihoo.wd.micropatch.ipatch;

import java.util.Arrays;
import java.util.LinkedHashMap;

public abstract class IPatchCheckAbstract implements IPatchCheck {

    @Override
    public LinkedHashMap getMatchPatches(LinkedHashMap patchesMap) {
        // The default returns null, not an empty map.
        return null;
    }

    public LinkedHashMap getMatchPatchesHelper(String ruleId, LinkedHashMap patchesMap, String[] classNames, String[] matchFeatures){

        LinkedHashMap res = new LinkedHashMap();

        //WebShell 模式
        if (Arrays.asList(matchFeatures).contains("webshell")) {
            for(String classNamePath: classNames){
                TargetClassInfo ti = (TargetClassInfo) patchesMap.get(classNamePath);
                if(ti != null){
                    res.put(ruleId,"WebShell_Default");
                    return res;
                }
            }
        }

        //常规模式
        for(String classNamePath: classNames){
            TargetClassInfo ti = (TargetClassInfo) patchesMap.get(classNamePath);
            if(ti != null){

                String sha256= ti.getClassSha256();

                if(Arrays.asList(matchFeatures).contains(sha256) || Arrays.asList(matchFeatures).contains("all")){
                    res.put(ruleId,ti.getFullPath());
                }
            }
        }

        return res;
    }

}
