/*
 * Abstract base for PluginMatchStructure with inert defaults: every name getter returns an empty
 * string, every setter discards its argument, getClassInfoMethodSigns and clone return null, match
 * returns false and toString is empty. A subclass overrides only the members it needs; anything it
 * leaves alone never matches and clones to null.
 */
package com.qihoo.wd.micropatch.common;

public abstract class AbcPluginMatcher implements PluginMatchStructure {
    public String getJavaClassName() {
        return "";
    }

    public void setJavaClassName(String className) {

    }

    public String getJavaMethodName() {
        return "";
    }

    public void setJavaMethodName(String methodName) {

    }

    public String getJavaParamsDescriptor() {
        return "";
    }

    public void setJavaParamsDescriptor(String paramsDescriptor) {

    }

    public String getJavaExtName() {
        return "";
    }

    public void setJavaExtName(String extName) {

    }

    public String getJavaIfacesName() {
        return "";
    }

    public String getJavaReturnName() {
        return "";
    }

    public void setJavaReturnName(String className) {

    }

    public String[] getClassInfoMethodSigns() {
        return null;
    }

    public boolean match(PluginMatchStructure pluginMatchStructure) {
        return false;
    }

    @Override
    public PluginMatchStructure clone() {
        return null;
    }

    @Override
    public String toString() {
        return "";
    }


}
