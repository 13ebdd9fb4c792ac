/*
 * Top-level holder of an array of Config entries.
 */
package com.qihoo.wd.micropatch.yml;

/**
 * 顶层 root
 */
public class Root {

  private Config[] config;

  public Config[] getConfig() {

    return config;
  }

  public void setConfig(Config[] configs) {

    this.config = configs;
  }
}
