/*
 * Holds one tablespace's name and its total, used and free sizes as floats, with the free rate
 * kept as text.
 */
package com.selledor.utils;

/**
 * 表空间使用情况（单位 MB）。
 */
public class TableSpaceUseBean {
	private String tableSpaceName;
	private float totalSize;
	private float usedSize;
	private float freeSize;
	/**
	 * The free rate is a string, so whoever sets it decides its format.
	 */
	private String freeRate;

	public void setTableSpaceName(String tableSpaceName) {
		this.tableSpaceName = tableSpaceName;
	}

	public float getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(float totalSize) {
		this.totalSize = totalSize;
	}

	public float getUsedSize() {
		return usedSize;
	}

	public void setUsedSize(float usedSize) {
		this.usedSize = usedSize;
	}

	public float getFreeSize() {
		return freeSize;
	}

	public void setFreeSize(float freeSize) {
		this.freeSize = freeSize;
	}

	public String getFreeRate() {
		return freeRate;
	}

	public void setFreeRate(String freeRate) {
		this.freeRate = freeRate;
	}
}
