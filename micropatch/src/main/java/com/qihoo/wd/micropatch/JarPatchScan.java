package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.common.Encryptor;
import com.qihoo.wd.micropatch.ipatch.NativeMsg;
import com.qihoo.wd.micropatch.ipatch.TargetClassInfo;
import com.qihoo.wd.micropatch.logging.LogAttributes;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/**
 * Collects the classes of the given jars and of their manifest Class-Path dependencies, then
 * matches them against plugin rules.
 */
public class JarPatchScan {
    public static Set s_setJar = initSet();

    public static Boolean setRegVal(String key, String val) {

        return true;
    }

    public static Set initSet() {

        try {
            return new HashSet();
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isWindows() {
        return System.getProperties().getProperty("os.name").toUpperCase().contains("WINDOWS");
    }

    private static volatile JarPatchScan scanJar_ = null;

    public static JarPatchScan getScanJar() {

        if (scanJar_ == null) {
            synchronized (JarPatchScan.class) {

                if (scanJar_ == null) {
                    scanJar_ = new JarPatchScan();
                }
            }
        }

        return scanJar_;
    }

    private static String getFullPath(String path, String relativePath){
        try
        {
            return path + File.separator + relativePath;
        }
        catch (Throwable e){

            return "";
        }

    }

    // 将结果发送至气泡
    public static boolean sendResultToTray(LinkedHashMap resultMap) {

        // Message layout: each key gets "=1;", then "|", then the values joined by ";". For
        // example {a:x, b:y} gives "a=1;b=1;|x;y", and an empty map gives "|". Any send failure
        // returns false.
        StringBuilder keyBuilder = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();

        Iterator iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            String key = entry.getKey();
            key = key + "=1";
            String value = entry.getValue();

            keyBuilder.append(key).append(";");
            valueBuilder.append(value);
            if (iterator.hasNext()) {
                valueBuilder.append(";");
            }
        }

        keyBuilder.append("|").append(valueBuilder.toString());

        try {
            NativeMsg nativeMsg = NativeMsg.getNativeMsg();
            return nativeMsg.sendMsg(keyBuilder.toString(), 3);
        }
        catch (Throwable e){

            return false;
        }

    }

    /**
     * The set both collects results and stops cycles, because a path already present is not walked
     * again. Any error ends the walk for this jar silently.
     */
    private void enumDependJar(String sFile, Set setDependJar){

        try
        {
            File fileSelf = new File(sFile);
            String sParentPath = fileSelf.getParent();
            String sClassPath = getClassPathLibrary(sFile);
            if (sClassPath.equals(""))
                return;

            // Class-Path entries are space-separated paths relative to the jar's directory; "."
            // and non-jar entries are skipped.
            String sPaths[] = sClassPath.split(" ");

            // 递归获取
            for (String sPath: sPaths){
                if (!sPath.equals(".") && sPath.toLowerCase().contains(".jar")){
                    sPath = getFullPath(sParentPath, sPath);
                    if (sPath.equals("")){
                        continue;
                    }

                    // Lowercasing on Windows makes the same file in different case count only
                    // once.
                    if (isWindows()){
                        sPath = sPath.toLowerCase();
                    }

                    if (!setDependJar.contains(sPath)){
                        setDependJar.add(sPath);
                        enumDependJar(sPath, setDependJar);
                    }

                }
            }

        }
        catch (Throwable e){
            return;
        }

    }


    /**
     * Returns null when the plugin manager is unavailable. On any other failure it returns
     * whatever was collected so far.
     */
    public LinkedHashMap checkJar(Map userConfig,String jarPaths){

        LinkedHashMap ret = new LinkedHashMap();

        try {
            Configuration config = Configuration.getConfiguration(userConfig);

            // 如果开了debug，设置debuglevel
            try {
                // A missing or non-numeric "debug" value leaves the level unchanged.
                int debugLevel = Integer.parseInt(config.getValue("debug"));
                LogAttributes.setDebugLevel(debugLevel);
            } catch (Throwable e) {
            }

            // 立即更新策略规则
            HashMap map = RuntimeInfo.getBytesMapFromPath(config.getRuntimeXml());
            RuntimeInfo runtimeInfo = RuntimeInfo.getRuntimeInfo(config.getRuntimeXml());
            // Rules are reloaded from runtime.jar before every scan.
            runtimeInfo.refresh((byte[]) map.get("runtime.xml"));

            // 调用插件扫描模块
            PluginManager pm = new PluginManager(config, "jar-check");

            if(!pm.isAvailable()){

                return null;
            }


            // Windows下大小写处理,全部设为小写
            Set setJar = new HashSet();
            if (isWindows()){
                // Root paths are lowercased the same way enumDependJar lowercases dependencies, so
                // both compare equal in the set.
                jarPaths = jarPaths.toLowerCase();
            }
            // "|" is a regex metacharacter and must be escaped to split on it.
            String[] sJarFullPaths = jarPaths.split("\\|");

            if (LogAttributes.getDebugLevel() > 0){
            }

            // 扫描依赖jar
            for (String sJarFullPath: sJarFullPaths){
                setJar.add(sJarFullPath);
                enumDependJar(sJarFullPath, setJar);
            }


            // 遍历jar进行扫描
            for (String sJarFullPath: (Set<String>) setJar){
                // A jar that fails to open or parse is skipped, and the rest are still scanned.
                try {
                    LinkedHashMap jarClassInfo = getJarInnerClasses(sJarFullPath);
                    // ret is passed in so matching can take keys found in earlier jars into
                    // account.
                    LinkedHashMap result = pm.collectMatchedKeys(jarClassInfo,ret);
                    if (LogAttributes.getDebugLevel() > 0){
                    }
                    if(null != result && result.size() > 0 )
                    {
                        ret.putAll(result);
                    }
                }catch (Throwable e){

                }


            }
            if (LogAttributes.getDebugLevel() > 0){
                System.out.println("m:" + ret.toString());
            }

            //将扫描结果发送到气泡进行警报
            sendResultToTray(ret);

            return ret;

        }
        catch (Throwable e){

            if (LogAttributes.getDebugLevel() > 0) {
                e.printStackTrace();
            }

            return ret;

        }

    }



    /**
     * Keys are the entry names, for example "a/B.class", the class paths that plugins list.
     */
    public LinkedHashMap getJarInnerClasses(String jarFile) throws IOException, NoSuchAlgorithmException {
        LinkedHashMap jarClassMap = new LinkedHashMap();
        try (FileInputStream fis = new FileInputStream(jarFile); JarInputStream jarIn = new JarInputStream(fis)) {
            return loopToGetInnerJar(jarClassMap, jarIn, jarFile);
        }
    }


    public LinkedHashMap loopToGetInnerJar(LinkedHashMap jarClassMap, JarInputStream jarIn, String jarName) throws IOException, NoSuchAlgorithmException {


        ZipEntry ze = null;
        while ((ze = jarIn.getNextEntry()) != null) {

            if (ze.getName().endsWith(".class")) {
                String classNamePath = ze.getName();
                jarClassMap.put(classNamePath, new TargetClassInfo(Encryptor.classByteToSHA256(jarIn, ze), classNamePath, jarName + "!/" + ze.getName()));
                continue;

            }

            // Nested jars are read in place from the outer stream, with locations like
            // "outer.jar!/lib/in.jar!/a/B.class". All jars share one map, so a later class with
            // the same name replaces an earlier one.
            if (ze.getName().endsWith(".jar")) {
                loopToGetInnerJar(jarClassMap, new JarInputStream(jarIn), jarName+"!/"+ze.getName());
            }
        }

        return jarClassMap;

    }

    /**
     * Returns "" when there is no Class-Path attribute. A jar without a manifest throws, and
     * enumDependJar treats that as having no dependencies.
     */
    public String getClassPathLibrary(String jarFile) throws IOException {
        Attributes attributes;
        try (JarFile jar = new JarFile(jarFile)) {
            attributes = jar.getManifest().getMainAttributes();
        }
        if( (attributes.getValue("Class-Path") == null))
        {
            return "";
        }
        return attributes.getValue("Class-Path");

    }
}
