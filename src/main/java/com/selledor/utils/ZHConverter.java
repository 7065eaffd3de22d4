/*
 * Both methods return null for null input and otherwise delegate a single call to ZhConverterUtil.
 */
package com.selledor.utils;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/**
 * Simplified and traditional Chinese forms of a text, for searching both (opencc4j does the work).
 */
public class ZHConverter {
	public static String getSimplified(String s) {
		return s == null ? null : ZhConverterUtil.toSimple(s);
	}

	public static String getTraditional(String s) {
		return s == null ? null : ZhConverterUtil.toTraditional(s);
	}
}
