package com.qihoo.wd.micropatch.ipatch.message;

import com.qihoo.wd.micropatch.common.JVMUtil;
import com.qihoo.wd.micropatch.ipatch.ExtIPatchPlugin;
import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.IPatchPluginUtil;
import com.qihoo.wd.micropatch.ipatch.middleware.MiddleDispatcher;
import com.qihoo.wd.micropatch.ipatch.protocol.json.HttpResponseConvert;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.logging.Mode;
import com.qihoo.wd.micropatch.threadlocal.ThreadLocalUtil;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class IPatchMsgBuilder {

  IPatchAssist param;
  String type;
  ArrayList expr;
  ArrayList tags = new ArrayList();
  HashMap kv = new HashMap();
  // 堆栈截取长度
  int stackLen = -1;
  ArrayList urls = new ArrayList();
  // 2 表示阻断
  int returnState = 0; // 初始化为0
  Logger logger = LogFactory.getLogger(IPatchMsgBuilder.class);
  // 弹窗警告内容
  String windowsWarning = "";
  TriggerType triggerType = TriggerType.TYPE_EXPR;
  // 是否是弹窗一次
  boolean showOnce = false;
  // 是否是杀死进程
  boolean killProc = false;

  ExtIPatchPlugin plugin;

  public ArrayList getExpr() {
    return expr;
  }

  public int getStackLen() {
    return stackLen;
  }

  public ArrayList getUrls() {
    return urls;
  }

  public int getReturnState() {
    return returnState;
  }

  public Logger getLogger() {
    return logger;
  }

  public IPatchAssist getParam() {
    return param;
  }

  public String getWindowsWarning() {
    return windowsWarning;
  }

  public TriggerType getTriggerType() {
    return triggerType;
  }

  public Boolean getShowOnce() {
    return showOnce;
  }

  public Boolean isShowOnce() {
    return showOnce;
  }

  public Boolean getKillProc() {
    return killProc;
  }

  public Boolean isKillProc() {
    return killProc;
  }

  public ExtIPatchPlugin getPlugin() {
    return plugin;
  }

  public ArrayList getActivePlugins() {
    return activePlugins;
  }

  public void setActivePlugins(ArrayList activePlugins) {
    this.activePlugins = activePlugins;
  }

  ArrayList activePlugins = new ArrayList();


  public IPatchMsgBuilder(IPatchAssist param) {
    this.param = param;
  }

  public IPatchMsgBuilder confirmExpr(ArrayList expr) {

    for (int i = 0; i < expr.size(); i++) {
      String item = (String) expr.get(i);
      item = item.replaceAll("\u0000", "");
      expr.set(i, item);
    }
    this.expr = expr;
    return this;
  }

  public IPatchMsgBuilder confirmStackLength(int stackLen) {
    this.stackLen = stackLen;
    return this;
  }

  public IPatchMsgBuilder confirmUrls(ArrayList urls) {
    this.urls = urls;
    return this;
  }

  public IPatchMsgBuilder confirmType(String type) {
    if (type == null) {
      return this;
    }
    this.type = type;
    return this;
  }

  public IPatchMsgBuilder confirmTags(String... s) {
    if (s == null) {
      return this;
    }
    tags.addAll(Arrays.asList(s));
    return this;
  }

  public IPatchMsgBuilder confirmKV(HashMap kv) {
    if (kv == null) {
      return this;
    }
    this.kv = kv;
    return this;
  }

  public IPatchMsgBuilder confirmPlugin(ExtIPatchPlugin plugin) {
    this.plugin = plugin;
    return this;
  }

  public IPatchMsgBuilder confirmReturnState(int returnState) {
    this.returnState = returnState;
    return this;
  }

  public IPatchMsgBuilder confirmTriggerType(TriggerType t) {
    this.triggerType = t;
    return this;
  }

  public IPatchMsgBuilder confirmLogger(Logger logger) {
    this.logger = logger;
    if (logger != null) {
      if (logger.getMode().equals(Mode.STREAM.toString())) {
        logger.setAssist(this.getParam());
      }
    }
    return this;
  }

  // 设置windows告警弹窗提示
  public IPatchMsgBuilder confirmWindowsWarning(String windowsWarning) {
    this.windowsWarning = windowsWarning;
    return this;
  }

  // 设置是否弹窗一次
  public IPatchMsgBuilder confirmShowOnce(boolean showOnce) {
    this.showOnce = showOnce;
    return this;
  }

  // 设置是否杀死进程
  public IPatchMsgBuilder confirmKillProc(boolean killProc) {
    this.killProc = killProc;
    return this;
  }

  public void send() {

    // 获取中间件请求保存的线程变量
    String threadRequestKey = ThreadLocalUtil.getRequestMiddleware();
    JSONObject requestJson;
    if (threadRequestKey == null) {
      // 如果当前没有事件请求，则其Json是没有数据的
      requestJson = new JSONObject();
      ThreadLocalUtil.clearThreadInfo();
    } else {
      // 根据请求获取其中间件类型和微智HTTP协议的JSON字符串
      requestJson = MiddleDispatcher.parseRequest(threadRequestKey);
    }
    IPatchAssist param = this.getParam();
    JSONObject httpInfo = new HttpResponseConvert(requestJson).convert();
    List stackList = new ArrayList();
    if (returnState == 2) {
      stackList = IPatchPluginUtil.getStackTraceList(Thread.currentThread().getStackTrace(), this.getStackLen());
    }

    String pluginName = "";
    String pluginVersion = "";
    if (this.plugin != null) {
      pluginName = plugin.getPluginId();
      pluginVersion = plugin.getVersion();
    }

    IPatchJsonBuilder jsonBuilder = new IPatchJsonBuilder(httpInfo)
        .addClassInfo(new IPatchJsonBuilder.ClassInfo())
        .setProcess(new IPatchJsonBuilder.Process().setJava_version(System.getProperty("java.version")).setClasspath(System.getProperty("java.class.path")).setEnv(JVMUtil.getEnv()))
        .setAgent(new IPatchJsonBuilder.Agent().setActive_plugin(activePlugins).setRuntime_config_version(RuntimeInfo.getRuntimeInfo().getConfigVersion()))
        .setPlugin(new IPatchJsonBuilder.Plugin().setId(pluginName).setVersion(pluginVersion).setTime(System.currentTimeMillis()))
        .setUrls(urls)
        .setStack(new IPatchJsonBuilder.Stack().setStack(stackList))

        .setTrigger(new IPatchJsonBuilder.Trigger().setType(type).setValue(expr).setKV(kv).setTags(tags).setReturnStatus(this.getReturnState()));

    // init 消息附带产品上下文和系统属性
    if (tags.toString().contains("init")) {
      ArrayList productList = new ArrayList();
      Properties properties = System.getProperties();
      Set<Object> keys = properties.keySet();
      HashMap productMap = RuntimeInfo.getRuntimeInfo().getProduct();
      if (productMap != null) {
        if (((ArrayList) productMap.get("context")).size() != 0) {
          ArrayList contextList = (ArrayList) productMap.get("context");
          for (String context : (ArrayList<String>) contextList) {
            for (Object key : keys) {
              String propertyName = context.split(":")[0];
              String propertyValue = context.split(":")[1];
              if (key.toString().equals(propertyName)) {
                productList.add(propertyValue);
              }
            }
          }
          jsonBuilder.process.setProduct(productList);
        }
      }
      jsonBuilder.process.setProperty(IPatchPluginUtil.getPropertiesList(properties));
    }

    // 阻断消息且有弹窗提示时，显示告警弹窗
    try {
      if (getReturnState() == 2 && !getWindowsWarning().equals("")) {
        if (LogAttributes.getDebugLevel() > 0) {
          logger.debug("弹窗提醒:" + this.getPlugin() + ":" + getWindowsWarning());
        }
        String warning = this.getWindowsWarning();
        if (System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) {
          warning = new String(warning.getBytes("GBK"), "UTF-8");
        }
        param.showWarningWnd(warning.replaceAll(" illegal requests", "不合法请求").replaceAll(" any code execution", "任意代码执行").replaceAll("remote code execution", "远程代码执行")
            .replaceAll(" remote code execution", "远程代码执行").replaceAll(" detect found", "探测行为").replaceAll(" expr execute", "表达式执行").replaceAll(" injection", "注入")
            .replaceAll(" file upload", "文件上传").replaceAll(" file download", "文件下载").replaceAll(" deserialization", "反序列化")
            , pluginName, this.isShowOnce(), this.isKillProc());
      }
    } catch (Throwable ignored) {
    }
    if (getReturnState() == 2) {
      jsonBuilder.trigger.setShouldBlock(true);
    }

    String json = jsonBuilder.build();
    try {
      param.sendMsg(json);
      if (LogAttributes.getDebugLevel() >= 2) {
        logger.debug(json, 2);
      } else if ((getReturnState() == 2) && (LogAttributes.getDebugLevel() > 0)) {
        logger.debug(json, 1);
      }
    } catch (Throwable ignored) {
    }
    // The verdict goes on the assist, whose returnState and return value PatchSpyHandler reads.
    if (getReturnState() == 2) {
      param.setReturnState(2);
      IPatchPluginUtil.blockProcess(param, pluginName, logger);
    }
  }
}
