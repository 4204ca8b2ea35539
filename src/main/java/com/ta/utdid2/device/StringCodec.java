/*
 * Wraps CipherUtils. decrypt returns the decrypted string unchanged, while decryptToText also
 * Base64-decodes it into text. decryptToText returns null when decryption gives an empty result or
 * the Base64 is invalid.
 */
package com.ta.utdid2.device;

import com.ta.utdid2.common.utils.Base64;
import com.ta.utdid2.common.utils.CipherUtils;
import com.ta.utdid2.common.utils.StringUtils;

public class StringCodec {
    public String decrypt(String str) {
        return CipherUtils.decrypt(str);
    }

    public String decryptToText(String str) {
        String decrypted = CipherUtils.decrypt(str);
        if (StringUtils.isEmpty(decrypted)) {
            return null;
        }
        try {
            return new String(Base64.decode(decrypted, 0));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
