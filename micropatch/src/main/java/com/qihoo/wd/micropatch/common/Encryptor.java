/*
 * Hashing and AES encryption helpers: digests are rendered as lowercase hex, the AES key comes
 * from the runtime settings, and the SHA-256 helper first reads the current entry of a jar stream
 * into memory.
 */
package com.qihoo.wd.micropatch.common;

import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    public static String stringToSha1(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        MessageDigest sh = MessageDigest.getInstance("SHA-1");
        for (byte n : sh.digest(data)) {
            // Formatter prints a negative byte unsigned, so (byte)-1 becomes "ff"; the 20 SHA-1
            // bytes give 40 characters.
            sb.append(String.format("%02X", n).toLowerCase());
        }
        return sb.toString();
    }

    public static byte[] AESEncrypt(byte[] data) throws Exception{
        String aesKey = (String)RuntimeInfo.getRuntimeInfo().getAESKey();
        Cipher enc = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Key bytes use the default charset; AES needs 16, 24 or 32 of them or init throws.
        Key key = new SecretKeySpec(aesKey.getBytes(), "AES");

        enc.init(Cipher.ENCRYPT_MODE, key);

        return enc.doFinal(data);
    }

    public static String classByteToSHA256(JarInputStream jarIn, ZipEntry entry) throws IOException, NoSuchAlgorithmException {
        byte[] buffer = null;
        StringBuilder sb = new StringBuilder();
        // Size -1 means the entry gave no size, so bytes are read one at a time until the entry
        // ends.
        if(entry.getSize() == -1){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while(true){
                int num = jarIn.read();
                if(num == -1){
                    break;
                }
                baos.write(num);
            }
            buffer = baos.toByteArray();
        }else {
            buffer = new byte[(int)entry.getSize()];
            int size = (int)entry.getSize();
            int pos = 0;

            // read can return fewer bytes than asked, so loop until the declared size is filled;
            // an early end throws EOFException.
            while (pos != size) {
                int num = jarIn.read(buffer, pos, size - pos);
                if (num == -1) {
                    throw new EOFException(entry.getName());
                }
                pos += num;
            }
        }

        MessageDigest sh = MessageDigest.getInstance("SHA-256");
        for (byte n : sh.digest(buffer)) {
            sb.append(String.format("%02X", n).toLowerCase());
        }
        return sb.toString();
    }
}
