/*
 * Decrypts a byte array with a DES key in ECB mode. If any step fails, it prints the stack trace
 * and returns null.
 */
package com.melraro.android.lnas.babyonline;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {

    static {
        final char[] hex = "0123456789ABCDEF".toCharArray();
    }

    public static byte[] decrypt(byte[] src, byte[] key) {
        try {
            SecureRandom sr = new SecureRandom();
            // DESKeySpec reads the first 8 bytes of key and throws if fewer are given.
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            // With NoPadding the input length must be a multiple of 8 bytes, or doFinal throws and
            // null is returned.
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
            return cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
