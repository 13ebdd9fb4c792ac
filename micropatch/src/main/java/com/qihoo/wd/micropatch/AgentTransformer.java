package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.advice.TypeNames;
import com.qihoo.wd.micropatch.common.MPClassUtils;
import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.common.PluginMatchUtil;
import com.qihoo.wd.micropatch.ipatch.ClassInfo;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.xml.MPMatcher;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rewrites classes that match plugin rules, using ASM, and skips the agent's own, ignored and
 * blacklisted classes.
 */
public class AgentTransformer implements ClassFileTransformer {

    private static final String RUN_NAME = "run";


    private PluginManager checker;
    private Instrumentation instrumentation;

    private int debugLevel;
    private static final Logger logger = LogFactory.getLogger(AgentTransformer.class);

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    public AgentTransformer(PluginManager checker, Instrumentation instrumentation) {
        this.checker = checker;
        this.instrumentation = instrumentation;
    }



    /**
     * Returning null tells the JVM to keep the class unchanged. Every failure path returns null,
     * so a failed rewrite never stops the class from loading.
     */
    @Override
    public byte[] transform(ClassLoader loader,
                            String className,    //'/' 分割 不带.class
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) {

        // 记录开始时间
        long startTime = System.nanoTime();

        // 出错情况下默认返回的类字节码
        byte[] oldByte = classfileBuffer;

        try {
            // 过滤一些系统相关类

            // 类名空
            if (null == className) {
                // The JVM can pass a null name, and such classes are left alone.
                return null;
            }

            if(MPClassUtils.isInFamily(className,loader)){

                return null;
            }

            // 使用黑名单过滤
            if(MPClassUtils.isIgnore(className)){

                return null;
            }
            // Blacklist patterns use dotted names, hence the conversion from "/".
            if (MPMatcher.matcher(className.replaceAll("/","."), RuntimeInfo.getRuntimeInfo().getBlackTrans())) {

                return null;
            }

            // 目标类信息
            ClassInfo targetClass = new ClassInfo(className, classfileBuffer, loader);

            // 目标类的规则信息
            PluginMatchStructure match = PluginMatchUtil.wrap(null, targetClass);

            // First, a class already marked transformed that still matches its rule is skipped.
            // After that, it is rewritten when it is a JSP class or matches a rule. Otherwise the
            // original buffer is returned, which also leaves the class unchanged.
            boolean bNeedTrans = false;

            // 如果有匹配类存在,说明之前进行过转换，同时与规则匹配，则跳过
            if (checker.isClassTransformed(targetClass.getClassName()) && checker.matchesStructure(match)) {

                // 记录跳过哪些已经trans的类
                logger.debug("has transed skip:" + targetClass.getClassName());

                // 返回null表示不执行修改动作
                return null;
            }

            // 简单检查一下
            if (match.getJavaClassName().startsWith("org.apache.jsp")) {

                // Classes under org.apache.jsp are always instrumented, even with no matching
                // rule.
                bNeedTrans = true;
            }

            // 检测是否该trans某个类, 如果无规则则整个返回false
            if (checker.isNeedTransWithStructure(match)) {

                bNeedTrans = true;
            }

            // 既不符合规则，也不符合tomcat
            if (!bNeedTrans) {
                // 直接返回原类字节码,不修改
                return oldByte;
            }

            // 使用agent对目标类进行修改
            long now = System.nanoTime();

            // trans该类
            byte[] retClass = instrumentClass(loader, className, classBeingRedefined, classfileBuffer, match);

            // 打上trans标记
            checker.markClassTransformed(targetClass.getClassName());

            if (LogAttributes.getDebugLevel() > 0) {
                logger.debug("transform: " + className + ":" + "cost:" + (System.nanoTime() - now), 3);


            }

            // The class is marked transformed even when instrumentClass returned null, so a later
            // load that still matches is skipped.
            return retClass;
        } catch (Throwable e) {

            logger.debug("transform failed "+className + " loader: " + loader + " classBeingRedefined: " + classBeingRedefined);

            if(LogAttributes.getDebugLevel() >= 3){
               e.printStackTrace();
            }

            return null;
        }
    }


