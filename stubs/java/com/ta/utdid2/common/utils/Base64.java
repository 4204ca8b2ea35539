// Stand-in for the UTDID library's (com.ta.utdid2, served by no registry) Base64: hands on to android.util.Base64.
package com.ta.utdid2.common.utils;

public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
