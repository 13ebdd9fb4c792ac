/*
 * Per-call view of an intercepted method that plugin hooks use. Through it a hook can read and
 * replace arguments, the receiver, the return value and the exception, and set a return state. It
 * can also report through sendMsg or a warning window, ask whether a patch id is enabled, and
 * carry a CheckRes between hook stages.
 */
package com.qihoo.wd.micropatch.ipatch;

import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.trace.CheckRes;

public interface IPatchAssist {
    public boolean isPatchEnable(String pathId,int mode);

    public boolean sendMsg(String line);

    public boolean showWarningWnd(String type, String content, boolean canIgnore, boolean show);

    public int getParamCount();

    public Object getParam(int i);

    public Object getThis();

    public String getDescriptor();

    public Object getReturnValue();

    public boolean changeParam(int i, Object o);

    public void setReturnValue(Object object);

    public void setReturnState(int state);

    public String getClassName();

    public String getMethodName();

    public PluginMatchStructure getPluginMatchStructure();

    public void setException(Throwable exception);

    public Throwable getException();

    public void setCheckRes(CheckRes cr);

    public CheckRes getCheckRes();
}
