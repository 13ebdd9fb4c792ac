package com.qihoo.wd.micropatch.basic;

import com.qihoo.wd.micropatch.common.CastUtils;
import com.qihoo.wd.micropatch.common.JVMUtil;
import com.qihoo.wd.micropatch.common.PluginSig;
import com.qihoo.wd.micropatch.common.ReflectUtils;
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
import com.qihoo.wd.micropatch.xml.MPMatcher;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;
import com.qihoo.wd.micropatch.xml.matcher.RegexMatcher;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import sun.misc.Unsafe;

public class FileWritePlugin extends IPatchAbstract {

    private static final Logger logger = LogFactory.getLogger(FileWritePlugin.class);

    public static final String OS = System.getProperty("os.name").toLowerCase();

    @Override
    public boolean init(String nativeAgent) {

        // copy/move：不是直接写文件，而是将文件A写入到文件B里了，所以检测新写入文件路径
        new EZHookActionBuilder(hookActionManager)
                .match("sun.nio.fs.WindowsNativeDispatcher", "CopyFileEx0", new String[]{"long,long,int,long"})
                .match("sun.nio.fs.WindowsNativeDispatcher", "CreateFile0", new String[]{"long,int,int,int,long,int,int"})
                .match("sun.nio.fs.WindowsNativeDispatcher", "MoveFileEx0", new String[]{"long,long,int"})
                .match("java.io.UnixFileSystem", "rename0", new String[]{"java.io.File,java.io.File"})
                .match("java.io.WinNTFileSystem", "rename0", new String[]{"java.io.File,java.io.File"})
                .match("sun.nio.fs.UnixCopyFile", "copyLink", new String[]{"sun.nio.fs.UnixPath,sun.nio.fs.UnixFileAttributes,sun.nio.fs.UnixPath,sun.nio.fs.UnixCopyFile$Flags,long"})
                .match("sun.nio.fs.UnixCopyFile", "copyFile", new String[]{"sun.nio.fs.UnixPath,sun.nio.fs.UnixFileAttributes,sun.nio.fs.UnixPath,sun.nio.fs.UnixCopyFile$Flags,long"})
                .match("sun.nio.fs.UnixCopyFile", "move", new String[]{"sun.nio.fs.UnixPath,sun.nio.fs.UnixPath,java.nio.file.CopyOption[]"})
                .match("java.io.UnixFileSystem", "createFileExclusively", new String[]{"java.lang.String"})
                .match("java.io.WinNTFileSystem", "createFileExclusively", new String[]{"java.lang.String,boolean"})
                .stages(new HookStage[]{HookStage.ENTER})
                .action(new EZHookAction() {
                    @Override
                    public void doBlock() {

                        if (debugskip()) {
                            logger.debug("skip copy move");
                        }

                        IPatchAssist param = getAssist();

                        String filePath = "";
                        Object pathArg;
                        if (param.getMethodName().equals("CreateFile0") || param.getMethodName().equals("createFileExclusively")) {
                            pathArg = param.getParam(0);
                        } else if (param.getMethodName().equals("copyFile") || param.getMethodName().equals("copyLink")) {
                            // (source, attributes, target, flags, ...): index 2 is the target
                            pathArg = param.getParam(2);
                        } else {
                            pathArg = param.getParam(1);
                        }

                        if (pathArg == null) {
                            return;
                        }
                        if (pathArg instanceof String) {
                            filePath = (String) pathArg;
                        } else if (pathArg instanceof java.io.File) {
                            filePath = ((java.io.File) pathArg).getPath();
                        } else if (pathArg instanceof FileDescriptor) {
                            filePath = (String) param.getParam(1);
                        } else if (RegexMatcher.getRegexMatcher().doMatch(pathArg.getClass().getName(), new ArrayList<String>() {{
                            add("(Unix|Windows)Path");
                        }})) {
                            try {
                                Field f;
                                try {
                                     f = pathArg.getClass().getDeclaredField("path");
                                } catch (Exception ignore) {
                                     f = pathArg.getClass().getSuperclass().getDeclaredField("path");
                                }
                                f.setAccessible(true);
                                if (OS.contains("win")) {
                                    filePath = (String) f.get(pathArg);
                                } else {
                                    // UnixPath 的 path 字段是 byte[]
                                    filePath = new String((byte[]) f.get(pathArg));
                                }
                            } catch (Throwable t) {
                                logger.fatal(t);
                                return;
                            }
                        } else if (param.getMethodName().equals("CreateFile0") || param.getMethodName().equals("MoveFileEx0") || param.getMethodName().equals("CopyFileEx0")) {
                            try {
                                filePath = getAddressChars(CastUtils.toLong(pathArg));
                            } catch (Exception ignore) {}
                        }

                        StackTraceElement stackTraces[] = Thread.currentThread().getStackTrace();
                        List<String> stackList = IPatchPluginUtil.getStackTraceList(stackTraces, -1);

                        logger.debug("copy move filepath: " + filePath);

                        isExtendsAllowedBlock(param, filePath, stackList);

                    }
                })
                .apply();

        // 文件写入：在构造和write处根据文件路径进行检测
        new EZHookActionBuilder(hookActionManager)
                .match("java.io.FileOutputStream", "<init>", new String[]{"java.io.File,boolean"})
                .match("java.io.FileOutputStream", "write", new String[]{"int,boolean"})
                .match("java.io.FileOutputStream", "write", new String[]{"int"})
                .match("java.io.FileOutputStream", "writeBytes", new String[]{"byte[],int,int,boolean"})
                .match("java.io.FileOutputStream", "writeBytes", new String[]{"byte[],int,int"})
                .match("java.io.RandomAccessFile", "write0", new String[]{"int"})
                .match("java.io.RandomAccessFile", "write", new String[]{"int"})
                .match("java.io.RandomAccessFile", "writeBytes", new String[]{"byte[],int,int"})
                .match("sun.nio.ch.FileChannelImpl", "write", new String[]{"write", "java.nio.ByteBuffer"})
                .match("sun.nio.ch.FileChannelImpl", "write", new String[]{"java.nio.ByteBuffer[],int,int"})
                .match("sun.nio.ch.FileChannelImpl", "write", new String[]{"java.nio.ByteBuffer,long"})
                .action(new EZHookAction() {
                    @Override
                    public void doBlock() {

                        if (debugskip()) {
                            logger.debug("skip write");
                        }

                        IPatchAssist param = getAssist();
                        String filepath;
                        if (param.getMethodName().equals("<init>")) {
                            File file = (File) param.getParam(0);
                            filepath = file.getPath();
                        } else {
                            Object target = param.getThis();
                            filepath = (String) ReflectUtils.getClassFieldValue(target.getClass(), "path", target);
                        }

                        if (filepath == null) {
                            return;
                        }


                        StackTraceElement stackTraces[] = Thread.currentThread().getStackTrace();
                        List<String> stackList = IPatchPluginUtil.getStackTraceList(stackTraces, -1);
                        boolean isBlackStackBlock, isBlackExtendsBlock = false;



                        // 检测漏洞利用行为
                        isBlackStackBlock = isBlackStacksBlock(param, filepath, stackList);

                        logger.debug("write filepath: " + filepath);

                        // 检测非法文件名写入
                        HashMap<String, ArrayList<String>> illegal_filename = RuntimeInfo.getRuntimeInfo().getIllegalCharsets();
                        if (MPMatcher.matcher(filepath, illegal_filename)) {
                            IPatchParamCreator pm = new IPatchParamCreator(param);
                            pm.getMsgBuilder()
                                    .confirmLogger(logger)
                                    .confirmPlugin(FileWritePlugin.this)
                                    .confirmTriggerType(TriggerType.TYPE_WRITE_FILE)
                                    .confirmReturnState(0)
                                    .confirmWindowsWarning("非法上传路径")
                                    .confirmExpr(new ArrayList<String>(){{
                                        add("illegal_char");
                                        add(filepath);
                                    }})
                                    .send();
                        }

                        if (!isBlackStackBlock) {
                            isBlackExtendsBlock = isExtendsAllowedBlock(param, filepath, stackList);
                        }

                        // 后缀拦截未命中时，再检查 jsp 后缀的写入
                        if (!isBlackExtendsBlock) {
                            boolean isHttp = isHttp(stackList); // 且是Http请求才是攻击行为
                            HashMap<String, ArrayList<String>> illegal_fileext = new HashMap<String, ArrayList<String>>() {{
                                    put("regex", new ArrayList<String>(){{
                                    add("\\.jsp.?$");
                                }});}};
                            if (MPMatcher.matcher(filepath, illegal_fileext) && isHttp) {
                                IPatchParamCreator pm = new IPatchParamCreator(param);
                                pm.getMsgBuilder()
                                    .confirmLogger(logger)
                                    .confirmPlugin(FileWritePlugin.this)
                                    .confirmTriggerType(TriggerType.TYPE_WRITE_FILE)
                                    .confirmReturnState(2)
                                    .confirmWindowsWarning("非法文件后缀")
                                    .confirmExpr(new ArrayList<String>(){{
                                            add(filepath);
                                    }})
                                    .send();
                            }
                        }
                    }
                })
                .apply();


        // 文件删除：检测非法路径以及 attach 相关文件的删除
        new EZHookActionBuilder(hookActionManager)
                .match("java.io.UnixFileSystem", "delete0", new String[]{"java.io.File"})
                .match("java.io.WinNTFileSystem", "delete0", new String[]{"java.io.File"})
                .match("sun.nio.fs.UnixNativeDispatcher", "rmdir0", new String[]{"long"})
                .match("sun.nio.fs.WindowsNativeDispatcher", "DeleteFile0", new String[]{"long"})
                .match("sun.nio.fs.WindowsNativeDispatcher", "RemoveDirectory0", new String[]{"long"})
                .match("sun.nio.fs.UnixNativeDispatcher", "unlink0", new String[]{"long"})
                .action(new EZHookAction() {
                    @Override
                    public void doBlock() {

                        if (debugskip()) {
                            logger.debug("skip delete");
                        }

                        IPatchAssist param = getAssist();

                        Object pathArg;
                        String filePath = "";
                        if (param.getMethodName().equals("DeleteFile0") || param.getMethodName().equals("RemoveDirectory0")) {
                            pathArg = param.getParam(0);
                        } else {
                            pathArg = param.getParam(0);
                        }
                        if (pathArg == null) {
                            return;
                        }

                        try {

                            if (pathArg instanceof java.io.File) {
                                filePath = ((java.io.File) pathArg).getPath();
                            } else if (pathArg.getClass().getName().contains("Long")) {
                                filePath = getAddressChars(CastUtils.toLong(pathArg));
                            }
                            logger.debug("delete filepath: " + filePath);

                            HashMap<String, ArrayList<String>> illegal_filename = RuntimeInfo.getRuntimeInfo().getIllegalCharsets();
                            ArrayList<String> expr = new ArrayList<>();
                            expr.add(filePath);

                            if (MPMatcher.matcher(filePath, illegal_filename)) {
                                IPatchParamCreator pm = new IPatchParamCreator(param);
                                pm.getMsgBuilder().confirmLogger(logger).confirmReturnState(0).confirmTriggerType(TriggerType.TYPE_DELETE_FILE).confirmPlugin(FileWritePlugin.this).confirmWindowsWarning("任意文件删除").confirmExpr(expr).send();
                            } else if (filePath.contains("attach_pid") || filePath.contains("java_pid")) {
                                IPatchParamCreator pm = new IPatchParamCreator(param);
                                pm.getMsgBuilder().confirmLogger(logger).confirmReturnState(2).confirmTriggerType(TriggerType.TYPE_DELETE_FILE).confirmPlugin(FileWritePlugin.this).confirmWindowsWarning("恶意删除操作").confirmExpr(expr).send();
                            }

                        } catch (Exception e) {
                            return;
                        }

                    }
                })
                .apply();

        return super.init(nativeAgent);
    }

