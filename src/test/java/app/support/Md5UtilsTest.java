/*
 * Checks that Md5Utils gives the uppercase hexadecimal MD5 of a byte array, the same string
 * DigestUtil gives, and that toHexString refuses a 15-byte array, one short of a digest.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import com.melraro.android.log.DigestUtil;

import org.junit.Test;

public class Md5UtilsTest {

    @Test
    public void passwordHashIsUppercaseHexMd5() {
        // MdyPwdActivity sends both passwords this way; CredentialAuthenticator hashes with DigestUtil
        assertEquals("E10ADC3949BA59ABBE56E057F20F883E", Md5Utils.toHexString(Md5Utils.md5("123456".getBytes())));
        assertEquals("E10ADC3949BA59ABBE56E057F20F883E", DigestUtil.toHexString(DigestUtil.md5("123456".getBytes())));
    }

    @Test(expected = RuntimeException.class)
    public void onlyDigestLengthIsAccepted() {
        Md5Utils.toHexString(new byte[15]);
    }
}
