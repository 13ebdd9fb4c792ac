/*
 * Immutable record of one scanned class: its class path key, its SHA-256 string and its full path,
 * which the match helper uses to compare hashes and report the location.
 */
package com.qihoo.wd.micropatch.ipatch;

public class TargetClassInfo {

    private final String classNamePath;
    private final String classSha256;
    private final String fullPath;

    /**
     * Arguments come in the order hash, class path, full path, which differs from the field order.
     */
    public TargetClassInfo(String classSha256, String classNamePath, String fullPath) {
        this.classNamePath = classNamePath;
        this.classSha256 = classSha256;
        this.fullPath = fullPath;
    }

    public String getClassSha256(){
        return this.classSha256;
    }

    public String getFullPath(){
        return this.fullPath;
    }

    public String getClassNamePath(){
        return this.classNamePath;
    }

}
