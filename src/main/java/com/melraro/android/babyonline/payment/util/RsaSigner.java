package com.melraro.android.babyonline.payment.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs order info for the payment service with the merchant's RSA private key.
 */
public class RsaSigner {
    /**
     * Base64 of the SHA1withRSA signature of content (UTF-8) made with a Base64 PKCS#8 private key;
     * null when the key is missing or unusable.
     */
    public static String sign(String content, String privateKey) {
        if (privateKey == null) {
            return null;
        }
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
