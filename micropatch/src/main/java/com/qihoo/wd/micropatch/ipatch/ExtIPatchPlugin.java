/*
 * Extends the basic plugin contract with matching against PluginMatchStructure descriptions and
 * Class objects, the hook stages for a matched method, the home path, the root plugin ids, and the
 * structures and keys the plugin matches.
 */
package com.qihoo.wd.micropatch.ipatch;

import com.qihoo.wd.micropatch.common.PluginMatchStructure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public interface ExtIPatchPlugin extends IPatchPlugin{
    public Map getRefPluginsDetail();

    public boolean isMatchWithStructure(PluginMatchStructure structure);

    public boolean isNeedTransWithStructure(PluginMatchStructure structure);

    public boolean isNeedTransWithClazz(Class clazz);

    public HashSet getCallState(PluginMatchStructure structure);

    public void setMpHome(String s);
    public void setRootPluginId(String s);
    public ArrayList getRootPluginId();

    public PluginMatchStructure[] getMatchStructure();
    public HashSet getMatchKeys();
}
