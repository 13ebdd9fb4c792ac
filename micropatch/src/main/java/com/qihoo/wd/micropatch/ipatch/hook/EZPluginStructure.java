/*
 * Rule-style match structure naming a method plus an optional class, extended-type list and
 * interface list; match() decides whether a candidate method belongs to the rule by method name
 * and by interface or extended type. Instances come from the nested Builder, whose fields default
 * to empty strings and an empty array; clone rebuilds one the same way and toString renders all
 * six names through TypeNames.formatRule. The getters feed the key building in
 * EZHookActionManager.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

import com.qihoo.wd.micropatch.advice.TypeNames;
import com.qihoo.wd.micropatch.common.AbcPluginMatcher;
import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.ipatch.ClassInfo;

public class EZPluginStructure extends AbcPluginMatcher {
    private String className = "";
    private String methodName = "";
    private String extClassName = "";
    private String ifacesClassName = "";
    private String methodReturnTypeName = "";
    /**
     * Has no default here, but the constructor always copies the builder's value, which starts as
     * an empty string.
     */
    private String paramsDescriptor;

    private ClassInfo classInfo;

    /**
     * Never null after construction, since the builder ignores null and empty arrays.
     */
    private String[] classMethods = new String[0];

    @Override
    public String[] getClassInfoMethodSigns() {
        return this.classMethods;
    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * Copies each builder field as is; arrays and ClassInfo are shared, not copied.
     */
    public EZPluginStructure(Builder builder){
        this.className = builder.className;
        this.methodName = builder.methodName;
        this.paramsDescriptor = builder.paramsDescriptor;
        this.methodReturnTypeName = builder.methodReturnTypeName;
        this.extClassName = builder.extClassName;
        this.ifacesClassName = builder.ifacesClassName;
        this.classInfo = builder.classInfo;
        this.classMethods = builder.classMethods;
    }

    public static class Builder{
        String className = "";
        String methodName = "";
        String paramsDescriptor = "";
        String methodReturnTypeName = "";
        String extClassName = "";
        String ifacesClassName = "";
        ClassInfo classInfo;
        String[] classMethods = new String[0];

        Builder(){ }

        public Builder className(String n){
            this.className = n;
            return this;
        }
        public Builder methodName(String n){
            this.methodName = n;
            return this;
        }
        public Builder paramsDescriptor(String n){
            this.paramsDescriptor = n;
            return this;
        }
        public Builder methodReturnTypeName(String n){
            this.methodReturnTypeName = n;
            return this;
        }
        public Builder extClassName(String n){
            this.extClassName = n;
            return this;
        }
        public Builder ifacesClassName(String n){
            this.ifacesClassName = n;
            return this;
        }
        public Builder classInfo(ClassInfo n){
            this.classInfo = n;
            return this;
        }
        public Builder classMethods(String[] n){
            // Null or empty input keeps the current array, so the empty default survives.
            if (n==null || n.length==0){ return this; }
            this.classMethods = n;
            return this;
        }
        public EZPluginStructure build(){
            return new EZPluginStructure(this);
        }
    }

    /**
     * A candidate matches only with class info, a non-empty method name equal to this rule's, and
     * a non-empty interface or extended name contained in this rule's list. The rule needs at
     * least one of those lists, e.g. ifaces "a.B,a.C" accepts a candidate whose interface name is
     * "a.B".
     */
    @Override
    public boolean match(PluginMatchStructure candidate) {
        // Guards run in this order: class info present, non-empty method name, then exact
        // method-name equality; any failure returns false before the interface and extended-type
        // checks are reached.
        if(candidate.getClassInfo() == null){
            return false;
        }
        if (candidate.getJavaMethodName().equals("")){
            return false;
        }
        //首先进行方法名的严格匹配
        boolean methodMatched = this.methodName.equals(candidate.getJavaMethodName());
        if (!methodMatched){
            return false;
        }
        boolean ifacesMatched = false;
        boolean extMatched = false;
        try {
            //如果ext, ifaces都为空，则信息不全，所以返回false
            if (
                    (this.ifacesClassName == null || this.ifacesClassName.equals("") )
                            && (this.extClassName == null || this.extClassName.equals(""))
            ){
                return false;
            }

            String candidateIfaces = candidate.getJavaIfacesName();
            // contains is a substring test on the whole rule list string, so a candidate's single
            // name is found inside a comma-joined list; an empty candidate name never matches.
            if (this.ifacesClassName != "" && !candidateIfaces.equals("") && this.ifacesClassName.contains(candidateIfaces)){
                ifacesMatched = true;
            }

            //TOOD: extend的扩展匹配需要进一步做进一步的分割和一一操作，而非直接字符串的包含来判定
            String candidateExt = candidate.getJavaExtName();
            // The same substring test applies to extended names; matching either list is enough.
            if (this.extClassName != "" && !candidateExt.equals("") && this.extClassName.contains(candidateExt)){
                extMatched = true;
            }
            if (ifacesMatched || extMatched){
                // Method equality was already checked above, so reaching here returns true.
                return this.methodName.contains(candidate.getJavaMethodName());
            }
            else {
                return false;
            }
        }catch (Throwable t){
        }
            // Any exception in the type checks, for instance a null candidate interface list, ends
            // here with false.
            return false;
    }

    @Override
    public String getJavaClassName() {
        return this.className;
    }

    @Override
    public void setJavaClassName(String t) {
        this.className = t;
    }

    @Override
    public String getJavaMethodName() {
        return this.methodName;
    }

    @Override
    public void setJavaMethodName(String t) {
        this.methodName = t;
    }

    @Override
    public String getJavaExtName() {
        // Null maps to an empty string so callers can split the result without a null check;
        // EZHookActionManager splits it on commas.
        if (this.extClassName == null){ return "";}
        return this.extClassName;
    }

    @Override
    public void setJavaExtName(String t) {
        this.extClassName = t;
    }

    @Override
    public String getJavaIfacesName() {
        // Same null-to-empty mapping as getJavaExtName.
        if (this.ifacesClassName == null){ return "";}
        return this.ifacesClassName;
    }

    public void setJavaIfacesName(String t) {
        this.ifacesClassName = t;
    }

    @Override
    public String getJavaParamsDescriptor() {
        return this.paramsDescriptor;
    }

    @Override
    public void setJavaParamsDescriptor(String t) {
        this.paramsDescriptor = t;
    }

    @Override
    public String getJavaReturnName() {
        return this.methodReturnTypeName;
    }

    @Override
    public void setJavaReturnName(String t) {
        this.methodReturnTypeName = t;
    }

    public ClassInfo getClassInfo(){
        return this.classInfo;
    }

    public void setClassInfo(ClassInfo ci){
        this.classInfo = ci;
    }

    /**
     * Rebuilds through the builder, so the new object shares ClassInfo and the method-sign array
     * with this one; an empty array is not carried over, the builder's own empty default is used
     * instead.
     */
    @Override
    public PluginMatchStructure clone() {
        return EZPluginStructure.builder()
                .className(this.className)
                .classInfo(this.classInfo)
                .methodName(this.methodName)
                .paramsDescriptor(this.paramsDescriptor)
                .extClassName(this.extClassName)
                .ifacesClassName(this.ifacesClassName)
                .methodReturnTypeName(this.methodReturnTypeName)
                .classMethods(this.classMethods)
                .build();
    }

    @Override
    public String toString(){
        // All six names go into the text, whereas EZHookActionManager keys leave the return name
        // empty.
        return "EZPluginStructure:"+ TypeNames.formatRule(this.getJavaClassName(),
                this.getJavaMethodName(),
                this.getJavaParamsDescriptor(),
                this.getJavaExtName(),
                this.getJavaIfacesName(),
                this.getJavaReturnName());
    }
}
