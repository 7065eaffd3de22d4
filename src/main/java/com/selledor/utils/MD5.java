/*
 * Returns the uppercase 32-digit hex MD5 of a string, treating null as empty.
 */
package com.selledor.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 字符串的MD5摘要（32位大写十六进制）
 */
public class MD5 {

	public String getMD5ofStr(String str) {
		return DigestUtils.md5Hex(str == null ? "" : str).toUpperCase();
	}
}