    /**
     * 黑名单调用栈拦截
     * @param param IpatchAssist参数
     * @param filePath 当前操作的文件路径
     * @param stackList 当前线程的调用栈
     * @return 如果拦截了返回true
     */
    public boolean isBlackStacksBlock(IPatchAssist param, String filePath, List<String> stackList) {
        HashMap<String, ArrayList<String>> blackStacks = RuntimeInfo.getRuntimeInfo().getBlackStacks();
        HashMap<String, ArrayList<String>> blackExtends = RuntimeInfo.getRuntimeInfo().getBlackExtends();
        boolean isBlackStackBlock = false;
        for (String s : stackList) {
            if (MPMatcher.matcher(s, blackStacks) && MPMatcher.matcher(filePath, blackExtends)) {
                IPatchParamCreator pm = new IPatchParamCreator(param);
                pm.getMsgBuilder()
                    .confirmPlugin(FileWritePlugin.this)
                    .confirmLogger(logger)
                    .confirmTriggerType(TriggerType.TYPE_WRITE_FILE)
                    .confirmReturnState(0)
                    .confirmWindowsWarning("漏洞利用")
                    .confirmExpr(new ArrayList<String>() {{
                            add(filePath);
                    }})
                    .send();
                isBlackStackBlock = true;
                break;
            }
        }
        return isBlackStackBlock;
    }

