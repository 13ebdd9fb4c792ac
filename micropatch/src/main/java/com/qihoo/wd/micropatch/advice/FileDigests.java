/*
 * Computes a file's SHA-256 as lowercase hex with commons-codec and returns an empty string if the
 * file can't be opened or read.
 */
package com.qihoo.wd.micropatch.advice;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class FileDigests {

    public static String fileSha256(String filePath) {

        String sha256 = "";
        try (FileInputStream fileInputStream = new FileInputStream(new File(filePath))) {
            sha256 = DigestUtils.sha256Hex(fileInputStream);
            return sha256;
        } catch (Throwable throwable) {
            return sha256;
        }
    }
}
