/*
 * Stages that key actions in stage maps; EZHookActionBuilder defaults to ENTER.
 */
package com.qihoo.wd.micropatch.ipatch.hook;

public enum  HookStage {
    ENTER,
    EXIT,
    THROWS;
}
