/*
 * Gathers report data in nested holder classes through chained setters. build() copies each part
 * that passes its presence check into one org.json JSONObject and returns its string form. Default
 * holders carry empty strings or lists, so a section stays out of the output until its key field
 * is filled, for example process needs java_version and agent needs runtime_config_version. build
 * writes into the jsonObject field, so every key it adds lands on top of whatever that object
 * already holds. The holders are public fields, and callers may replace or mutate them directly.
 */
package com.qihoo.wd.micropatch.ipatch.message;

import com.qihoo.wd.micropatch.trace.ThreadInfoTagSig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPatchJsonBuilder {
    public Process process = new Process();
    public Agent agent = new Agent();
    public Plugin plugin = new Plugin();
    public Stack stack = new Stack();
    public Trigger trigger = new Trigger();
    /**
     * build keeps only entries whose path, class name and loader are all non-empty.
     */
    public ArrayList<ClassInfo> classInfos = new ArrayList<ClassInfo>();
    public ArrayList<Extra> extras = new ArrayList<Extra>();
    /**
     * Both constructors overwrite this initializer. build() puts its keys into whichever object
     * ends up here.
     */
    public JSONObject jsonObject = new JSONObject();
    public ArrayList<Urls> urls = new ArrayList<Urls>();
    /**
     * The caller's JSONObject is used as the base, so its existing keys appear in the output next
     * to the built sections.
     */
    public IPatchJsonBuilder(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public IPatchJsonBuilder() {
        this.jsonObject = new JSONObject();
    }

    public IPatchJsonBuilder setProcess(Process process) {
        this.process = process;
        return this;
    }

    public IPatchJsonBuilder setAgent(Agent agent) {
        this.agent = agent;
        return this;
    }

    public IPatchJsonBuilder setPlugin(Plugin plugin) {
        this.plugin = plugin;
        return this;
    }

    public IPatchJsonBuilder setStack(Stack stack) {
        this.stack = stack;
        return this;
    }

    /**
     * The raw list replaces urls. build iterates it as Urls, so each element must be a Urls or the
     * loop throws ClassCastException.
     */
    public IPatchJsonBuilder setUrls(ArrayList urlsList) {
        this.urls = urlsList;
        return this;
    }

    public IPatchJsonBuilder setTrigger(Trigger trigger) {
        this.trigger = trigger;
        return this;
    }


    /**
     * The varargs are appended in order. A call with no arguments adds nothing.
     */
    public IPatchJsonBuilder addClassInfo(ClassInfo ...classInfos) {
        this.classInfos.addAll(Arrays.asList(classInfos));
        return this;
    }

    public IPatchJsonBuilder addExtra(Extra ...extras) {
        this.extras.addAll(Arrays.asList(extras));
        return this;
    }



    public String build() {
        ArrayList<JSONObject> classInfosJsonObject = new ArrayList<JSONObject>();
        for (ClassInfo classInfo : classInfos) {
            // sha256 and class_data may stay empty. Only path, class_name and class_loader decide
            // whether an entry is written.
            if (!classInfo.getPath().equals("")
                    && !classInfo.getClass_name().equals("")
                    && !classInfo.getClass_loader().equals("")
            ) {
                JSONObject classInfoJsonObject = new JSONObject();
                classInfoJsonObject.put("path", classInfo.getPath());
                classInfoJsonObject.put("class_name", classInfo.getClass_name());
                classInfoJsonObject.put("class_loader", classInfo.getClass_loader());
                classInfoJsonObject.put("sha256", classInfo.getSha256());
                classInfoJsonObject.put("class_data", classInfo.getClass_data());
                classInfosJsonObject.add(classInfoJsonObject);
            }
        }
        if (classInfosJsonObject.size() > 0) {
            jsonObject.put("class_info", classInfosJsonObject);
        }

        // java_version serves as the marker that the process was filled in. With the default "",
        // the whole process section is left out.
        if (process != null && !process.getJava_version().equals("") ) {
            JSONObject processJsonObject = new JSONObject();
            processJsonObject.put("classpath", process.getClasspath())
                    .put("java_version", process.getJava_version())
                    .put("pid", process.getPid())
                    .put("cmd", process.getCmd())
                    .put("product", process.getProduct())
                    .put("property", process.getProperty());
            // env is written only when the trigger type equals TYPE_COMMAND's type string.
            if (TriggerType.TYPE_COMMAND.getType().equals(trigger.getType())) {
                processJsonObject.put("env", process.getEnv());
            }
            jsonObject.put("process", processJsonObject);
        }

        // getRuntime_config_version maps null to "", so both a null and an empty version leave the
        // agent section out.
        if (agent != null && agent.getRuntime_config_version().length() > 0) {
            JSONObject agentJsonObject = new JSONObject().put("version", agent.getVersion())
                    .put("active_plugin", agent.getActive_plugin())
                    .put("runtime_config", agent.getRuntime_config())
                    .put("runtime_config_version", agent.getRuntime_config_version());

            jsonObject.put("agent", agentJsonObject);
        }
        // A plugin with the default empty id is not written.
        if (plugin != null && !plugin.getId().equals("")) {
            JSONObject pluginJsonObject = new JSONObject().put("id", plugin.getId())
                    .put("version", plugin.getVersion())
                    .put("time", plugin.getTime());
            jsonObject.put("plugin", pluginJsonObject);
        }
        // The stack list is put as-is and written only when it holds at least one element.
        if (stack != null && stack.getStackList().size() > 0) {
            jsonObject.put("stack", stack.getStackList());
        }
        // The Trigger setters never assign null to type, and its default is "". So this check
        // passes whenever trigger itself is non-null.
        if (trigger != null && trigger.type != null ){
            JSONObject triggerJsonObject = new JSONObject()
                    .put("type", trigger.getType())
                    .put("value", trigger.getValue())
                    .put("tags", trigger.getTags())
                    .put("kv", trigger.getKv())
                    .put("should_block",trigger.isShouldBlock())
                    .put("return_status", trigger.getReturnStatus());
              jsonObject.put("trigger", triggerJsonObject);
        }

        // Each Urls becomes {"urls": {...}} inside the "urlsArray" array. Two entries give
        // "urlsArray": [{"urls": {...}}, {"urls": {...}}]. The array is put before it is filled
        // because the JSONObject keeps the same array object, so the later puts show up in the
        // output.
        if ( ! ( this.urls.size() == 0)){

            JSONArray urlsJsonArray = new JSONArray();
            jsonObject.put("urlsArray", urlsJsonArray);
            for(Urls urlsItem: this.urls) {

                JSONObject urlsJsonObject = new JSONObject();
                JSONObject urlsItemJsonObject = new JSONObject()
                        .put("type", urlsItem.getType())
                        .put("root", urlsItem.getRoot())
                        .put("patterns", urlsItem.getPatterns())
                        .put("name", urlsItem.getName())
                        .put("classLoader", urlsItem.getClassLoader())
                        .put("component", urlsItem.getComponent())
                        .put("bytes",urlsItem.getBytes());
                urlsJsonObject.put("urls", urlsItemJsonObject);
                urlsJsonArray.put(urlsJsonObject);
            }

        }
        // Extras are written with whatever k and v they hold, empty strings included. The "extra"
        // key appears only when at least one extra was added.
        ArrayList<JSONObject> extrasJsonArray = new ArrayList<JSONObject>();
        for (Iterator it = extras.iterator(); it.hasNext(); ) {
            Extra extra = (Extra) it.next();
            JSONObject extraJsonObject = new JSONObject();
            extraJsonObject.put("k", extra.getK());
            extraJsonObject.put("v", extra.getV());
            extrasJsonArray.add(extraJsonObject);
        }
        if (extrasJsonArray.size() > 0) {
            jsonObject.put("extra", extrasJsonArray);
        }
        return jsonObject.toString();
    }

    /**
     * All strings default to "" and all lists to empty lists. build treats an empty java_version
     * as no process at all.
     */
    public static class Process {
        private String classpath = "";
        private String java_version = "";
        private String pid = "";
        private ArrayList product= new ArrayList<>();
        private String cmd = "";
        private ArrayList env= new ArrayList <>();
        private ArrayList property = new ArrayList<>();



        public Process setClasspath(String classpath) {
            this.classpath = classpath;
            return this;

        }


        public String getClasspath() {

            return classpath;
        }

        public Process setJava_version(String java_version) {
            this.java_version = java_version;
            return this;

        }

        public String getJava_version() {
            return java_version;
        }

        public Process setPid(String pid) {
            this.pid = pid;
            return this;

        }

        public String getPid() {
            return pid;
        }
        public ArrayList getProduct() {
            return product;
        }
        /**
         * Unlike the other setters this one returns void, so it cannot be chained.
         */
        public void setProduct(ArrayList product) {
            this.product = product;
        }

        public Process setProperty(ArrayList property) {
            this.property = property;
            return this;

        }


        public ArrayList getProperty() {
            return property;
        }

        public Process setCmd(String cmd) {
            this.cmd = cmd;
            return this;

        }

        public String getCmd() {
            return cmd;
        }

        public Process setEnv(ArrayList env) {
            // A null argument keeps the current list, which is empty by default.
            if (env != null) this.env = env;
            return this;

        }
        public ArrayList getEnv() {
            return env;
        }

    }

    /**
     * version has no initializer and stays null until setVersion is called.
     */
    public static class Agent {
        private String version;
        private ArrayList active_plugin = new ArrayList<>();
        private String runtime_config = "";
        private String runtime_config_version = "";


        public String getVersion() {
            return version;
        }

        public ArrayList getActive_plugin() {
            return active_plugin;
        }

        public String getRuntime_config() {
            return runtime_config;
        }

        /**
         * Maps null to "" so build's length() check does not need its own null check.
         */
        public String getRuntime_config_version() {
            if (runtime_config_version != null) {
                return runtime_config_version;
            }
            return "";
        }

        /**
         * A null argument keeps the current list.
         */
        public Agent setActive_plugin(ArrayList active_plugin) {
            if(active_plugin != null )
                this.active_plugin = active_plugin;
            return this;
        }
        public Agent setRuntime_config(String runtime_config) {
            this.runtime_config =  runtime_config;
            return this;
        }
        public Agent setRuntime_config_version(String runtime_config_version) {
            this.runtime_config_version =  runtime_config_version;
            return this;
        }
        public Agent setVersion(String version) {
            this.version = version;
            return this;
        }
    }

    public static class Plugin {
        private String id = "";
        /**
         * time stays 0 until setTime is called.
         */
        private long time = 0L ;
        private String version = "";

        public String getId() {
            return id;
        }

        public long getTime() {
            return time;
        }

        public String getVersion() {
            return version;
        }

        public Plugin setId(String id) {
            this.id = id;
            return this;
        }

        public Plugin setTime(long time) {
            this.time = time;
            return this;
        }

        public Plugin setVersion(String version) {
            this.version = version;
            return this;
        }
    }

    /**
     * build writes the list only when it is non-empty.
     */
    public static class Stack {
        private List stackList = new ArrayList<StackTraceElement>();

        public List getStackList() {
            return stackList;
        }
        public Stack setStack(List stackList) {
            this.stackList = stackList;
            return this;

        }

    }

    /**
     * Every setter except setReturnStatus and setShouldBlock ignores a null argument, so each
     * default holds until a real value arrives. kv is created in the constructor.
     */
    public static class Trigger {
        private String type = "";
        private ArrayList value = new ArrayList();
        private HashMap kv;
        private int returnStatus = 0;
        private ArrayList tags = new ArrayList();
        private boolean shouldBlock;
        public Trigger() {
            this.kv = new HashMap();
        }
        public String getType() {
            return this.type;
        }

        public ArrayList getValue() {
            return this.value;
        }

        public ArrayList getTags() {
            return this.tags;
        }

        public HashMap getKv() {
            return this.kv;
        }

        public int getReturnStatus() {
            return returnStatus;
        }
        /**
         * Returns the same boxed value as isShouldBlock. build reads isShouldBlock.
         */
        public Boolean getShouldBlock(){
            return this.shouldBlock;
        }

        /**
         * Keeps the current type when the enum constant's type string is null.
         */
        public Trigger setType(TriggerType type) {
            if (type.getType() != null) {
                this.type = type.getType();
            }
            return this;
        }

        public Trigger setTags(ArrayList tags) {
            if (tags != null) {
                this.tags = tags;
            }
            return this;
        }

        public Trigger setKV(HashMap kv) {
            if (kv != null) {
                this.kv = kv;
            }

            return this;
        }

        /**
         * Uses the tag's toString as the type text. A null tag keeps the current type.
         */
        public Trigger setType(ThreadInfoTagSig threadInfoTagSig){
            if(threadInfoTagSig != null){
                this.type = threadInfoTagSig.toString();
            }
            return this;
        }
        public Boolean isShouldBlock(){
            return this.shouldBlock;
        }
        public Trigger setType(String type) {
            if (type != null) {
                this.type = type;
            }
            return this;
        }

        public Trigger setValue(ArrayList value) {
            if (value != null) {
                this.value = value;
            }
            return this;
        }

        public Trigger setReturnStatus(int returnStatus) {
            this.returnStatus = returnStatus;
            return this;
        }
        public Trigger setShouldBlock(boolean shouldBlock){

            this.shouldBlock = shouldBlock;
            return this;
        }

    }

    /**
     * Defaults are an empty pattern list, empty strings and a zero-length byte array.
     */
    public static class Urls {
        private List patterns = new ArrayList();
        private String classLoader = "";
        private String name = "";
        private String root = "";
        private String type = "";
        private byte[] bytes = new byte[0];
        private String component = "";
        public List getPatterns () {

            return this.patterns;
        }

        public String getClassLoader() {
            return this.classLoader;
        }

        public String getName() {
            return this.name;
        }

        public String getRoot() {
            return this.root;
        }

        public String getType() {
            return this.type;
        }

        public byte[] getBytes() {
            return this.bytes;
        }

        public String getComponent() {
            return this.component;
        }


        public Urls setClassLoader(String classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        public Urls setRoot(String root) {
            this.root = root;
            return this;
        }

        public Urls setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public Urls setName(String name) {
            this.name = name;
            return this;
        }

        public Urls setComponent(String component ) {
            this.component = component;
            return this;
        }

        public Urls setPatterns (List patterns ) {
            this.patterns= patterns;
            return this;
        }
        public Urls setType(String type) {
            this.type = type;
            return this;
        }
        /**
         * Prints every byte through Arrays.toString, so the text grows with the class size.
         */
        public String toString() {
            return "type: " + this.type + ", root: " + this.root + ", patterns: " + this.patterns + ", name: " + this.name + ", classloader: " + this.classLoader + ", component: " + this.component + ", bytes"+ Arrays.toString(this.bytes);
        }

        /**
         * Compares every field except bytes, so two entries that differ only in their bytes are
         * equal. This matches hashCode, which also leaves bytes out.
         */
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Urls)) {
                return false;
            } else {
                Urls other = (Urls)o;
                return (this.patterns == null ? other.patterns == null : this.patterns.equals(other.patterns))
                        && (this.classLoader == null ? other.classLoader == null : this.classLoader.equals(other.classLoader))
                        && (this.name == null ? other.name == null : this.name.equals(other.name))
                        && (this.root == null ? other.root == null : this.root.equals(other.root))
                        && (this.component == null ? other.component == null : this.component.equals(other.component))
                        && (this.type == null ? other.type == null : this.type.equals(other.type));
            }
        }

        /**
         * Starts at 17 and, for each field in order (patterns, classLoader, name, root, component,
         * type), multiplies by 31 and adds the field's hash, or 0 for null. For a default Urls,
         * the empty list hashes to 1, giving 17*31+1 = 528. Each empty string then only multiplies
         * by 31, and int arithmetic wraps past the int range.
         */
        public int hashCode() {
            final int PRIME = 31;
            int result = 17;
            if (this.patterns == null) {
                result = result * PRIME +  0;
            }else {
                result = result * PRIME + this.patterns.hashCode();
            }
            if (this.classLoader == null) {
                result = result * PRIME +  0;
            }else {
                result = result * PRIME + this.classLoader.hashCode();
            }
            if (this.name == null) {
                result = result * PRIME +  0;
            }else {
                result = result * PRIME + this.name.hashCode();
            }
            if (this.root == null) {
                result = result * PRIME +  0;
            }else {
                result = result * PRIME + this.root.hashCode();
            }
            if (this.component == null) {
                result = result * PRIME +  0;
            }else {
                result = result * PRIME + this.component.hashCode();
            }
            if (this.type == null) {
                result = result * PRIME +  0;
            }else {
                result = result * PRIME + this.type.hashCode();
            }



            return result;
        }
    }
    /**
     * build writes an entry only when path, class_name and class_loader are all non-empty.
     */
    public static class ClassInfo {
        private String path = "";
        private String class_name = "";
        private String class_loader = "";
        private String sha256 = "";
        private String class_data = "";

        public String getPath() {
            return this.path;
        }

        public String getClass_name() {
            return class_name;
        }

        public String getClass_loader() {
            return class_loader;
        }

        public String getSha256() {
            return sha256;
        }

        public String getClass_data() {
            return class_data;
        }

        public ClassInfo setClass_data(String class_data) {
            this.class_data = class_data;
            return this;
        }
        public ClassInfo setClass_loader(String class_loader) {
            this.class_loader = class_loader;
            return this;
        }
        public ClassInfo setClass_name(String class_name) {
            this.class_name = class_name;
            return this;
        }

        public ClassInfo setPath(String path) {
            this.path = path;
            return this;
        }

        public ClassInfo setSha256(String sha256) {
            this.sha256 = sha256;
            return this;
        }

    }
    /**
     * Each pair becomes {"k": ..., "v": ...} in the "extra" array, even when both strings are
     * empty.
     */
    public static class Extra {
        private String k = "";
        private String v = "";
        public String getK() {
            return k;
        }

        public String getV() {
            return v;
        }

        public Extra setK(String k) {
            this.k = k;
            return this;
        }

        public Extra setV(String v) {
            this.v = v;
            return this;
        }
    }
}
