package com.selledor.utils;

/**
 * Base64 编码，交给 commons-codec 完成，结果为字符串。
 */
public class Base64 {
	public String encode(byte[] data) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
	}
}
