/*
 * Stores rows as RowHash entries in insertion order and reads a cell by row index and column name;
 * the column count is only what setColumnCount last stored.
 */
package com.selledor.utils;

import java.io.Serializable;
import java.util.Vector;

public class BulkTable implements Serializable
{
	private Vector rows = new Vector();
	private int ColumnCount;
	private int RowCount = 0;
	
	public BulkTable() {
		this.ColumnCount = 0;
	}
	
	/**
	 * Returns null when the row index is at or past the row count, or the stored row is null; a
	 * negative index still throws.
	 */
	public Object getValue(int row, String colName) {
		if(rows != null) {
			if(row < rows.size() && rows.size() != 0) {
				RowHash hash = (RowHash)(rows.elementAt(row));
				if(hash != null) {
					return hash.get(colName);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		return null;
	}
	public void setColumnCount(int Count) {
		this.ColumnCount = Count;
	}
	
	public void putValueByRow(RowHash ch) {
		rows.addElement(ch);
	}
	
	public int getRowCounts() {
		
		return rows.size();
		
	}
	/**
	 * Takes a 1-based row number, so getRow(1) is the row getValue(0, ...) reads; remove, by
	 * contrast, is 0-based and returns false when out of range.
	 */
	public RowHash getRow(int row) {
		return (RowHash)(rows.elementAt(row-1));
	}
	
	public boolean remove(int row) {
		try {
			rows.remove(row);
			return true;
		} catch(Exception e) {
			return false;
		}
		
	}
	
	public int getColumnCounts() {
		return this.ColumnCount;
	}
	
	public boolean isNull() {
		if(rows.size() == 0) {
			return true;
		} else {
			return false;
		}
		
	}

}
