package com.garnevex.xxwulian.ui.wsvideo;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding; the key is SHA-256 of the key string, and the base64 text holds the
 * 16-byte IV followed by the ciphertext.
 */
public class AESCipher {
    public static String decrypt(String strBase64, String strKey) throws Exception {
        byte[] data = Base64.decode(strBase64, Base64.DEFAULT);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(strKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
