/*
 * Encrypts a string with DES, keyed by the first 8 bytes of the MD5 digest of a key string, and
 * returns URL-safe unpadded Base64. Any failure is printed and yields an empty string.
 */
package com.selledor.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 字符串加密（密文）：DES，密钥由密钥串的摘要得出，输出为URL安全的Base64
 */
public class Encrypt {

	// 未指定密钥时使用的密钥串
	private static final String DEFAULT_KEY = "default-key";

	public String getStrMi(String key, String str) {
		try {
			byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// Only 8 of the 16 digest bytes form the DES key.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"));
			return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(cipher.doFinal(str.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Uses DEFAULT_KEY as the key string.
	 */
	public String getDefaultStrMi(String str) {
		return getStrMi(DEFAULT_KEY, str);
	}
}
