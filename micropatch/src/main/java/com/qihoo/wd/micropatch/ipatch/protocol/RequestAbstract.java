/*
 * Defines request hooks: triggerRequest does nothing by default, while subclasses must supply
 * addRequestOnThread and addResponseOnThread.
 */
package com.qihoo.wd.micropatch.ipatch.protocol;

import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;

public abstract class RequestAbstract extends IPatchAbstract {
    public void triggerRequest(Object targetObject) {}
    public abstract void addRequestOnThread(Object targetObject);
    public abstract void addResponseOnThread(Object targetObject);
}
