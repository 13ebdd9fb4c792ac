/*
 * Bean for one check list, holding a raw sha256BlackList, a single checkClass string and a raw
 * checkClassList through plain accessors; none of these values enter Config.hashCode.
 */
package com.qihoo.wd.micropatch.yml;

import java.util.List;

/**
 * Root-checkList
 */
public class CheckList {

  private List sha256BlackList;
  private String checkClass;

  public List getCheckClassList() {
    return checkClassList;
  }

  public List getSha256BlackList() {
    return sha256BlackList;
  }

  public void setSha256BlackList(List sha256BlackList) {
    this.sha256BlackList = sha256BlackList;
  }

  public void setCheckClassList(List checkClassList) {
    this.checkClassList = checkClassList;
  }

  private List checkClassList;

  public String getCheckClass() {
    return checkClass;
  }

  public void setCheckClass(String checkClass) {
    this.checkClass = checkClass;
  }

}
