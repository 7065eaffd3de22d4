/*
 * Holds a reader type code and its display name as two plain strings, with no checks.
 */
package com.selledor.utils;

public class ReaderTypeBean
{
	private String readerType;		// ¶ÁÕßÀà±ð
	private String typeName;		// ¶ÁÕßÀà±ðÃû³Æ

	public String getReaderType()
	{
		return readerType;
	}
	public void setReaderType(String readerType)
	{
		this.readerType = readerType;
	}
	public String getTypeName()
	{
		return typeName;
	}
	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
	}

}