    // 使用agent修改类字节码
    private byte[] instrumentClass(ClassLoader loader,
                                   String className,
                                   Class<?> classBeingRedefined,
                                   byte[] classfileBuffer,
                                   PluginMatchStructure match) {

        // Returns null when ASM returned the same array or anything failed, so the JVM keeps the
        // original bytes.
        try {

            // 使用ASM修改目标类
            byte[] bytes = ClassInstrumenter.instrument(
                    loader,
                    classBeingRedefined,
                    classfileBuffer,
                    checker,
                    match);

            if (classfileBuffer == bytes) {

                if (LogAttributes.getDebugLevel() > 0) {
                    logger.debug(className + " was not changed");
                }

                return null;
            }

            logger.debug(String.format("trans changed:%s", className.replace("/", ".")), 10);

            // At debug level 20 or above, top-level classes are written rewritten under C:\dump or
            // /tmp/class_dump, using their internal names. For an inner class such as a/B$C, only
            // the root a/B's original bytes from the loader are written, not the rewritten inner
            // class.
            if(LogAttributes.getDebugLevel() >= 20) {

                try {
                    boolean dumpIt = false;

                    if (className.contains("$")) {
                        // 获取内部类的第一个$所在的下标
                        int index = className.indexOf("$");
                        // Always true here, since "$" was found above.
                        if (index >= 0) {
                            String rootClass = className.substring(0, index);

                            rootClass.replaceAll("/", ".");
                            logger.debug("dump root class:" + rootClass, 4);
                            // A null loader means the bootstrap loader, so the system loader is
                            // used to look up the root class file.
                            ClassLoader useLoader = loader;

                            // 获取根类名的url
                            if (useLoader == null)
                                useLoader = ClassLoader.getSystemClassLoader();

                            URL classUrl = useLoader.getResource(rootClass + ".class");
                            if (classUrl != null) {

                                logger.debug("dump root class url:" + classUrl.toString(), 4);

                                // 把根类的信息也放到文件里
                                InputStream is = useLoader.getResourceAsStream(rootClass + ".class");
                                byte[] buffer = new byte[8192];

                                int readLen = 0;
                                FileOutputStream fos;
                                if (is != null) {
                                  try {
                                    File rootDumpFile;
                                    if (System.getProperties().getProperty("os.name").toUpperCase().contains("WINDOWS"))
                                        rootDumpFile = new File("C:\\dump\\" + rootClass.replaceAll("/", "\\\\") + ".class");
                                    else
                                        rootDumpFile = new File("/tmp/class_dump/" + rootClass + ".class");
                                    rootDumpFile.getParentFile().mkdirs();
                                    rootDumpFile.createNewFile();
                                    // 写入根类的原始类文件
                                    fos = new FileOutputStream(rootDumpFile);
                                    try {
                                        while ((readLen = is.read(buffer)) != -1) {
                                            fos.write(buffer, 0, readLen);

                                        }
                                    } finally {
                                        fos.close();
                                    }
                                  } finally {
                                    is.close();
                                  }

                                }
                            }
                        }
                    } else {
                        dumpIt = true;
                    }

                    File dumpFile;
                    if (System.getProperties().getProperty("os.name").toUpperCase().contains("WINDOWS"))
                        dumpFile = new File("C:\\dump\\" + className.replaceAll("/", "\\\\") + ".class");
                    else
                        dumpFile = new File("/tmp/class_dump/" + className + ".class");


                    // 非内部类直接下载
                    if (dumpIt) {
                        dumpFile.getParentFile().mkdirs();
                        dumpFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(dumpFile);
                        try {
                            fos.write(bytes);
                        } finally {
                            fos.close();
                        }
                    }
                } catch (Throwable e) {

                    // Dump errors are only printed and do not change the returned bytes.
                    e.printStackTrace();
                }
            }

            return bytes;
        } catch (Throwable e) {

            if (LogAttributes.getDebugLevel() > 0) {
                logger.debug("_transform failed:" + className);
                e.printStackTrace();
            }
            return null;
        }
    }




    // 获取native方法前缀
    public String getNativePrefix() {
        return TypeNames.uniquePrefix;
    }

    // 为jvm设置native方法前缀
    public void installNativePrefix() {

        AtomicBoolean ab=new AtomicBoolean(false);
        if(ab.compareAndSet(false,true)){
            // The agent must be allowed to set native method prefixes, or this throws.
            if(!this.instrumentation.isNativeMethodPrefixSupported()){
                throw new UnsupportedOperationException("Native Method Prefix Unspported");
            }
            // The prefix applies to native methods in classes this transformer rewrites.
            this.instrumentation.setNativeMethodPrefix(AgentTransformer.this,this.getNativePrefix());
        }

    }


}
