/*
 * Holds one reader type's code, display name and a count of readers, as a plain bean with getters
 * and setters and no logic of its own.
 */
package com.selledor.utils;

/*******************************************************************************
 * 某读者类型的新增读者数
 */
public class RdAddLittlestaBean
{
	private String rdType;

	private String rdTypeName;

	/**
	 * The count stays 0 until setNum is called.
	 */
	private int num;

	public String getRdType()
	{
		return rdType;
	}

	public void setRdType(String rdType)
	{
		this.rdType = rdType;
	}

	public String getRdTypeName()
	{
		return rdTypeName;
	}

	public void setRdTypeName(String rdTypeName)
	{
		this.rdTypeName = rdTypeName;
	}

	public int getNum()
	{
		return num;
	}

	public void setNum(int num)
	{
		this.num = num;
	}
}
