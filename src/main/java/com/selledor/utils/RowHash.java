/*
 * A HashMap from column name to value whose get(String) just delegates to HashMap.
 */
package com.selledor.utils;

import java.util.HashMap;

/**
 * 一行数据：列名 -> 列值（BulkTable 的行），列值可以为 null
 */
public class RowHash extends HashMap<String, Object> {

	public Object get(String colName) {
		return super.get(colName);
	}
}
