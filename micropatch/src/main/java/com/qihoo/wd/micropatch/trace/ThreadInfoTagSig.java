/*
 * Signals that serve both as tags on thread records and as keys in their value maps, each carrying
 * a short lowercase label. The constants are grouped by name prefix into Key, From, Action and
 * Result families, and ResultSkip is the default result of a new CheckRes.
 */
package com.qihoo.wd.micropatch.trace;

public enum ThreadInfoTagSig {
    KeyFileDst("k_file_dist"),
    KeyFileSrc("k_file_src"),
    KeyCommand("k_command"),
    KeyStmtCommand("k_stmt"),
    KeyMiddleware("k_middleware"),
    KeyReadObject("k_desrialize"),
    KeyDllLib("k_lib"),
    KeyJavaCode("k_java_code"),
    KeyNativeMethod("k_native_method"),
    KeyJNDIURI("k_jndi_uri"),
    KeyJDBCURI("k_jdbc_uri"),
    KeyRemoteAddr("k_remote_addr"),
    KeyClass("k_class"),
    FromOgnl("from_ognl"),
    FromXStream("from_xstram"),
    FromStatement("from_statement"),
    FromSpel("from_spel"),
    FromOpenWire("from_openwire"),
    FromHttp("from_http"),
    FromCC("from_cc_link"),
    FromJNDI("from_jndi"),
    FromReadObject("from_read_object"),
    FromFastJson("from_fj"),
    ActionTransform("action_transform"),
    ActionCodeExec("action_code_exec"),
    ActionDeserialize("action_deserialize"),
    ActionLoadClass("action_load_class"),
    ActionUnsafeCodeExec("action_unsafe_code_exec"),
    ActionRuntimeExec("action_runtime_exec"),
    ActionLoadDynLib("action_load_dyn_lib"),
    ActionLoadNative("action_load_native"),
    ActionFastjson("action_fastjson"),
    ActionDefineByteCode("action_define_byte_code"),
    ActionFileRead("action_file_read"),
    ActionFileWrite("action_file_write"),
    ActionFileDelete("action_file_delete"),
    ActionStatements("action_statements"),
    ActionJDBCDeserialize("action_jdbc_deserialize"),
    ResultSkip("result_skip"),
    ResultLog("result_log"),
    ResultBlock("result_block");
    
    private final String tag;

    private ThreadInfoTagSig(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the label rather than the constant name, so String.format and string concatenation
     * in CheckRes and ThreadInfo print result_skip instead of ResultSkip.
     */
    public String toString() {
        return this.tag;
    }
}
