/*
 * DES in ECB mode with PKCS5 padding over UTF-8 text, with the ciphertext carried as uppercase
 * hex. encrypt and decrypt share crypt, which wraps every security exception in an IOException.
 */
package com.selledor.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES(ECB,PKCS5填充)加解密,密文以十六进制字符串表示
 */
public class Des {

	/**
	 * 十六进制字符串转为字节数组
	 */
	public static byte[] hex2byte(String hex) {
		// Reads two characters per byte. An odd-length string drops its last character, and
		// non-hex input throws NumberFormatException.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * 字节数组转为十六进制字符串
	 */
	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// Masking keeps negative bytes in 00-FF; -1 becomes FF.
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 加密,返回十六进制密文
	 */
	public static String encrypt(String data, byte[] key) throws java.io.IOException {
		return byte2hex(crypt(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8), key));
	}

	/**
	 * 解密十六进制密文
	 */
	public static String decrypt(String hex, byte[] key) throws java.io.IOException {
		return new String(crypt(Cipher.DECRYPT_MODE, hex2byte(hex), key), StandardCharsets.UTF_8);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key) throws java.io.IOException {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec uses the first 8 bytes of key and throws if there are fewer.
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			// A wrong key or damaged ciphertext usually shows up as a padding error, reported as
			// an IOException.
			return cipher.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new java.io.IOException(e);
		}
	}
}
