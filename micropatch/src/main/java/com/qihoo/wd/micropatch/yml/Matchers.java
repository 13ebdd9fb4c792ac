/*
 * Bean grouping an action string, a raw List of hook stages and an array of Match entries.
 */
package com.qihoo.wd.micropatch.yml;

import java.util.List;

/**
 * Child-matchers
 */
public class Matchers {

  private List hookStages;
  private String action;
  /**
   * Config.hashCode expects this array to be set and throws NullPointerException when it is null.
   */
  private Match[] matches;

  public List getHookStages() {

    return hookStages;
  }

  public void setHookStages(List hookStages) {

    this.hookStages = hookStages;
  }

  public String getAction() {

    return action;
  }

  public void setAction(String action) {

    this.action = action;
  }

  public Match[] getMatches() {

    return matches;
  }

  public void setMatches(Match[] matches) {

    this.matches = matches;
  }
}
