/*
 * Holds one library code, reader type and permission value. The permission is an int that defaults
 * to 0 and accepts any value.
 */
package com.selledor.utils;

public class ReaderTypePermissionBean
{
	private String libcode;		// Í¼Êé¹Ý´úÂë
	private String readerType;	// ¶ÁÕßÀà±ð
	private int permission;		// ÊÇ·ñÔÊÐí½èÔÄ

	public String getLibcode()
	{
		return libcode;
	}
	public void setLibcode(String libcode)
	{
		this.libcode = libcode;
	}
	public String getReaderType()
	{
		return readerType;
	}
	public void setReaderType(String readerType)
	{
		this.readerType = readerType;
	}
	public int getPermission()
	{
		return permission;
	}
	public void setPermission(int permission)
	{
		this.permission = permission;
	}

}
