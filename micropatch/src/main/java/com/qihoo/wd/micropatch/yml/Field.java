/*
 * Bean of four strings describing one field for a hook or plugin.
 */
package com.qihoo.wd.micropatch.yml;

/**
 * Child-field
 */
public class Field {

  private String fieldsName;
  /**
   * Config.hashCode treats modifiers and init as optional but requires fieldsName and className to
   * be non-null.
   */
  private String modifiers;
  private String init;
  private String className;

  public String getClassName() {

    return className;
  }

  public void setClassName(String className) {

    this.className = className;
  }

  public String getFieldsName() {

    return fieldsName;
  }

  public void setFieldsName(String fieldsName) {

    this.fieldsName = fieldsName;
  }

  public String getModifiers() {

    return modifiers;
  }

  public void setModifiers(String modifiers) {

    this.modifiers = modifiers;
  }

  public String getInit() {

    return init;
  }

  public void setInit(String init) {

    this.init = init;
  }
}
