/*
 * Receives the callbacks of instrumented methods (enter, leave, throws) and hands each one to the
 * plugin. Each callback packs its receiver, arguments and return value or exception into a
 * PatchAssistImpl, together with a per-call copy of the shared PluginMatchStructure.
 * dispatchResult then turns the assist's outcome into a Spy.Ret: state 0 continues, 1 returns the
 * assist's return value, and anything else throws it. The enable flag and a per-thread reentrancy
 * flag both short-circuit to "none" before the plugin is reached. Writes to state, messageLevel
 * and enable take the write lock, while the reads in this class take no lock.
 */
package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.ipatch.EBlockable;
import com.qihoo.wd.micropatch.ipatch.ExtIPatchPlugin;
import com.qihoo.wd.micropatch.ipatch.PatchAssistImpl;
import com.qihoo.wd.micropatch.ipatch.message.IPatchMsgBuilder;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.spy.Spy;
import com.qihoo.wd.micropatch.spy.SpyHandler;
import com.qihoo.wd.micropatch.trace.CheckRes;
import com.qihoo.wd.micropatch.trace.ThreadInfoTagSig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PatchSpyHandler implements SpyHandler {
    /**
     * Holds the handler built by the latest create call.
     */
    private static volatile PatchSpyHandler instance;
    private static final Logger logger = LogFactory.getLogger(PatchSpyHandler.class);
    private final ExtIPatchPlugin plugin;
    /**
     * Template copied by clone on every callback, so per-call class and method names are set on
     * the copy and never on this shared object.
     */
    private PluginMatchStructure pluginMatchStructure_;
    final ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();

    /**
     * While set on a thread, every handle* call on that thread returns "none" at once without
     * calling the plugin; the finally block of the call that set it clears it.
     */
    private final ThreadLocal<Boolean> handlingFlag = new ThreadLocal<Boolean>();
    /**
     * Return state forced onto a result when the plugin asks for state 2 or the check result is
     * ResultBlock; setState keeps it within 0..2, the range dispatchResult understands.
     */
    private int state;
    /**
     * When above 0, dispatchResult sends a message for every check result except ResultSkip.
     */
    private int messageLevel = 1;
    /**
     * Starts true, but create sets it to false, so a created handler stays inert until Enable is
     * called.
     */
    private boolean enable = true;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // Out-of-range values are ignored without error, e.g. setState(3) leaves the current state
        // in place.
        if (state > 2 || state < 0) {
            return;
        }
        rwlock.writeLock().lock();
        this.state = state;
        rwlock.writeLock().unlock();
    }

    public void setMessageLevel(int messageLevel) {
        rwlock.writeLock().lock();
        this.messageLevel = messageLevel;
        rwlock.writeLock().unlock();
    }


    public boolean isEnable() {
        return enable;
    }

    public void Enable() {
        rwlock.writeLock().lock();
        this.enable = true;
        rwlock.writeLock().unlock();
    }

    public void Disable() {
        rwlock.writeLock().lock();
        this.enable = false;
        rwlock.writeLock().unlock();
    }

    /**
     * spyName is passed to the constructor but is not stored.
     */
    public static PatchSpyHandler create(String spyName, ExtIPatchPlugin plugin,
                                         PluginMatchStructure pluginMatchStructure_) {
        instance = new PatchSpyHandler(spyName, plugin, pluginMatchStructure_);
        instance.enable = false;
        return instance;
    }

    public PluginMatchStructure getPluginMatchStructure() {
        return pluginMatchStructure_;
    }

    private PatchSpyHandler(String spyName, ExtIPatchPlugin plugin, PluginMatchStructure pluginMatchStructure_) {
        this.plugin = plugin;
        this.pluginMatchStructure_ = pluginMatchStructure_;
    }

    /**
     * 被插桩方法抛出异常时调用
     */
    @Override
    public Spy.Ret handleMethodThrows(Throwable throwable, String classname, String methodName, String descriptor, String methodIface, String nameExt, String pluginid, Object object) {
        // Marks whether this call set the thread flag, so that finally clears it only then; a
        // nested call that bailed out early leaves the outer call's flag alone.
        boolean handling = false;
        try {
            if (!this.enable) {
                return Spy.Ret.newInstanceForNone();
            }
            // A set flag means this thread is already inside a callback, e.g. the plugin itself
            // called an instrumented method, so the nested call returns "none" instead of
            // recursing into the plugin.
            if (this.handlingFlag.get() != null) {
                return Spy.Ret.newInstanceForNone();
            }
            this.handlingFlag.set(true);
            handling = true;
            PatchAssistImpl assist = new PatchAssistImpl();
            assist.setPluginId(pluginid);
            assist.setReturnState(0);
            assist.setThis(object);
            assist.setException(throwable);
            // Copy per call, because the setters below would otherwise overwrite fields shared by
            // concurrent callbacks.
            PluginMatchStructure structure = this.pluginMatchStructure_.clone();
            structure.setJavaClassName(classname);
            structure.setJavaMethodName(methodName);
            structure.setJavaParamsDescriptor(descriptor);
            structure.setJavaIfacesName(methodIface);
            structure.setJavaExtName(nameExt);
            assist.setPluginMatchStructure(structure);
            // enable is read again; if another thread disabled the handler after the first check,
            // the plugin is skipped and dispatchResult also returns "none".
            if (enable) {
                plugin.handleMethodThrows(assist);
            }
            return this.dispatchResult(assist);

        } catch (Throwable t) {
            if (LogAttributes.getDebugLevel() > 0) {
                logger.debug(t, "handle Throws failed");
            }
            return Spy.Ret.newInstanceForNone();
        }finally {
            if (handling) {
                this.handlingFlag.remove();
            }
        }
    }

    /**
     * 在执行方法之前调用。
     */
    @Override
    public Spy.Ret handleMethodEnter(Object[] paramArray, String classname, String methodName, String descriptor, String methodIface, String nameExt,String pluginid, Object object) {
        boolean handling = false;
        try{
            // Logged at level 5 on every call, before the enable check.
            logger.debug(String.format("plugin: [%s]-caller[%s] %s",
                    pluginid,
                    classname+"."+methodName,
                    enable), 5);

            if (!this.enable) {
                return Spy.Ret.newInstanceForNone();
            }
            if (this.handlingFlag.get() != null) {
                return Spy.Ret.newInstanceForNone();
            }
            this.handlingFlag.set(true);
            handling = true;
            PatchAssistImpl assist = new PatchAssistImpl();
            assist.setPluginId(pluginid);
            assist.setParamArray(paramArray);
            assist.setThis(object);
            PluginMatchStructure structure = this.pluginMatchStructure_.clone();
            structure.setJavaClassName(classname);
            structure.setJavaMethodName(methodName);
            structure.setJavaParamsDescriptor(descriptor);
            structure.setJavaIfacesName(methodIface);
            structure.setJavaExtName(nameExt);
            assist.setPluginMatchStructure(structure);
            if (enable) {
                plugin.handleMethodEnter(assist);
            }
            return this.dispatchResult(assist);
        }catch(Throwable t) {
            if (LogAttributes.getDebugLevel() > 0) {
                logger.debug(t, "handle enter failed");
            }
            return Spy.Ret.newInstanceForNone();
        }finally {
            if (handling) {
                this.handlingFlag.remove();
            }
        }
    }

    /**
     * Always "none"; ignoreReturn ignores both of its arguments.
     */
    @Override
    public Spy.Ret handleOnReturn(Object ret) {
        return ignoreReturn(ret, true);
    }

    private Spy.Ret ignoreReturn(Object ret, boolean changeable) {
        return Spy.Ret.newInstanceForNone();
    }


    @Override
    public Spy.Ret handleMethodLeave(Object ret, Object[] paramArray, String classname, String methodName, String descriptor, String methodIface, String nameExt,String pluginid, Object object) {
        boolean handling = false;
        try {
            logger.debug(String.format("[leave]plugin: [%s]-caller[%s] %s",
                    pluginid,
                    classname+"."+methodName,
                    enable), 5);

            if (!this.enable) {
                return Spy.Ret.newInstanceForNone();
            }
            if (this.handlingFlag.get() != null) {
                return Spy.Ret.newInstanceForNone();
            }
            this.handlingFlag.set(true);
            handling = true;
            PatchAssistImpl assist = new PatchAssistImpl();
            assist.setPluginId(pluginid);
            assist.setParamArray(paramArray);
            assist.setThis(object);
            // With return state 1 and no new value set by the plugin, this original return value
            // is the one handed back.
            assist.setReturnValue(ret);
            assist.setReturnState(0);
            PluginMatchStructure structure = this.pluginMatchStructure_.clone();
            structure.setJavaClassName(classname);
            structure.setJavaMethodName(methodName);
            structure.setJavaParamsDescriptor(descriptor);
            structure.setJavaIfacesName(methodIface);
            structure.setJavaExtName(nameExt);
            assist.setPluginMatchStructure(structure);
            if (enable) {
                plugin.handleMethodLeave(assist);
            }
            return this.dispatchResult(assist);

        } catch (Throwable t) {
            // Unlike the enter and throws handlers, this failure is logged with no debug-level
            // check.
            logger.debug(t, "method leave failed");
            return Spy.Ret.newInstanceForNone();
        }finally {
            if (handling) {
                this.handlingFlag.remove();
            }
        }
    }


    /**
     * Turns a finished assist into a Spy.Ret. It may first override the return state, attach a
     * blocking message as the return value and send a report, then reads state and value, releases
     * the assist and maps state 0, 1 or other to none, return or throw.
     */
    private Spy.Ret dispatchResult(PatchAssistImpl assist) {
        if (assist ==null) {
            return Spy.Ret.newInstanceForNone();
        }
        if (!this.enable) {
            return Spy.Ret.newInstanceForNone();
        }
        // A plugin request of 2 is replaced by the handler's configured state; e.g. with state 0 a
        // throw request becomes "none".
        if (assist.getReturnState() == 2) {
            assist.setReturnState(this.state);
        }

        // An empty CheckRes stands in for a missing one, so the null checks on checkRes that
        // follow always pass.
        CheckRes checkRes = assist.getCheckRes();
        if (checkRes == null) {
            checkRes = new CheckRes();
        }
        PluginMatchStructure pluginMatchStructure=assist.getPluginMatchStructure();
        String windowsWarning = "";
        List<String> tags = new ArrayList<String>();
        ArrayList<String> exprs = new ArrayList<String>();
        HashMap<String, String> kv = new HashMap<String, String>();
        if (checkRes != null) {
            // At debug level 22 or above the whole current stack is logged.
            if (LogAttributes.getDebugLevel() >= 22) {
                StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
                for(StackTraceElement frame : stacks) {
                    logger.debug(frame.toString());
                }
            }
            // A block verdict forces the configured state regardless of what the plugin set.
            if (checkRes.checkRet == ThreadInfoTagSig.ResultBlock) {
                assist.setReturnState(this.state);
            }
            if (checkRes != null) {
                if(checkRes.kv!=null) {
                    // Keys are turned into strings for the message's key-value map.
                    for (Map.Entry<ThreadInfoTagSig, String> entry : ((Map<ThreadInfoTagSig, String>) checkRes.kv).entrySet()) {
                        kv.put(entry.getKey().toString(), entry.getValue());
                    }
                }
                if (checkRes.expr!=null && checkRes.expr.length > 0) {
                    exprs = new ArrayList<String>(Arrays.asList(checkRes.expr));
                }
                assist.getPluginId();
                windowsWarning = checkRes.windowWarnMsg;
                if (checkRes.tags != null) {
                    tags.addAll(Arrays.asList(checkRes.tags));
                }
                // On a block, the return value becomes an EBlockable carrying a message with
                // method, class and plugin id; in state 2 the final branch casts this value to
                // Throwable and throws it.
                if (pluginMatchStructure != null && checkRes.checkRet == ThreadInfoTagSig.ResultBlock) {
                    if (LogAttributes.getDebugLevel() > 10) {
                        logger.debug("debug -- checkRes.checkRet:"+checkRes.checkRet+
                                "class:"+pluginMatchStructure.getJavaClassName()+" methed:"+pluginMatchStructure.getJavaMethodName()+
                                " return:" + assist.getReturnState());
                    }
                    String returnMsg = "The method "+pluginMatchStructure.getJavaMethodName()+
                            " in the class "+pluginMatchStructure.getJavaClassName()+
                            ", has been blocked by "+assist.getPluginId();
                    // If creating the EBlockable fails, the previous return value stays.
                    try {
                        assist.setReturnValue(EBlockable.create(returnMsg));
                    }catch (Throwable e) {
                        //ignore
                    }
                }
            }
        }
        if(messageLevel > 0) {
            if (checkRes != null && checkRes.checkRet != ThreadInfoTagSig.ResultSkip) {
                IPatchMsgBuilder msgbuilder = new IPatchMsgBuilder(assist);
                // Send failures are swallowed so reporting can never change the instrumented
                // method's outcome.
                try {
                    msgbuilder.confirmPlugin(plugin)
                            .confirmWindowsWarning(windowsWarning)
                            .confirmReturnState(assist.getReturnState())
                            .confirmKV(kv)
                            .confirmTags(tags.toArray(new String[0]))
                            .confirmExpr(exprs);
                    msgbuilder.send();
                } catch (Throwable t) {
                    //ignore
                }
            }
        }

        // Both values are read before release, and the assist is not touched afterwards.
        int returnState = assist.getReturnState();
        Object returnValue = assist.getReturnValue();
        assist.release();

        if (returnState == 0) {
            return Spy.Ret.newInstanceForNone();
        }  else if (returnState == 1) {
            return Spy.Ret.newInstanceForReturn(returnValue);
        } else {
            // A return value that is not a Throwable raises ClassCastException here, which the
            // calling handler's catch turns into "none".
            return Spy.Ret.newInstanceForThrows((Throwable) returnValue);
        }
    }



    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
