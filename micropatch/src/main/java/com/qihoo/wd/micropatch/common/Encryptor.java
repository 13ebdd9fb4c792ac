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
    public static String stringToSha1(byte[] digest) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        MessageDigest sh = MessageDigest.getInstance("SHA-1");
        for (byte n : sh.digest(digest)) {
            sb.append(String.format("%02X", n).toLowerCase());
        }
        return sb.toString();
    }

    public static byte[] AESEncrypt(byte[] instr) throws Exception{
        byte[] bytes = null;
        String AESKey = (String)RuntimeInfo.getRuntimeInfo().getAESKey();
        Cipher enc = Cipher.getInstance("AES/ECB/PKCS5Padding");
        Key key = new SecretKeySpec(AESKey.getBytes(), "AES");

        enc.init(Cipher.ENCRYPT_MODE, key);

        bytes = enc.doFinal(instr);
        return bytes;
    }

    public static String classByteToSHA256(JarInputStream clsEntry, ZipEntry jar) throws IOException, NoSuchAlgorithmException {
        byte[] buffer = null;
        StringBuilder sb = new StringBuilder();
        if(jar.getSize() == -1){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while(true){
                int num = clsEntry.read();
                if(num == -1){
                    break;
                }
                baos.write(num);
            }
            buffer = baos.toByteArray();
        }else {
            buffer = new byte[(int)jar.getSize()];
            int avaialble = (int)jar.getSize();
            int pos = 0;

            while (pos != avaialble) {
                int num = clsEntry.read(buffer, pos, avaialble - pos);
                if (num == -1) {
                    throw new EOFException(jar.getName());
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
