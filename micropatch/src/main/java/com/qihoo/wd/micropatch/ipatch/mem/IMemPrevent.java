/*
 * Single-method contract that each container-specific prevention pass implements; doPrevent runs
 * one pass.
 */
package com.qihoo.wd.micropatch.ipatch.mem;

public interface IMemPrevent {

    public void doPrevent();

}
