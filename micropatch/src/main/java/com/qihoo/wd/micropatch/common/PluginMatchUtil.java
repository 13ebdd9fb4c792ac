/*
 * Builds a new match structure from a given one, filling a blank class, superclass or interface
 * name from the ASM ClassReader of the ClassInfo and turning slash-separated internal names into
 * dotted ones. Method name and parameter descriptor pass through unchanged, and the result is made
 * by EZPluginStructure's builder with the same ClassInfo.
 */
package com.qihoo.wd.micropatch.common;

import com.qihoo.wd.micropatch.ipatch.ClassInfo;
import com.qihoo.wd.micropatch.ipatch.hook.EZPluginStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;

public class PluginMatchUtil {
    public static PluginMatchStructure wrap(PluginMatchStructure pluginMatchStructure, ClassInfo classInfo){
        String extClassName = "";
        String ifacesClassName = "";
        String className = "";
        String methodName = "";
        String paramsDesc = "";
        String returnName = "";
        // With a null structure every name stays empty, so all class-level names come from the
        // reader. Otherwise, when a reader is present, the class, interface and superclass getters
        // must not return null, because equals is called on their results.
        if(pluginMatchStructure != null){
            extClassName = pluginMatchStructure.getJavaExtName();
            ifacesClassName = pluginMatchStructure.getJavaIfacesName();
            className = pluginMatchStructure.getJavaClassName();
            returnName = pluginMatchStructure.getJavaReturnName();
            methodName = pluginMatchStructure.getJavaMethodName();
            paramsDesc = pluginMatchStructure.getJavaParamsDescriptor();
        }
        List<String> interfaceClassNames = new ArrayList<String>();
        if(classInfo != null){
            ClassReader classReader = classInfo.getClassReader();
            if(classReader != null){
                String selfClassName = classReader.getClassName();
                if(className.equals("")){
                    className = selfClassName;
                }
                // The dot conversion also applies to a supplied class name, but only when a reader
                // exists; without one, names are returned exactly as given.
                className = className.replace("/", ".");

                if(ifacesClassName.equals("")) {
                    String[] interfaceName = classReader.getInterfaces();
                    // Example: interfaces java/io/Serializable and java/lang/Runnable become
                    // "java.io.Serializable,java.lang.Runnable".
                    String interfaceNames = StringUtil.join(",", Arrays.asList(interfaceName));
                    ifacesClassName = interfaceNames.replace("/", ".");
                }
                if(extClassName.equals("")){
                    String superName = classReader.getSuperName();
                    extClassName = superName.replace("/", ".");
                }
            }
        }
        return EZPluginStructure.builder().classInfo(classInfo).
                className(className).methodName(methodName).paramsDescriptor(paramsDesc).
                ifacesClassName(ifacesClassName).extClassName(extClassName).build();
    }
}
