/*
 * Registers five method hooks on web-application classes and checks each intercepted call before
 * it proceeds. Every hook follows one path: take the call context from getAssist(), pull one value
 * from the servlet request (a parameter, the request URI, or a gzip-decoded payload) and test it
 * with MPMatcher. The checks use the shared illegal-character table from RuntimeInfo, plus, for
 * two hooks, an inline list of regular expressions. On a match, the hook builds and sends a
 * message through IPatchParamCreator carrying this plugin, the shared logger, a warning label and
 * the offending text. The HtmlOfficeServlet hook has no condition and reports every doGet call.
 */
package com.qihoo.wd.micropatch.seeyon;

import com.qihoo.wd.micropatch.common.PluginSig;
import com.qihoo.wd.micropatch.common.ReflectUtils;
import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookActionBuilder;
import com.qihoo.wd.micropatch.ipatch.message.IPatchParamCreator;
import com.qihoo.wd.micropatch.ipatch.message.TriggerType;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.xml.MPMatcher;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

public class SeeyonSecurityPlugin extends IPatchAbstract {
    /**
     * One static logger serves every hook and is passed to each outgoing message through
     * confirmLogger.
     */
    private static final Logger logger = LogFactory.getLogger(SeeyonSecurityPlugin.class);

    /**
     * All hooks are registered on the inherited hookActionManager before super.init runs, so they
     * exist once base initialisation starts.
     */
    @Override
    public boolean init(String config) {
        new EZHookActionBuilder(hookActionManager)
                .match("com.seeyon.ctp.common.office.HtmlOfficeServlet", "doGet", new String[]{"javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse"})
                .action(new EZHookAction() {
                    // Sends a report on every doGet call without reading the request; the only
                    // expression recorded is the intercepted method name.
                    public void doBlock() {
                        IPatchAssist param = getAssist();
                        ArrayList<String> expr = new ArrayList<String>();
                        expr.add(param.getMethodName());
                        new IPatchParamCreator(param).getMsgBuilder()
                                .confirmPlugin(SeeyonSecurityPlugin.this)
                                .confirmLogger(logger)
                                .confirmReturnState(2)
                                .confirmWindowsWarning("致远OA HtmlOfficeServlet 任意文件上传")
                                .confirmTriggerType(TriggerType.TYPE_METHOD_CALL)
                                .confirmExpr(expr)
                                .send();
                    }
                })
                .apply();

        new EZHookActionBuilder(hookActionManager)
                .match("com.seeyon.ctp.common.wpsassist.manager.WpsAssistManagerImpl", "saveFile", new String[]{"javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse"})
                .action(new EZHookAction() {
                    public void doBlock() {
                        IPatchAssist param = getAssist();

                        // Parameter 0 of saveFile is the HttpServletRequest, per the matched
                        // signature.
                        final HttpServletRequest request = (HttpServletRequest) param.getParam(0);
                        final String realFileType = request.getParameter("realFileType");
                        HashMap<String, ArrayList<String>> illegal = RuntimeInfo.getRuntimeInfo().getIllegalCharsets();
                        // A double-brace map with a single key, "regex", whose pattern matches any
                        // value containing ".jsp" anywhere. For example, "a.jsp" and "x.jspx" both
                        // match, while "doc" does not.
                        HashMap<String, ArrayList<String>> blocked = new HashMap<String, ArrayList<String>>() {{
                            put("regex", new ArrayList<String>() {{
                                add(".*\\.jsp.*");
                            }});
                        }};
                        // Either the global illegal-character table or the local pattern list is
                        // enough to report; the file type that matched is sent as the expression.
                        if (MPMatcher.matcher(realFileType, illegal) || MPMatcher.matcher(realFileType, blocked)) {
                            new IPatchParamCreator(param).getMsgBuilder()
                                    .confirmPlugin(SeeyonSecurityPlugin.this)
                                    .confirmLogger(logger)
                                    .confirmReturnState(2)
                                    .confirmWindowsWarning("致远OA WPSAssistServlet 任意文件上传")
                                    .confirmTriggerType(TriggerType.TYPE_EXPR)
                                    .confirmExpr(new ArrayList<String>() {{
                                        add(realFileType);
                                    }})
                                    .send();
                        }


                    }
                })
                .apply();

        new EZHookActionBuilder(hookActionManager)
                .match("com.seeyon.ctp.common.web.filter.SpringControllerAuthenticator", "isNeedlessCheckLogin", new String[]{"com.seeyon.ctp.common.spring.CTPRequestContext"})
                .action(new EZHookAction() {
                    // The whole check sits in a try that catches Throwable, so a failure here
                    // never escapes into the intercepted method; the stack trace is printed only
                    // in debug mode.
                    public void doBlock() {
                        try {
                            IPatchAssist param = getAssist();
                            Object context = param.getParam(0);
                            // The context object exposes no typed accessor here, so its field
                            // named "request" is read by reflection using the runtime class of the
                            // argument. If the field is absent, the failure lands in the catch
                            // below.
                            final HttpServletRequest request = (HttpServletRequest) ReflectUtils.getClassFieldValue(context.getClass(), "request", context);

                            // Only the request URI is checked, against the illegal-character table
                            // alone, with no extra patterns.
                            final String uri = request.getRequestURI();

                            HashMap<String, ArrayList<String>> illegal = RuntimeInfo.getRuntimeInfo().getIllegalCharsets();
                            if (MPMatcher.matcher(uri, illegal)) {
                                new IPatchParamCreator(param).getMsgBuilder()
                                        .confirmPlugin(SeeyonSecurityPlugin.this)
                                        .confirmLogger(logger)
                                        .confirmReturnState(2)
                                        .confirmWindowsWarning("致远OA路径穿越")
                                        .confirmTriggerType(TriggerType.TYPE_EXPR)
                                        .confirmExpr(new ArrayList<String>() {{
                                            add(uri);
                                        }})
                                        .send();
                            }
                        } catch (Throwable throwable) {
                            if (RuntimeInfo.getRuntimeInfo().getDebugMode()) {
                                throwable.printStackTrace();
                            }
                        }

                    }
                })
                .apply();

        new EZHookActionBuilder(hookActionManager)
                .match("com.seeyon.ctp.common.service.AjaxController", "invokeService", new String[]{"javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse"})
                .action(new EZHookAction() {
                    public void doBlock() {
                        try {
                            IPatchAssist param = getAssist();

                            final HttpServletRequest request = (HttpServletRequest) param.getParam(0);
                            // If "arguments" is absent, getBytes throws on null and the catch
                            // below ends the check without a report.
                            final String arguments = request.getParameter("arguments");
                            // the arguments parameter carries gzip data as ISO-8859-1 text
                            ByteArrayInputStream sourceIn = new ByteArrayInputStream(arguments.getBytes("iso-8859-1"));
                            // The constructor reads the gzip header at once, so a value that is
                            // not gzip data throws an IOException here and is silently skipped,
                            // unless debug mode is on.
                            GZIPInputStream gzipInputStream = new GZIPInputStream(sourceIn);
                            // No charset is given, so the decompressed bytes are read as text in
                            // the platform default encoding.
                            InputStreamReader isReader = new InputStreamReader(gzipInputStream);
                            BufferedReader reader = new BufferedReader(isReader);
                            String line = null;
                            final StringBuffer sb = new StringBuffer();
                            // Lines are joined with no separator, so the matchers see one
                            // continuous string. For example, "a\nb.jsp" becomes "ab.jsp", and a
                            // pattern such as ".*\.jsp.*" still applies across what were separate
                            // lines.
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            // Closing the outer reader also closes the gzip and byte-array streams
                            // it wraps.
                            reader.close();
                            HashMap<String, ArrayList<String>> illegal = RuntimeInfo.getRuntimeInfo().getIllegalCharsets();
                            // Adds a second pattern that flags any payload mentioning
                            // ".BASE64Decoder", alongside the ".jsp" pattern used for saveFile.
                            HashMap<String, ArrayList<String>> blocked = new HashMap<String, ArrayList<String>>() {{
                                put("regex", new ArrayList<String>() {{
                                    add(".*\\.jsp.*");
                                    add(".*\\.BASE64Decoder.*");
                                }});
                            }};
                            if (MPMatcher.matcher(sb.toString(), illegal) || MPMatcher.matcher(sb.toString(), blocked)) {
                                new IPatchParamCreator(param).getMsgBuilder()
                                        .confirmPlugin(SeeyonSecurityPlugin.this)
                                        .confirmLogger(logger)
                                        .confirmReturnState(2)
                                        .confirmWindowsWarning("致远OA Ajax.do 任意文件上传")
                                        .confirmTriggerType(TriggerType.TYPE_EXPR)
                                        .confirmExpr(new ArrayList<String>() {{
                                            add(sb.toString());
                                        }})
                                        .send();
                            }


                        } catch (Throwable throwable) {
                            // Any failure while decoding or matching is swallowed the same way as
                            // in the request-mapping hook.
                            if (RuntimeInfo.getRuntimeInfo().getDebugMode()) {
                                throwable.printStackTrace();
                            }
                        }
                    }
                })
                .apply();

        new EZHookActionBuilder(hookActionManager)
                .match("com.seeyon.v3x.webmail.controller.WebMailController", "doDownloadAtt", new String[]{"javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse"})
                .action(new EZHookAction() {
                    public void doBlock() {
                        IPatchAssist param = getAssist();

                        final HttpServletRequest request = (HttpServletRequest) param.getParam(0);
                        // The download path comes straight from the "filePath" request parameter
                        // and is tested only against the illegal-character table.
                        final String filePath = request.getParameter("filePath");
                        HashMap<String, ArrayList<String>> illegal = RuntimeInfo.getRuntimeInfo().getIllegalCharsets();


                        if (MPMatcher.matcher(filePath, illegal)) {
                            new IPatchParamCreator(param).getMsgBuilder()
                                    .confirmPlugin(SeeyonSecurityPlugin.this)
                                    .confirmLogger(logger)
                                    .confirmReturnState(2)
                                    .confirmWindowsWarning("致远OA任意文件下载")
                                    .confirmTriggerType(TriggerType.TYPE_EXPR)
                                    .confirmExpr(new ArrayList<String>() {{
                                        add(filePath);
                                    }})
                                    .send();
                        }


                    }
                })
                .apply();


        // The result of the base class initialisation is returned unchanged.
        return super.init(config);
    }


    /**
     * The identifier comes from the SeeyonSecurity constant of PluginSig.
     */
    public String getPluginId() {
        return PluginSig.SeeyonSecurity.getPluginId();
    }
}
