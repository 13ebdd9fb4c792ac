package com.qihoo.wd.micropatch;

/**
 * The runtime bundle (runtime.jar) that this build assembles is a plain zip: no decoder is
 * written here, and the bytes are handed on as they are read.
 */
public class CipherUtil {

    public static byte[] decryptBytes(byte[] bytes) {
        return bytes;
    }
}
