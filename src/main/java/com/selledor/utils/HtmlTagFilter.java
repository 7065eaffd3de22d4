/*
 * Escapes text for XML/XSL output, turns newlines into break tags, and doubles single quotes after
 * escaping.
 */
package com.selledor.utils;

/**
 * 过滤HTML标记，使文本可以放进XML/XSL页面
 */
public class HtmlTagFilter {

	/**
	 * 转义 &lt; &gt; 和不属于实体的 &amp;
	 */
	public static String filter(String str) {
		if (str == null) {
			return "";
		}
		// The lookahead leaves existing entities such as &amp; or &#39; untouched, so filtering
		// twice does not escape them again.
		return str.replaceAll("&(?!#?\\w+;)", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * 换行转为 &lt;br/&gt;
	 */
	public static String toBR(String str) {
		if (str == null) {
			return "";
		}
		// CRLF is folded first so it gives one break, not two; a lone CR is left as is.
		return str.replace("\r\n", "\n").replace("\n", "<br/>");
	}

	/**
	 * 读者输入的内容：去掉标记的作用，单引号双写后可放入SQL字符串常量
	 */
	public static String replaceXSL(String str) {
		if (str == null) {
			return "";
		}
		return filter(str).replace("'", "''");
	}
}
