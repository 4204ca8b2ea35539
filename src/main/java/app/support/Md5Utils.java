/*
 * Computes MD5 digests and renders a 16-byte digest as 32 uppercase hex digits.
 */
package app.support;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5运算单元
 * 
 */
public class Md5Utils {

	/** 转换成大写16进制 */
	public static String toHexString(byte[] data) {
		// Only arrays of exactly 16 bytes, the MD5 digest length, are accepted.
		if (data.length != 16) {
			throw new RuntimeException("数组长度不为16" + data.length);
		}
		// Each byte is boxed so the array can serve as format varargs. %02X prints a Byte in
		// unsigned two-digit form, so -1 becomes "FF".
		Byte[] bytes = new Byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = data[i];
		}
		return String
				.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
						(Object[]) bytes);
	}

	final public static byte[] md5(byte[] data) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Returns null instead of throwing when no MD5 provider is available.
			return null;
		}
		digest.update(data);
		return digest.digest();
	}

}