    /**
     * 后缀名拦截
     * @param param IpatchAssist参数
     * @param filePath 当前操作的文件路径
     * @param stackList 当前栈上路径
     * @return 如果拦截了返回true
     */
    public boolean isExtendsAllowedBlock(IPatchAssist param, String filePath, List<String> stackList) {
        boolean isBlackExtendsBlock = false;
        boolean isHttp = isHttp(stackList);
        HashMap<String, ArrayList<String>> blackExtends = RuntimeInfo.getRuntimeInfo().getBlackExtends();
        if (MPMatcher.matcher(filePath, blackExtends) && isHttp) {
            if(RuntimeInfo.getRuntimeInfo().getDebugMode()) {
                logger.debug("[+] file : " + filePath);
                logger.debug("[+] stack : " + stackList);
            }
            IPatchParamCreator pm = new IPatchParamCreator(param);
            pm.getMsgBuilder()
                .confirmLogger(logger)
                .confirmPlugin(FileWritePlugin.this)
                .confirmTriggerType(TriggerType.TYPE_WRITE_FILE)
                .confirmReturnState(2)
                .confirmWindowsWarning("非法文件后缀")
                .confirmExpr(new ArrayList<String>(){{
                        add(filePath);
                }})
                .send();
            isBlackExtendsBlock = true;
        }
        return isBlackExtendsBlock;
    }

