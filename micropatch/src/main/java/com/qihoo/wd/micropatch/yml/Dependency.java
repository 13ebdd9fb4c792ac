/*
 * Bean describing a class for injected code: its class name, superclass, an interface flag, and
 * arrays of constructors, fields and methods. It has plain accessors only and plays no part in
 * Config.hashCode.
 */
package com.qihoo.wd.micropatch.yml;

/**
 * yml 模块映射类 Child-dependency
 */
public class Dependency {

  private String className; // 注入代码指向的类
  private String superClass; // 注入代码指向的父类
  private Constructor[] constructors;
  /**
   * Being a primitive, an absent value reads as false rather than null.
   */
  private boolean inter;
  private Field[] fields;
  private Method[] methods;

  public void setInter(boolean inter) {
    this.inter = inter;
  }

  public void setFields(Field[] fields) {
    this.fields = fields;
  }

  public void setMethods(Method[] methods) {
    this.methods = methods;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public void setConstructors(Constructor[] constructors) {
    this.constructors = constructors;
  }

  public void setSuperClass(String superClass) {
    this.superClass = superClass;
  }

  public boolean isInter() {
    return inter;
  }

  public Field[] getFields() {

    return fields;
  }

  public Method[] getMethods() {

    return methods;
  }

  public String getClassName() {

    return className;
  }

  public Constructor[] getConstructors() {

    return constructors;
  }

  public String getSuperClass() {

    return superClass;
  }
}
