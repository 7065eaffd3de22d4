package com.k_int.gen.Z39_50_APDU_1995;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Records type of the k-int Z39.50 client (not served): the records of a
 * present response, each as the bytes the target sent, and their record syntax.
 */
public class Records_type {
	public List<byte[]> records = new ArrayList<byte[]>();
	public String syntax;
}
