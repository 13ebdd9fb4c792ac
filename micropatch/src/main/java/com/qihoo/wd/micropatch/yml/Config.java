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
    // Plain int sum that wraps on overflow. Because it is a sum, reordering hooks, fields or
    // methods gives the same value. Dependencies, checkLists and log are not counted.
    int hashCode = 0;
    // pluginName, returnState, enable and plugin must be non-null, since they are read with no
    // check.
    hashCode += this.getPluginName().hashCode() + this.getReturnState().hashCode()
        + this.getEnable().hashCode();
    if (this.getHook() != null) {
      for (Hook hooks : this.getHook()) {
        // className and superClass of every hook must be set. Only inter, constructors, fields and
        // methods may be null.
        hashCode += hooks.getClassName().hashCode() + hooks.getSuperClass().hashCode();
        if (hooks.getInter() != null) {
          hashCode += hooks.getInter().hashCode();
        }
        if (hooks.getConstructors() != null) {
          for (Constructor constructors : hooks.getConstructors()) {
            hashCode += constructors.getBody().hashCode() + constructors.getParams().hashCode();
          }
        }
        if (hooks.getFields() != null) {
          for (Field fields : hooks.getFields()) {
            hashCode += fields.getFieldsName().hashCode();
            if (fields.getInit() != null) {
              hashCode += fields.getInit().hashCode();
            }
            if (fields.getModifiers() != null) {
              hashCode += fields.getModifiers().hashCode();
            }
            hashCode += fields.getClassName().hashCode();
          }
        }
        if (hooks.getMethods() != null) {
          for (Method methods : hooks.getMethods()) {
            hashCode += methods.getBody().hashCode() + methods.getMethodName().hashCode()
                + methods.getMethodReturn().hashCode();
            if (methods.getParams() != null) {
              hashCode += methods.getParams().hashCode();
            }
          }
        }
      }
    }
    hashCode += this.getPlugin().getID().hashCode() + this.getPlugin().getClassName().hashCode();
    if (this.getPlugin().getInter() != null) {
      hashCode += this.getPlugin().getInter().hashCode();
    }
    hashCode += this.getPlugin().getSuperClass().hashCode();
    if (this.getPlugin().getSubPlugins() != null) {
      for (SubPlugin subPlugins : this.getPlugin().getSubPlugins()) {
        // Each SubPlugin needs pluginId, block and trace set.
        hashCode += subPlugins.getPluginId().hashCode() + subPlugins.getBlock().hashCode()
            + subPlugins.getTrace().hashCode();
      }
    }
    if (this.getPlugin().getMatchers() != null) {
      for (Matchers matchers : this.getPlugin().getMatchers()) {
        // Any listed Matchers must have action, hookStages and matches set. The inner loop does
        // not guard against a null matches array.
        hashCode += matchers.getAction().hashCode() + matchers.getHookStages().hashCode();
        for (Match matches : matchers.getMatches()) {
          // Only className, desName and methodName of a Match count. Its other three fields never
          // change the hash.
          hashCode += matches.getClassName().hashCode() + matches.getDesName().hashCode()
              + matches.getMethodName().hashCode();
        }
      }
    }
    if (this.getPlugin().getFields() != null) {
      for (Field fields : this.getPlugin().getFields()) {
        hashCode += fields.getFieldsName().hashCode();
        if (fields.getInit() != null) {
          hashCode += fields.getInit().hashCode();
        }
        if (fields.getModifiers() != null) {
          hashCode += fields.getModifiers().hashCode();
        }
        hashCode += fields.getClassName().hashCode();
      }
    }
    if (this.getPlugin().getMethods() != null) {
      for (Method methods : this.getPlugin().getMethods()) {
        hashCode += methods.getBody().hashCode() + methods.getMethodName().hashCode()
            + methods.getMethodReturn().hashCode();
        if (methods.getParams() != null) {
          hashCode += methods.getParams().hashCode();
        }
      }
    }
    return hashCode;
  }
}
