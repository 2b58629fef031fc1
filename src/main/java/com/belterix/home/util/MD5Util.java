/*
 * Hex-encodes the MD5 digest of a string's UTF-8 bytes for request signing.
 */
package com.belterix.home.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类，用于请求签名
 */
public class MD5Util {

	/**
	 * 返回字符串(UTF-8)的MD5值，32位小写十六进制
	 */
	public static String MD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Two digits per byte, high nibble first; masking with 0xf drops the sign of
				// negative bytes, so 0xAB becomes "ab".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5, so this wrapped exception is not expected in
			// practice.
			throw new RuntimeException(e);
		}
	}
}
