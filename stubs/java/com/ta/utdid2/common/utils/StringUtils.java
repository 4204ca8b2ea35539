// Stand-in for the UTDID library's (com.ta.utdid2, bundled with the Alipay SDK, served by no registry)
// StringUtils: only the member that com.ta.utdid2.device calls.
package com.ta.utdid2.common.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
