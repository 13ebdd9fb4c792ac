/*
 * Static checks built on rule sets from the RuntimeInfo singleton: whether a call stack belongs to
 * an HTTP request, whether a command or host matches fixed regex rules, and whether a file write
 * hits blacklisted stacks and extensions. It also reads NUL-terminated text from raw memory and
 * re-runs placeholder substitution for an intercepted object. Matching is delegated to
 * MPMatcher.matcher, which receives either a RuntimeInfo rule map or a map whose "regex" key holds
 * a list of patterns.
 */
package com.qihoo.wd.micropatch.common;

import com.qihoo.wd.micropatch.ipatch.ExtIPatchPlugin;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.message.IPatchParamCreator;
import com.qihoo.wd.micropatch.ipatch.message.TriggerType;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.xml.MPMatcher;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sun.misc.Unsafe;

public class PluginAPI {

    /**
     * 是否是http请求
     * @param stackTraces
     * @return
     */
    public static boolean isHttp(List stackTraces) {
        boolean result = false;

        HashMap requestStacks = RuntimeInfo.getRuntimeInfo().getRequestStacks();
        // Stops at the first frame matching the request-stack rules, and an empty list gives
        // false; elements are cast to String, so a non-String element throws ClassCastException.
        for (String stack:(List<String>)stackTraces) {
            if (MPMatcher.matcher(stack,requestStacks) == true) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 是否base64解码命令
     * @param cmd
     * @return
     */
    public static boolean isBase64Command(final String cmd) {
        // The single pattern base64.*-d describes text containing base64 followed somewhere later
        // by -d.
        return MPMatcher.matcher(cmd, new HashMap() {
            {
                put("regex", new ArrayList(){{add("base64.*-d");}});
            }});
    }

    /**
     * 是否内部地址
     * @param host
     * @return
     */
    public static boolean isInternal(final String host) {

        return MPMatcher.matcher(host, new HashMap(){
            {
                // The alternatives cover 127.x.x.x, localhost, 10.x.x.x, 172.16 to 172.31.x.x and
                // 192.168.x.x, where each octet is one to three digits with no range check.
                put("regex", new ArrayList(){{add("^(127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|(localhost)|(10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|(172\\.((1[6-9])|(2\\d)|(3[01]))\\.\\d{1,3}\\.\\d{1,3})|(192\\.168\\.\\d{1,3}\\.\\d{1,3})$");}});
            }
        });
    }

    public static boolean isExtendsAllowedBlock(String extendsName, List stackTraces) {

        boolean result = false;
        // Blocking needs both conditions: the name matches the black-extends rules and the stack
        // is an HTTP request. isHttp runs first, so the stack is scanned even when the name does
        // not match.
        boolean isHttp = isHttp(stackTraces);
        if (MPMatcher.matcher(extendsName,RuntimeInfo.getRuntimeInfo().getBlackExtends()) == true && isHttp == true) {
            if (LogAttributes.getDebugLevel() >0) {

            }
            result = true;
        }

        return result;
    }

    /**
     *
     * @param address long value
     * @return chars to string
     */
    public static String getAddressChars(Long address) {
        // Reads bytes from absolute native memory at address through sun.misc.Unsafe and casts
        // each straight to char with no charset decoding. Counter i rises on a zero byte and falls
        // on a nonzero one while above zero, and reading ends when it reaches 3: for
        // 'a',0,'b',0,0,0 it stops after the last zero. NUL chars are then stripped; if Unsafe
        // can't be obtained the result is empty.
        Unsafe unsafe = null;

        try {
            unsafe = JVMUtil.getUnsafe();
        } catch (Exception e) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        int i = 0;
        for(byte b=0;i<=2;address++){
            b = unsafe.getByte(address);
            if(b == 0) {
                i++;
            }else if(i > 0) {
                i--;
            }
            buffer.append((char)b);
        }
        return buffer.toString().replaceAll("\0","");
    }

    /**
     * file write check
     * 检测文件后缀、堆栈调用，返回结果
     * @param plugin
     * @param param
     * @param filePath
     * @param stackTraces
     * @param logger
     */
    public static boolean isBlackStacksBlock(ExtIPatchPlugin plugin,
                                        IPatchAssist param,
                                        String filePath,
                                        List stackTraces,
                                        Logger logger) {
        HashMap blackStackTracesMap = RuntimeInfo.getRuntimeInfo().getBlackStacks();
        boolean result = false;
        HashMap blackExtends = RuntimeInfo.getRuntimeInfo().getBlackExtends();
        // A write is reported when a frame matches the black-stack rules and the path matches the
        // black-extends rules; only the first matching frame sends a message, tagged as a
        // file-write trigger with return state 0 and the path as its expression.
        for (String stack:(List<String>)stackTraces) {
            if (MPMatcher.matcher(stack,blackStackTracesMap) == true
                    && MPMatcher.matcher(filePath,blackExtends) == true) {
                new IPatchParamCreator(param).getMsgBuilder()
                        .confirmPlugin(plugin)
                        .confirmLogger(logger)
                        .confirmTriggerType(TriggerType.TYPE_WRITE_FILE)
                        .confirmReturnState(0)
                        .confirmWindowsWarning("漏洞利用")
                        .confirmExpr(new ArrayList(){{add(filePath);}})
                        .send();
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Re-expands the text passed as parameter 0: openToken, closeToken and handler are read by
     * reflection from the this object, each unescaped openToken...closeToken span is replaced by
     * handler.handleToken(inner text), and everything else is copied. Returns "" when the text is
     * null, empty or has no openToken.
     */
    public static String mybatis_parse(IPatchAssist param) {

        String output = "";
        String openToken = "";
        String closeToken = "";
        Object handler = new Object();
        Object sqlnode = param.getThis();
        String text = (String) param.getParam(0);
        try {
            // A failed field lookup is ignored and leaves the earlier default in place.
            openToken = (String) ReflectUtils.getClassFieldValue(sqlnode.getClass(),"openToken",sqlnode);
            closeToken = (String)ReflectUtils.getClassFieldValue(sqlnode.getClass(),"closeToken",sqlnode);
            handler = ReflectUtils.getClassFieldValue(sqlnode.getClass(),"handler",sqlnode);
        }catch (Throwable t) {

        }


        if (text != null && !text.equals("")) {
            int start = text.indexOf(openToken);
            if (start != -1) {
                final char[] src = text.toCharArray();
                int offset = 0;

                final StringBuilder builder = new StringBuilder();
                StringBuilder expression = null;
                do {
                    // A backslash right before openToken escapes it: the backslash is dropped and
                    // openToken is copied literally, so with ${ and } the text a\${x} becomes
                    // a${x}.
                    if (start > 0 && src[start - 1] == '\\') {
                        builder.append(src, offset, start - offset - 1).append(openToken);
                        offset = start + openToken.length();
                    } else {

                        // One expression buffer is created on first use and cleared for each later
                        // placeholder.
                        if (expression == null) {
                            expression = new StringBuilder();
                        } else {
                            expression.setLength(0);
                        }
                        builder.append(src, offset, start - offset);
                        offset = start + openToken.length();
                        int end = text.indexOf(closeToken, offset);
                        // A closeToken preceded by a backslash becomes part of the expression, and
                        // the search continues past it.
                        while (end > -1) {
                            if (end > offset && src[end - 1] == '\\') {
                                // this close token is escaped. remove the backslash and continue.
                                expression.append(src, offset, end - offset - 1).append(closeToken);
                                offset = end + closeToken.length();
                                end = text.indexOf(closeToken, offset);
                            } else {
                                expression.append(src, offset, end - offset);
                                break;
                            }
                        }
                        // Without a closing token the rest of the text from openToken onward is
                        // copied unchanged and scanning ends.
                        if (end == -1) {
                            // close token was not found.
                            builder.append(src, start, src.length - start);
                            offset = src.length;
                        } else {
                            // Example: "id = ${x}" with ${ and } passes "x" to handleToken and
                            // appends what it returns in place of ${x}; handleToken is looked up
                            // again for each placeholder.
                            String substring = expression.toString();

                            Class handlerclazz = handler.getClass();
                            Method handlertoken = ReflectUtils.getClassMethod(handlerclazz,"handleToken",String.class);
                            builder.append((String)ReflectUtils.ezInvokeMethod(handlertoken,handler,substring));
                            offset = end + closeToken.length();
                        }
                    }
                    start = text.indexOf(openToken, offset);
                } while (start > -1);
                // Copies any tail after the last placeholder.
                if (offset < src.length) {
                    builder.append(src, offset, src.length - offset);
                }
                output = builder.toString();
            }


        }

        return output;


    }
}
