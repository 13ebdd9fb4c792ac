/*
 * Reports whether a string matches any rule group in a map from matcher type to pattern list. Each
 * type's matcher comes from MatcherDispatch, and the search stops at the first hit. An empty map
 * yields false.
 */
package com.qihoo.wd.micropatch.xml;

import com.qihoo.wd.micropatch.xml.matcher.MatcherDispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MPMatcher {

    public static boolean matcher(String match, HashMap<String, ArrayList<String>> typeHashMap){
        Iterator<Map.Entry<String, ArrayList<String>>> iterator = typeHashMap.entrySet().iterator();
        boolean isMatch = false;
        while (iterator.hasNext()){
            Map.Entry<String, ArrayList<String>> entry = iterator.next();
            String matcherType = entry.getKey();
            ArrayList<String> matcherList = entry.getValue();
            isMatch = MatcherDispatch.dispatch(matcherType).doMatch(match, matcherList);
            // The order of tries follows HashMap iteration, but only the boolean result leaves the
            // method.
            if (isMatch){
                break;
            }
        }
        return isMatch;
    }
}
