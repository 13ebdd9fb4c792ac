package com.qihoo.wd.micropatch.yml;

/**
 * yml 语义化 公共字段抽象接口
 */
public interface General {

}
