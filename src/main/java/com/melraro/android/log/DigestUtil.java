package com.melraro.android.log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

  public static String toHexString(byte[] digest) {
    // Only 16-byte input, the size of an MD5 digest, is accepted.
    if (digest.length != 16)
      throw new RuntimeException("array length not equal to 16:" + digest.length);

    // Boxing lets the bytes be passed as varargs; %02X on a Byte prints two uppercase hex digits,
    // so -1 gives "FF" and the result is always 32 characters.
    Byte[] arr = new Byte[16];
    for (int i = 0; i < 16; i++) {
      arr[i] = digest[i];
    }

    return String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", (Object[]) arr);
  }

  public static final byte[] md5(byte[] s) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // Callers get null rather than an exception when MD5 is unavailable.
      return null;
    }
    //Update the digest using the specified array of bytes.
    digest.update(s);
    //Completes the hash computation by performing final operations such as padding.
    return digest.digest();
  }

}
