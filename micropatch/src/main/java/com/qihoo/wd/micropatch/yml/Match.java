/*
 * Bean of six string properties for one match entry, set and read only through plain accessors.
 */
package com.qihoo.wd.micropatch.yml;

/**
 * Child-匹配
 */
public class Match {

  private String className;
  private String methodName;
  private String desName;
  /**
   * Only className, methodName and desName feed Config.hashCode; this field and the two after it
   * do not, so editing them leaves that hash unchanged.
   */
  private String extClassName;
  private String ifacesClassName;
  private String methodReturnTypeName;

  public String getClassName() {

    return className;
  }

  public void setClassName(String className) {

    this.className = className;
  }

  public String getMethodName() {

    return methodName;
  }

  public void setMethodName(String methodName) {

    this.methodName = methodName;
  }

  public String getDesName() {

    return desName;
  }

  public void setDesName(String desName) {

    this.desName = desName;
  }

  public String getExtClassName() {

    return extClassName;
  }

  public String getIfacesClassName() {

    return ifacesClassName;
  }

  public String getMethodReturnTypeName() {

    return methodReturnTypeName;
  }

  public void setExtClassName(String extClassName) {

    this.extClassName = extClassName;
  }

  public void setIfacesClassName(String ifacesClassName) {

    this.ifacesClassName = ifacesClassName;
  }

  public void setMethodReturnTypeName(String methodReturnTypeName) {

    this.methodReturnTypeName = methodReturnTypeName;
  }
}
