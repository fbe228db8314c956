/*
 * Encrypts text to a Base64 string, and decodes and decrypts Base64 bytes back, using AES in CBC
 * mode with PKCS5 padding and a key and IV built from fixed strings. encryptText encodes the text
 * as UTF-8, encrypts it, then Base64-encodes the result. decodeAndDecrypt reverses the last two
 * steps and returns raw bytes, leaving charset decoding to the caller. Cipher failures are printed
 * and turned into null.
 */
package com.taltalia.crypto;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {


    public static String encryptText(String text) {

        byte[] input = null;
        try {
            input = text.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();

        }

        byte[] encrypted = encrypt(input,"YOUR_AES_KEY","YOUR_AES_IV");
        byte[] base64String = new org.apache.commons.codec.binary.Base64().encode(encrypted);
        return new String(base64String);
    }

    public static byte[] decodeAndDecrypt(byte[] encrypted) {
        byte[] decoded = new org.apache.commons.codec.binary.Base64().decode(encrypted);
        // Null when decryption throws, such as on input whose padding does not check out.
        byte[] original = decrypt(decoded,"YOUR_AES_KEY","YOUR_AES_IV");
        return original;
    }

    private static byte[] encrypt(byte[] input, String key, String initialVector) {

        try {
            SecretKeySpec secretKey = buildKeySpec(key);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, buildIvSpec(initialVector));
            return cipher.doFinal(input);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Forces the key to 16 characters, which as single-byte UTF-8 give a 128-bit AES key: shorter
     * strings are right-padded with '0' characters, e.g. a 10-character key gains six, and longer
     * ones are cut to their first 16.
     */
    private static SecretKeySpec buildKeySpec(String rawKey){
        if (rawKey == null) {
            rawKey = "";
        }
        StringBuffer sb = new StringBuffer(16);
        sb.append(rawKey);
        while (sb.length() < 16) {
            sb.append("0");
        }
        if (sb.length() > 16) {
            sb.setLength(16);
        }

        byte[] keyBytes = null;
        try
        {
            keyBytes = sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return new SecretKeySpec(keyBytes, "AES");
    }
    private static byte[] decrypt(byte[] encrypted, String key, String iv) {
        try{
            SecretKeySpec secretKey = buildKeySpec(key);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, buildIvSpec(iv));
            return cipher.doFinal(encrypted);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Shapes the IV the same way as the key, padding with '0' or truncating to 16 characters,
     * which matches the 16-byte AES block that CBC requires.
     */
    private static IvParameterSpec buildIvSpec(String iv_string) {
        if (iv_string == null) {
            iv_string = "";
        }

        StringBuilder sb = new StringBuilder(16);
        sb.append(iv_string);

        while (sb.length() < 16) {
            sb.append("0");
        }

        if (sb.length() > 16) {
            sb.setLength(16);
        }

        byte[] ivBytes = null;
        try
        {
            ivBytes = sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return new IvParameterSpec(ivBytes);
    }
}
