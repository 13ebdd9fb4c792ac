/*
 * Describes a code location to match by its class, method, parameter descriptor, superclass,
 * interface and return-type names, together with the ClassInfo they belong to.
 * PluginMatchUtil.wrap reads these getters and fills blank names from the class bytes.
 */
package com.qihoo.wd.micropatch.common;

import com.qihoo.wd.micropatch.ipatch.ClassInfo;

public interface PluginMatchStructure {
    String getJavaClassName();
    void setJavaClassName(String className);

    String getJavaMethodName();
    void setJavaMethodName(String methodName);

    String getJavaParamsDescriptor();
    void setJavaParamsDescriptor(String params);

    String getJavaExtName();
    void setJavaExtName(String extName);

    String getJavaIfacesName();
    void setJavaIfacesName(String ifacesName);

    String getJavaReturnName();
    void setJavaReturnName(String returnName);

    String[] getClassInfoMethodSigns();

    ClassInfo getClassInfo();
    void setClassInfo(ClassInfo classInfo);

    PluginMatchStructure clone();

    boolean match(PluginMatchStructure object);
}
