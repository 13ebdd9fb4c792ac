/*
 * Contract for picking out, from a map of scanned classes, the entries a check matches.
 */
package com.qihoo.wd.micropatch.ipatch;

import java.util.LinkedHashMap;

public interface IPatchCheck {
    public LinkedHashMap getMatchPatches(LinkedHashMap patchesMap);
}
