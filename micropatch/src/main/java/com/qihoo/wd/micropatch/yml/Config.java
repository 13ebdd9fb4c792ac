/*
 * Holds one configuration entry: a plugin name, hooks, the main plugin, enable, returnState and
 * log strings, dependencies and check lists. Besides plain accessors, it overrides hashCode to
 * derive one int from the hook and plugin contents, so code that builds these objects must fill
 * every value that method dereferences. equals is not overridden, so two configs with equal
 * content share a hash but still compare unequal.
 */
package com.qihoo.wd.micropatch.yml;

/**
 * Root-config
 */
public class Config {

  private String pluginName;
  private Hook[] hook;
  private Plugin plugin;
  private String enable;
  private String returnState;
  /**
   * log, dependency and checkLists are not folded into hashCode, so changing them leaves that
   * value the same.
   */
  private String log;
  private Dependency[] dependency;
  private CheckList[] checkLists;

  public String getReturnState() {
    return returnState;
  }

  public void setReturnState(String returnState) {
    this.returnState = returnState;
  }

  public Dependency[] getDependency() {
    return dependency;
  }

  public void setDependency(Dependency[] dependency) {
    this.dependency = dependency;
  }

  public CheckList[] getCheckLists() {
    return checkLists;
  }

  public void setCheckLists(CheckList[] checkLists) {
    this.checkLists = checkLists;
  }

  public String getEnable() {
    return enable;
  }

  public void setEnable(String enable) {
    this.enable = enable;
  }

  public void setLog(String log) {

    this.log = log;
  }

  public String getLog() {

    return log;
  }

  public String getPluginName() {
    return pluginName;
  }

  public void setPluginName(String pluginName) {
    this.pluginName = pluginName;
  }

  public Hook[] getHook() {
    return hook;
  }

  public void setHook(Hook[] hook) {
    this.hook = hook;
  }

  public Plugin getPlugin() {
    return plugin;
  }

  public void setPlugin(Plugin plugin) {
    this.plugin = plugin;
  }

  /**
   * 由配置中的属性、函数、构造函数等相关代码累加得出的 hash 值
   *
   * @return 标记具体管理的class中的代码的值
   */
  @Override
  public int hashCode() {
    // Hash codes are summed in int arithmetic, so overflow wraps silently and reordering hooks,
    // fields or methods does not change the result.
    int hashCode = 0;
    // pluginName, returnState and enable must be non-null or this throws NullPointerException;
    // with "a", "b" and "c" this step adds 97 + 98 + 99 = 294.
    hashCode += this.getPluginName().hashCode() + this.getReturnState().hashCode()
        + this.getEnable().hashCode();
    if (this.getHook() != null) {
      for (Hook hook : this.getHook()) {
        // Each hook needs className and superClass, while inter, constructors, fields and methods
        // are skipped when null.
        hashCode += hook.getClassName().hashCode() + hook.getSuperClass().hashCode();
        if (hook.getInter() != null) {
          hashCode += hook.getInter().hashCode();
        }
        if (hook.getConstructors() != null) {
          for (Constructor constructor : hook.getConstructors()) {
            // A constructor needs body and params; below, a field needs fieldsName and className,
            // and a method needs body, methodName and methodReturn.
            hashCode += constructor.getBody().hashCode() + constructor.getParams().hashCode();
          }
        }
        if (hook.getFields() != null) {
          for (Field field : hook.getFields()) {
            hashCode += field.getFieldsName().hashCode();
            if (field.getInit() != null) {
              hashCode += field.getInit().hashCode();
            }
            if (field.getModifiers() != null) {
              hashCode += field.getModifiers().hashCode();
            }
            hashCode += field.getClassName().hashCode();
          }
        }
        if (hook.getMethods() != null) {
          for (Method method : hook.getMethods()) {
            hashCode += method.getBody().hashCode() + method.getMethodName().hashCode()
                + method.getMethodReturn().hashCode();
            if (method.getParams() != null) {
              hashCode += method.getParams().hashCode();
            }
          }
        }
      }
    }
    // The plugin itself must be set: its ID, className and superClass are always hashed, and inter
    // only when non-null.
    hashCode += this.getPlugin().getID().hashCode() + this.getPlugin().getClassName().hashCode();
    if (this.getPlugin().getInter() != null) {
      hashCode += this.getPlugin().getInter().hashCode();
    }
    hashCode += this.getPlugin().getSuperClass().hashCode();
    if (this.getPlugin().getSubPlugins() != null) {
      for (SubPlugin subPlugin : this.getPlugin().getSubPlugins()) {
        // Each listed sub-plugin must carry pluginId, block and trace.
        hashCode += subPlugin.getPluginId().hashCode() + subPlugin.getBlock().hashCode()
            + subPlugin.getTrace().hashCode();
      }
    }
    if (this.getPlugin().getMatchers() != null) {
      for (Matchers matchers : this.getPlugin().getMatchers()) {
        // hookStages is a List, so its share depends on its elements; getMatches() must return an
        // array here, and each Match needs className, desName and methodName.
        hashCode += matchers.getAction().hashCode() + matchers.getHookStages().hashCode();
        for (Match match : matchers.getMatches()) {
          hashCode += match.getClassName().hashCode() + match.getDesName().hashCode()
              + match.getMethodName().hashCode();
        }
      }
    }
    if (this.getPlugin().getFields() != null) {
      // Plugin fields and methods follow the same null rules as the hook ones above.
      for (Field field : this.getPlugin().getFields()) {
        hashCode += field.getFieldsName().hashCode();
        if (field.getInit() != null) {
          hashCode += field.getInit().hashCode();
        }
        if (field.getModifiers() != null) {
          hashCode += field.getModifiers().hashCode();
        }
        hashCode += field.getClassName().hashCode();
      }
    }
    if (this.getPlugin().getMethods() != null) {
      for (Method method : this.getPlugin().getMethods()) {
        hashCode += method.getBody().hashCode() + method.getMethodName().hashCode()
            + method.getMethodReturn().hashCode();
        if (method.getParams() != null) {
          hashCode += method.getParams().hashCode();
        }
      }
    }
    return hashCode;
  }
}
