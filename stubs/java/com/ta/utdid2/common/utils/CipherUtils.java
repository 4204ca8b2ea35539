// Stand-in for the UTDID library's (com.ta.utdid2, served by no registry) CipherUtils. The library hides its
// stored values with its own cipher; by the project's rule this stand-in decodes none and answers null, as the
// library does for a value it cannot decrypt.
package com.ta.utdid2.common.utils;

public class CipherUtils {

    public static String decrypt(String str) {
        return null;
    }
}
