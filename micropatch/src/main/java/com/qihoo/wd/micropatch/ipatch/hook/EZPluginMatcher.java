/*
 * Supplies fixed class, method and optional parameter-descriptor names to the AbcPluginMatcher
 * getters, while the class-info and interface-name accessors keep no state.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

import com.qihoo.wd.micropatch.common.AbcPluginMatcher;
import com.qihoo.wd.micropatch.ipatch.ClassInfo;

/**
 * Rule matching one method of one class by name and parameter descriptor; the other names stay
 * empty.
 */
public class EZPluginMatcher extends AbcPluginMatcher {

    private final String className;
    private final String methodName;
    /**
     * Not final because the two-argument constructor leaves it null, so getJavaParamsDescriptor
     * then returns null.
     */
    private String paramsDescriptor;

    public EZPluginMatcher(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public EZPluginMatcher(String className, String methodName, String paramsDescriptor) {
        this.className = className;
        this.methodName = methodName;
        this.paramsDescriptor = paramsDescriptor;
    }

    @Override
    public String getJavaClassName() {
        return className;
    }

    @Override
    public String getJavaMethodName() {
        return methodName;
    }

    @Override
    public String getJavaParamsDescriptor() {
        return paramsDescriptor;
    }

    /**
     * Always returns null, since no ClassInfo is stored and setClassInfo keeps nothing.
     */
    public ClassInfo getClassInfo() {
        return null;
    }

    public void setClassInfo(ClassInfo classInfo) {
    }

    /**
     * The given name is not kept, and no interface name is held.
     */
    public void setJavaIfacesName(String ifacesName) {
    }
}
