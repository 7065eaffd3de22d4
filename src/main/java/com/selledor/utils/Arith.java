/*
 * Rounds half up through a BigDecimal built from Double.toString, so round(2.675, 2) gives 2.68
 * instead of 2.67.
 */
package com.selledor.utils;

import java.math.BigDecimal;

/**
 * 精确的四舍五入
 */
public class Arith {

	public static double round(double v, int scale) {
		return new BigDecimal(Double.toString(v)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