    /**
     * 根据内存地址获取路径：Unix 上路径以单个0字节结尾，读到它为止；Windows 上（宽字符）读到连续三个0字节为止
     * @param address 路径字符串所在的内存地址
     * @return 路径
     */
    private static String getAddressChars(long address) {
        Unsafe unsafe;
        try {
            unsafe = JVMUtil.getUnsafe();
        } catch (Exception ignore) {
            return "";
        }
        byte c;
        int i = 0;
        StringBuilder sb = new StringBuilder();
        while (i <= 2) {
            c = unsafe.getByte(address++);
            if (c == 0) {
                i += OS.contains("win") ? 1 : 3;
            } else if (i > 0) {
                i -= 1;
            }
            sb.append((char) c);
        }
        return sb.toString().replaceAll("\u0000", "");
    }

    public boolean isHttp(List<String> stackList) {
        boolean isHttp = false;
        HashMap<String, ArrayList<String>> requestStacks = RuntimeInfo.getRuntimeInfo().getRequestStacks();
        for (String s : stackList) {
            if (MPMatcher.matcher(s, requestStacks)) {
                isHttp = true;
                break;
            }
        }
        return isHttp;
    }

    @Override
    public LinkedHashMap<String, String> getMatchPatches(LinkedHashMap<String, TargetClassInfo> sha256Classes) {
        return null;
    }

    @Override
    public String getPluginId() {
        return PluginSig.FileWrite.getPluginId();
    }

}
