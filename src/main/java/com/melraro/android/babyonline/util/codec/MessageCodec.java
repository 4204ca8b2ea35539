package com.melraro.android.babyonline.util.codec;

import java.text.Normalizer;

/**
 * Text form of a received message for the log.
 */
public class MessageCodec {
    /**
     * The message in Unicode composed form (NFC); null stays null.
     */
    public static String normalize(String message) {
        return message == null ? null : Normalizer.normalize(message, Normalizer.Form.NFC);
    }
}
