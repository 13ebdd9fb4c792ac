/*
 * Watches process creation in the JVM by hooking the private method that starts an OS process.
 * init picks that method's class, name and parameter types from the operating system and the Java
 * version. When the hooked method is entered, getCommand rebuilds the command line from the call's
 * arguments. The action then tests that command and the current call stack against pattern tables
 * held by the RuntimeInfo singleton. doTrigger reports a trigger-command match. doBlock checks
 * black stacks, then black commands, then whether a request-handling frame is on the stack, and
 * sends at most one report, for the first of these checks that matches. init must run first, since
 * it sets the fields that both the hook and getCommand read.
 */
package com.qihoo.wd.micropatch.basic;

import com.qihoo.wd.micropatch.common.PluginSig;
import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.IPatchPluginUtil;
import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionBuilder;
import com.qihoo.wd.micropatch.ipatch.hook.HookStage;
import com.qihoo.wd.micropatch.ipatch.message.IPatchParamCreator;
import com.qihoo.wd.micropatch.ipatch.message.TriggerType;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;
import com.qihoo.wd.micropatch.xml.MPMatcher;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class RCEPlugin extends IPatchAbstract {

    private String className;
    private String methodName;
    private String descriptorName;
    /**
     * Set only when the OS name contains "win"; getCommand uses it to choose between reading a
     * String argument and rebuilding the command from byte arrays.
     */
    private boolean isWin = false;
    /**
     * Read once per instance; lower-casing lets the contains check in init match the OS name in
     * any capitalisation.
     */
    private final String OS = System.getProperty("os.name").toLowerCase();
    private Logger logger = LogFactory.getLogger(RCEPlugin.class);

    @Override
    public boolean init(String nativeAgent) {

        if (OS.contains("win")) {
            /*
             * Windows
             */
            isWin = true;
            methodName = "create";

            /*
             * className && params
             */
            className = "java.lang.ProcessImpl";

            // On both Java 6 and later, the command string is the first parameter, so getCommand
            // reads index 0 for either descriptor.
            if (IPatchPluginUtil.JavaVersionCheck.isGreaterThanJava6()) {
                // for >= 1.7, 1.8
                descriptorName = "java.lang.String,java.lang.String,java.lang.String,long[],boolean";
            } else {
                // for 1.6
                // create(String cmdstr, String envblock, String dir,boolean redirectErrorStream, FileDescriptor stdinHandle, FileDescriptor stdoutHandle, FileDescriptor stderrHandle)
                descriptorName = "java.lang.String,java.lang.String,java.lang.String,boolean,java.io.FileDescriptor,java.io.FileDescriptor,java.io.FileDescriptor";
            }
            // Forces the class to load ahead of hook registration, as the Unix branch does; any
            // Throwable is swallowed so init still goes on to register the hook.
            try {
                Class.forName("java.lang.ProcessImpl");
            } catch (Throwable ignored) {

            }

        } else {
            /*
             * Unix-like systems
             */
            methodName = "forkAndExec";

            /*
             * className && params
             */
            className = "java.lang.UNIXProcess";
            // Descriptor for Java 7 and 8: index 0 is an int and indices 2 and 3 are the byte
            // arrays that getCommand joins into the command.
            descriptorName = "int,byte[],byte[],byte[],int,byte[],int,byte[],int[],boolean";

            // Above Java 8 only the class name changes; the parameter list, and so getCommand's
            // indices 2 and 3, stay as for 7 and 8.
            if (IPatchPluginUtil.JavaVersionCheck.isGreaterThanJava8()) {
                className = "java.lang.ProcessImpl";
            } else if (IPatchPluginUtil.JavaVersionCheck.isJava6()) {
                // Java 6 puts the two byte arrays first, which is why getCommand reads indices 0
                // and 1 for it.
                descriptorName = "byte[],byte[],int,byte[],int,byte[],boolean,java.io.FileDescriptor,java.io.FileDescriptor,java.io.FileDescriptor";
            }
            /*
             * load the process classes before hooking
             */
            try {
                Class.forName("java.lang.ProcessImpl");
            } catch (Throwable ignored) {

            }
            // Both classes are tried because which one exists depends on the Java version;
            // whichever is absent throws, and the error is ignored.
            try {
                Class.forName("java.lang.UNIXProcess");
            } catch (Throwable ignored) {

            }

        }

        // Registers one action on the inherited hookActionManager for the single descriptor chosen
        // above, run at method entry. The chain ends with apply(), which runs before super.init is
        // called.
        new EZHookActionBuilder(hookActionManager)
                .match(className, methodName,
                        new String[]{descriptorName})
                .stages(new HookStage[]{HookStage.ENTER})
                .action(new EZHookAction() {

                    @Override
                    public void doTrigger() {

                        IPatchAssist param = getAssist();
                        HashMap<String, ArrayList<String>> trigger = RuntimeInfo.getRuntimeInfo().getTriggerCommands();
                        final String cmd = getCommand(param);

                        // A match sends a report with return state 0 and no trigger type, unlike
                        // the reports sent from doBlock.
                        if (MPMatcher.matcher(cmd, trigger)) {
                            new IPatchParamCreator(param).getMsgBuilder()
                                    .confirmPlugin(RCEPlugin.this)
                                    .confirmExpr(new ArrayList<String>() {{
                                        add(cmd);
                                    }})
                                    .confirmReturnState(0)
                                    .send();
                        }
                    }

                    @Override
                    public void doBlock() {
                        IPatchAssist param = getAssist();
                        boolean blocked = false;
                        boolean http = false;

                        // The whole current stack is taken, so frames from the hook machinery
                        // itself are also matched against the patterns below.
                        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                        List<String> stackList = IPatchPluginUtil.getStackTraceList(stackTraceElements, -1);
                        HashMap<String, ArrayList<String>> requestStacks = getRequestStackMethods();

                        /*
                         * check request
                         */
                        for (String stack : stackList) {
                            // This only records that a request-handling frame is present. Its
                            // report waits until both black checks have run, so a black match
                            // takes precedence.
                            if (MPMatcher.matcher(stack, requestStacks)) {
                                http = true;
                                break;
                            }
                        }
                        /*
                         * blackStack 检测rce请求
                         */
                        HashMap<String, ArrayList<String>> blackstack = RuntimeInfo.getRuntimeInfo().getBlackStacks();
                        // The first frame matching a black-stack pattern produces a report with
                        // return state 2. The blocked check after it stops the scan, so only one
                        // such report is sent.
                        for (String s : stackList) {
                            if (MPMatcher.matcher(s, blackstack)) {
                                /*
                                 * bypass
                                 */
                                String realCommand = (String) ThreadLocalUtil.getValueFromThreadLocalMap("bypass", false);
                                if (realCommand == null) {
                                    realCommand = getCommand(param);
                                }
                                final String finalexpr = realCommand;

                                if (RuntimeInfo.getRuntimeInfo().getDebugMode()) {
                                    logger.debug("[+] expr : " + finalexpr);
                                    logger.debug("[+] stack : " + s);
                                }

                                new IPatchParamCreator(param).getMsgBuilder()
                                        .confirmPlugin(RCEPlugin.this)
                                        .confirmExpr(new ArrayList<String>() {{
                                            add(finalexpr);
                                        }})
                                        .confirmTriggerType(TriggerType.TYPE_COMMAND)
                                        .confirmReturnState(2)
                                        .confirmWindowsWarning("远程代码执行")
                                        .confirmLogger(logger)
                                        .send();
                                blocked = true;
                            }
                            if (blocked) {
                                break;
                            }
                        }

                        /*
                         * black
                         */
                        if (!blocked) {
                            HashMap<String, ArrayList<String>> blacks = RuntimeInfo.getRuntimeInfo().getBlackCommands();
                            final String expr = getCommand(param);

                            if (MPMatcher.matcher(expr, blacks)) {
                                if (RuntimeInfo.getRuntimeInfo().getDebugMode()) {
                                    logger.debug("[+] expr : " + expr);
                                    logger.debug("[+] black : true");
                                }

                                new IPatchParamCreator(param).getMsgBuilder()
                                        .confirmPlugin(RCEPlugin.this)
                                        .confirmExpr(new ArrayList<String>() {{
                                            add(expr);
                                        }})
                                        .confirmTriggerType(TriggerType.TYPE_COMMAND)
                                        .confirmReturnState(2)
                                        .confirmWindowsWarning("远程代码执行")
                                        .confirmLogger(logger)
                                        .send();
                                blocked = true;
                            }
                        }

                        // A request-frame hit on its own is reported with return state 0, and only
                        // when neither black check has already sent a report.
                        if (http) {
                            if (!blocked) {
                                String realCommand = (String) ThreadLocalUtil.getValueFromThreadLocalMap("bypass", false);
                                if (realCommand == null) {
                                    realCommand = getCommand(param);
                                }
                                final String finalexpr = realCommand;

                                if (RuntimeInfo.getRuntimeInfo().getDebugMode()) {
                                    // Logged at info level, unlike the debug-level output of the
                                    // black checks.
                                    logger.info("[+] http : true");
                                    logger.info("[+] expr : " + finalexpr);
                                }

                                new IPatchParamCreator(param).getMsgBuilder()
                                        .confirmPlugin(RCEPlugin.this)
                                        .confirmExpr(new ArrayList<String>() {{
                                            add(finalexpr);
                                        }})
                                        .confirmTriggerType(TriggerType.TYPE_COMMAND)
                                        .confirmReturnState(0)
                                        .confirmWindowsWarning("远程代码执行")
                                        .confirmLogger(logger)
                                        .send();
                            }
                        }
                        // In debug mode a banner goes straight to standard output, not through the
                        // logger, after every doBlock pass whatever it found.
                        if (RuntimeInfo.getRuntimeInfo().getDebugMode()) {
                            System.out.println("----------------------");
                            System.out.println("rce block finish");
                            System.out.println("----------------------");
                        }
                    }
                }).apply();
        return super.init(nativeAgent);

    }

    /**
     * The table is fetched from RuntimeInfo on every call, so the hook always sees whatever
     * patterns the singleton holds at that moment.
     */
    public HashMap<String, ArrayList<String>> getRequestStackMethods() {

        return RuntimeInfo.getRuntimeInfo().getRequestStacks();
    }

    /**
     * Any Throwable, such as a failed cast or a missing argument, is caught and turns into an
     * empty string, so the matchers always receive a non-null command.
     */
    public String getCommand(IPatchAssist assist) {
        try {
            if (isWin) {
                if (IPatchPluginUtil.JavaVersionCheck.isGreaterThanJava6()) {
                    return (String) assist.getParam(0);
                } else {
                    return (String) assist.getParam(0);
                }
            } else {
                //需要处理command中的control字符
                byte[] prog;
                byte[] argBlock;
                if (IPatchPluginUtil.JavaVersionCheck.isJava6()) {
                    prog = (byte[]) assist.getParam(0);
                    argBlock = (byte[]) assist.getParam(1);
                } else {
                    prog = (byte[]) assist.getParam(2);
                    argBlock = (byte[]) assist.getParam(3);
                }
                // The byte arrays are decoded with the platform default charset, and each NUL byte
                // becomes a space. For example, prog "ls\0" and argBlock "-l\0/tmp\0" give "ls " +
                // "-l /tmp " = "ls -l /tmp ".
                String cmd = new String(prog).replaceAll("\0", " ") + new String(argBlock).replaceAll("\0", " ");
                // Drops the trailing space left by the final NUL, so "ls -l /tmp " becomes "ls -l
                // /tmp". If both arrays are empty, the length is 0, substring throws, and the
                // method returns "".
                return cmd.substring(0, cmd.length() - 1);
            }
        } catch (Throwable ignored) {

        }
        return "";
    }

    @Override
    public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> sha256Classes) {
        // Returns null for any input; this plugin works through the hook registered in init, not
        // through this map.
        return null;
    }

    @Override
    public String getPluginId() {
        // The id comes from the RCE constant of PluginSig, and RCEPlugin.this is passed with every
        // report.
        return PluginSig.RCE.getPluginId();
    }
}
