/*
 * Watches three kinds of low-level JVM activity by installing hooks on the shared
 * hookActionManager during init: raw memory access through Unsafe, native library loading through
 * ClassLoader$NativeLibrary, and the Windows attach call WindowsVirtualMachine.enqueue. Each
 * hook's doBlock calls isHttp, which walks the current thread's stack and matches its frames
 * against the request stacks held by RuntimeInfo. When the call sits on such a path, the hook
 * builds and sends a message through IPatchParamCreator. The library hook also matches the loaded
 * file name against blacklist and trigger lists. The version-dependent fields must be set before
 * the builders run, because the builders read them.
 */
package com.qihoo.wd.micropatch.basic;

import com.qihoo.wd.micropatch.common.CastUtils;
import com.qihoo.wd.micropatch.common.PluginSig;
import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.IPatchPluginUtil;
import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionBuilder;
import com.qihoo.wd.micropatch.ipatch.message.IPatchParamCreator;
import com.qihoo.wd.micropatch.ipatch.message.TriggerType;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.xml.MPMatcher;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class NativePlugin extends IPatchAbstract {

    private static final Logger logger = LogFactory.getLogger(NativePlugin.class);

    /**
     * Class that owns putAddress/getAddress for this JVM; set in init before the first hook
     * builder reads it.
     */
    String unsafeClz;

    /**
     * Name of the NativeLibrary loading method to hook; its name and signature differ by Java
     * version.
     */
    String dllLoadMethod;

    /**
     * Comma-separated parameter types of dllLoadMethod; it is passed as the single signature in
     * the match array.
     */
    String dllLoadDesc;

    @Override
    public boolean init(String nativeAgent) {

        // Above Java 8 the hook targets jdk.internal.misc.Unsafe and
        // load0(String,boolean,boolean). Java 6 uses sun.misc.Unsafe and load(String). Any other
        // version, such as 7 or 8, falls to the last branch and uses load(String,boolean).
        if (IPatchPluginUtil.JavaVersionCheck.isGreaterThanJava8()) {
            unsafeClz = "jdk.internal.misc.Unsafe";
            dllLoadDesc = "java.lang.String,boolean,boolean";
            dllLoadMethod = "load0";
        } else if (IPatchPluginUtil.JavaVersionCheck.isJava6()) {
            unsafeClz = "sun.misc.Unsafe";
            dllLoadDesc = "java.lang.String";
            dllLoadMethod = "load";
        } else {
            unsafeClz = "sun.misc.Unsafe";
            dllLoadDesc = "java.lang.String,boolean";
            dllLoadMethod = "load";
        }

        /**
         * Hook Unsafe相关方法
         */
        new EZHookActionBuilder(hookActionManager)
                .match(unsafeClz, "putAddress", new String[]{"long,long"})
                .match(unsafeClz, "getAddress", new String[]{"long"})
                .action(new EZHookAction() {
                    @Override
                    public void doBlock() {

                        // isHttp walks the whole stack on every hooked call, so each Unsafe memory
                        // access pays for one stack walk.
                        IPatchAssist param = getAssist();
                        boolean http = NativePlugin.this.isHttp();

                        if (http) {
                            ArrayList<String> expr = new ArrayList<String>();
                            expr.add(param.getMethodName());
                            // Sends only on a request path, with return state 2 and the hooked
                            // method name (putAddress or getAddress) as the expression.
                            new IPatchParamCreator(param)
                                    .getMsgBuilder()
                                    .confirmPlugin(NativePlugin.this)
                                    .confirmLogger(NativePlugin.logger)
                                    .confirmReturnState(2)
                                    .confirmWindowsWarning("恶意方法调用")
                                    .confirmTriggerType(TriggerType.TYPE_METHOD_CALL)
                                    .confirmExpr(expr)
                                    .send();
                        }

                    }
                }).apply();

        /**
         * Hook NativeLibrary加载函数，监控危险DLL加载行为
         */
        new EZHookActionBuilder(hookActionManager)
                .match("java.lang.ClassLoader$NativeLibrary", dllLoadMethod, new String[]{dllLoadDesc})
                .action(
                        new EZHookAction() {
                            @Override
                            public void doBlock() {

                                // The first message below is sent for any library load on a
                                // request path, before the name is checked.
                                IPatchAssist param = getAssist();
                                boolean http = NativePlugin.this.isHttp();

                                if (http) {
                                    ArrayList<String> expr = new ArrayList<String>();
                                    expr.add(param.getMethodName());
                                    new IPatchParamCreator(param)
                                            .getMsgBuilder()
                                            .confirmPlugin(NativePlugin.this)
                                            .confirmTriggerType(TriggerType.TYPE_METHOD_CALL)
                                            .confirmLogger(NativePlugin.logger)
                                            .confirmReturnState(0)
                                            .confirmWindowsWarning("恶意方法调用")
                                            .confirmExpr(expr)
                                            .send();
                                }

                                // Parameter 0 is the library path, and the cast requires a String;
                                // a null path would throw at lastIndexOf.
                                String lib = (String) param.getParam(0);
                                // Keeps only the file name. With separator "/", the path
                                // "/opt/lib/libx.so" has its last separator at index 8, so
                                // substring(9) gives "libx.so". A path with no separator gives -1
                                // + 1 = 0, which keeps the whole string.
                                String libName = lib.substring(lib.lastIndexOf(File.separator) + 1);
                                HashMap<String, ArrayList<String>> blackDll = RuntimeInfo.getRuntimeInfo().getBlackDlls();
                                HashMap<String, ArrayList<String>> triggerDll = RuntimeInfo.getRuntimeInfo().getTriggerDll();

                                // The blacklist is checked first, so a name on both lists takes
                                // this branch with return state 2. Both branches also need http,
                                // so a blacklisted load on a request path sends two messages: the
                                // method-call one above and this one.
                                if (MPMatcher.matcher(libName, blackDll) && http) {

                                    ArrayList<String> expr = new ArrayList<String>();
                                    expr.add(libName);

                                    new IPatchParamCreator(param)
                                            .getMsgBuilder()
                                            .confirmLogger(NativePlugin.logger)
                                            .confirmReturnState(2)
                                            .confirmPlugin(NativePlugin.this)
                                            .confirmWindowsWarning("恶意dll加载")
                                            .confirmTriggerType(TriggerType.TYPE_READ_FILE)
                                            .confirmExpr(expr)
                                            .send();

                                } else if (MPMatcher.matcher(libName, triggerDll) && http) {
                                    // The trigger list gets return state 0 and a milder warning
                                    // text. Both library branches use TYPE_READ_FILE rather than
                                    // TYPE_METHOD_CALL.
                                    ArrayList<String> expr = new ArrayList<String>();
                                    expr.add(libName);

                                    new IPatchParamCreator(param)
                                            .getMsgBuilder()
                                            .confirmLogger(NativePlugin.logger)
                                            .confirmReturnState(0)
                                            .confirmPlugin(NativePlugin.this)
                                            .confirmWindowsWarning("疑似恶意dll加载")
                                            .confirmTriggerType(TriggerType.TYPE_READ_FILE)
                                            .confirmExpr(expr)
                                            .send();
                                }

                                // Runs after any messages whether or not a list matched; of the
                                // three hooks, only this one calls super.doBlock.
                                super.doBlock();
                            }
                        }

                ).apply();

        /**
         * Hook Java进程attach
         */
        new EZHookActionBuilder(hookActionManager)
                .match("sun.tools.attach.WindowsVirtualMachine", "enqueue", new String[]{"long,byte[],java.lang.String,java.lang.String,java.lang.Object[]"})
                .action(
                        new EZHookAction() {
                            @Override
                            public void doBlock() {

                                IPatchAssist param = getAssist();
                                boolean http = NativePlugin.this.isHttp();

                                // On a request path every enqueue call sends a message with return
                                // state 2, whatever its arguments.
                                if (http) {

                                    ArrayList<String> expr = new ArrayList<String>();
                                    expr.add(param.getMethodName());

                                    new IPatchParamCreator(param)
                                            .getMsgBuilder()
                                            .confirmPlugin(NativePlugin.this)
                                            .confirmLogger(NativePlugin.logger)
                                            .confirmReturnState(2)
                                            .confirmWindowsWarning("恶意方法调用")
                                            .confirmExpr(expr)
                                            .confirmTriggerType(TriggerType.TYPE_METHOD_CALL)
                                            .send();
                                } else {
                                    // Off a request path, a message is sent only when the first
                                    // argument converts to -1. Any exception from the conversion
                                    // or the send is caught and ignored, leaving no message.
                                    try {
                                        long attachId = CastUtils.toLong(param.getParam(0));

                                        if (attachId == -1) {
                                            ArrayList<String> expr = new ArrayList<String>();
                                            expr.add(param.getMethodName());
                                            new IPatchParamCreator(param)
                                                    .getMsgBuilder()
                                                    .confirmLogger(NativePlugin.logger)
                                                    .confirmReturnState(2)
                                                    .confirmPlugin(NativePlugin.this)
                                                    .confirmWindowsWarning("恶意方法调用")
                                                    .confirmExpr(expr)
                                                    .confirmTriggerType(TriggerType.TYPE_METHOD_CALL)
                                                    .send();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                ).apply();

        // The hooks are registered before delegating, and the superclass result becomes init's
        // result.
        return super.init(nativeAgent);
    }

    /**
     * Returns true as soon as one formatted stack frame matches the request-stack rules from
     * RuntimeInfo. It returns false when the stack list is empty or nothing matches. Frames are
     * scanned in order and the loop stops at the first match.
     */
    public boolean isHttp() {

        boolean http = false;
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        List<String> stackList = IPatchPluginUtil.getStackTraceList(elements, -1);
        HashMap<String, ArrayList<String>> requestMethods = RuntimeInfo.getRuntimeInfo().getRequestStacks();

        for (String s : stackList) {

            if (MPMatcher.matcher(s, requestMethods)) {
                http = true;
                break;
            }
        }
        return http;
    }

    /**
     * Returns null for any input, so callers must handle a null map from this plugin.
     */
    public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> sha256Classes) {
        return null;
    }

    /**
     * The id comes from the PluginSig.Native constant, which ties the messages sent through
     * confirmPlugin to this plugin.
     */
    public String getPluginId() {
        return PluginSig.Native.getPluginId();
    }
}
