/*
 * AES encryption and decryption of strings to and from Base64 text, plus hex formatting and an MD5
 * digest. The cipher and digest methods catch every exception and then return the empty string, so
 * an empty result may mean failure.
 */
package com.ixrelor.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    public synchronized static String encryptAes(String iv, String key, String src) {
        String ret = "";
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            // The key is the UTF-8 bytes of the given string, so its byte length must be a valid
            // AES key size (16, 24 or 32) or init throws and "" is returned.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8") , "AES");
            String transformation = "AES/CBC/PKCS7Padding";
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(src.getBytes("UTF-8"));
            // Base64 DEFAULT inserts line breaks, including a trailing newline, which decryptAes
            // accepts back.
            ret = android.util.Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);
        } catch (Exception e) {
        }
        return ret;
    }

    public synchronized static String decryptAes(String iv, String key, String src) {
        String ret = "";
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8") , "AES");
            String transformation = "AES/CBC/PKCS7Padding";
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // The input is Base64-decoded before deciphering, the reverse of encryptAes; a wrong
            // key or bad padding ends in the empty string.
            byte[] base64 = android.util.Base64.decode(src.getBytes("UTF-8"), android.util.Base64.DEFAULT);
            byte[] original = cipher.doFinal(base64);
            ret = new String(original, "UTF-8");
        } catch(Exception e) {
        }
        return ret;
    }

    public synchronized static String toHex(byte[] bytes){
        if (bytes == null || bytes.length == 0) return "";
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for(int i = 0 ;i < bytes.length; i++){
            // Masking with 0xff maps a negative byte to 0 to 255, and the padded string is cut to
            // its last two digits: byte -1 gives "0ff", then "ff", while byte 10 gives "0a".
            String hexStr = "0" + Integer.toHexString(0xff & bytes[i]);
            sb.append(hexStr.substring(hexStr.length() - 2));
        }
        return sb.toString();
    }

    public synchronized static String md5(String plainText) {
        MessageDigest algorithm;
        // getBytes uses the platform default charset and sits outside the try, so plainText must
        // not be null.
        byte[] input = plainText.getBytes();

        String digestStr = "";
        try {
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(input);
            digestStr = toHex(algorithm.digest());
        } catch (Exception e) {
        }
        return digestStr;
    }
}
