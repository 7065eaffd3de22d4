/*
 * Turns a byte array into Base64 text through commons-codec's encodeBase64String.
 */
package com.selledor.utils;

/**
 * Base64编码，交给 commons-codec
 */
public class Base64 {

	public String encode(byte[] data) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
	}
}
