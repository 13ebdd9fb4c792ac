/*
 * Gives each plugin constant a fixed string id, read back through getPluginId. The ids run in
 * declaration order from 300001 to 300031, one apart, so no two constants share an id.
 */
package com.qihoo.wd.micropatch.common;

public enum PluginSig {
    Ognl("300001"),
    CVE_2021_44228("300002"),
    CVE_2022_22947("300003"),
    CVE_2022_22954("300004"),
    CVE_2022_22965("300005"),
    CVE_2022_22972("300006"),
    CVE_2022_22978("300007"),
    Deserialize("300008"),
    RCE("300009"),
    TomcatRequest("300010"),
    Fastjson("300011"),
    FileWrite("300012"),
    Native("300013"),
    CodeSecurity("300014"),
    WebShellProtected("300015"),
    CVE_2022_21724("300016"),
    WebLogicRequest("300017"),
    JettyRequest("300018"),
    FileRead("300019"),
    UndertowRequest("300020"),
    CVE_2022_31704("300021"),
    JdbcDeserialize("300022"),
    CVE_2023_25194("300023"),
    CVE_2023_0669("300024"),
    SeeyonSecurity("300025"),
    CVE_2023_21839("300026"),
    CVE_2022_36537("300027"),
    SQL("300028"),
    YongyouSecuirty("300029"),
    CVE_2022_21972("300030"),
    CVE_2022_21985("300031");


    /**
     * It is final and set only by the constructor, so a constant's id never changes at runtime.
     */
    private final String pluginId;

    PluginSig(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginId() {
        return pluginId;
    }
}
