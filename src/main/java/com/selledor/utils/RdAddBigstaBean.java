/*
 * Holder pairing a time label string with a raw Collection whose element type isn't checked at
 * compile time. Both are stored and returned by reference.
 */
package com.selledor.utils;

import java.util.Collection;

/*******************************************************************************
 * 添加册记录总数量
 */
public class RdAddBigstaBean
{
	public RdAddBigstaBean()
	{
	}
	
	private String timeStr;
	
	private Collection rdLittleStaBeanColl;

	public Collection getRdLittleStaBeanColl()
	{
		return rdLittleStaBeanColl;
	}

	public void setRdLittleStaBeanColl(Collection rdLittleStaBeanColl)
	{
		this.rdLittleStaBeanColl = rdLittleStaBeanColl;
	}

	public String getTimeStr()
	{
		return timeStr;
	}

	public void setTimeStr(String timeStr)
	{
		this.timeStr = timeStr;
	}
}
