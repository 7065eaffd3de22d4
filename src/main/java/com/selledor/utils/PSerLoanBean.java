/*
 * Plain holder for a rule number with its type code, description, library code, price, deposit and
 * validity count. The setters store values as given, without checks.
 */
package com.selledor.utils;

public class PSerLoanBean
{
	private String ruleNo;			// Ô¤Ô¼ÓÅÏÈ¹æÔòºÅ
	private int sprdType;	// Í¼ÊéÀà±ð
	private String spDesc;	// ÓÅÏÈ
	private String libCode;			// Í¼Êé¹Ý´úÂë
	/**
	 * Amounts are double, so a decimal value such as 0.1 is held approximately; round sums before
	 * displaying or comparing them.
	 */
	private double price;			// °´¹ÌÇ®ÓÅÏÈ
	private double spDeposit;		// Ô¤Ô¼ÓÅÏÈ±£Ö¤½ð
	private int spValidate;			// Ô¤Ô¼ÓÅÏÈÓÐÐ§ÆÚ£¨Ìì£©

	/**
	 * The explicit no-argument constructor leaves the strings null and the numbers 0.
	 */
	public PSerLoanBean()
	{
	}
	public String getRuleNo()
	{
		return ruleNo;
	}
	public void setRuleNo(String ruleNo)
	{
		this.ruleNo = ruleNo;
	}
	public int getSprdType()
	{
		return sprdType;
	}
	public void setSprdType(int sprdType)
	{
		this.sprdType = sprdType;
	}
	public String getSpDesc()
	{
		return spDesc;
	}
	public void setSpDesc(String spDesc)
	{
		this.spDesc = spDesc;
	}
	public String getLibCode()
	{
		return libCode;
	}
	public void setLibCode(String libCode)
	{
		this.libCode = libCode;
	}
	public double getPrice()
	{
		return price;
	}
	public void setPrice(double price)
	{
		this.price = price;
	}
	public double getSpDeposit()
	{
		return spDeposit;
	}
	public void setSpDeposit(double spDeposit)
	{
		this.spDeposit = spDeposit;
	}
	public int getSpValidate()
	{
		return spValidate;
	}
	public void setSpValidate(int spValidate)
	{
		this.spValidate = spValidate;
	}

}
