/*
 * Mutable holder for one reader's account fields, among them login id, password, identity number,
 * type, library and email. It has plain getters and setters and no validation.
 */
package com.selledor.utils;

public class ReaderBean
{

	private String rdid;			// ¶ÁÕßID
	private String rdloginid;		// ¶ÁÕßµÇÂ½±êÊ¶
	private String rdpasswd;		// ¶ÁÕßÃÜÂë
	private String rdname;			// ÐÕÃû
	private String rdcertify;		// Ö¤¼þºÅ
	/**
	 * Int codes such as this and the next two fields default to 0 until set and accept any value.
	 */
	private int rdsex; 				// ÐÔ±ð
	private int rdcfstate;			// ÈÏÖ¤×´Ì¬£º£°Î´ÈÏÖ¤£»£±ÒÑÈÏÖ¤
	private String rdtype;			// ¶ÁÕßÀà±ð
	private int rdglobal;			// ÊÇ·ñ¾ÖÓò¹ý×Ê
	private String rdlibtype;		// ¶ÁÕßËùÊôÍ¼Êé¹ÝÀà±ð
	private String rdlib;			// ¶ÁÕßËùÊôÍ¼Êé¹Ý
	private String spRule;			// Ô¤Ô¼ÓÅÏÈ¹æÔòºÅ
	private String rdemail;         //¶ÁÕßµç×ÓÓÊÏä
	
	public String getRdid()
	{
		return rdid;
	}
	public void setRdid(String rdid)
	{
		this.rdid = rdid;
	}
	public String getRdloginid()
	{
		return rdloginid;
	}
	public void setRdloginid(String rdloginid)
	{
		this.rdloginid = rdloginid;
	}
	public String getRdpasswd()
	{
		return rdpasswd;
	}
	public void setRdpasswd(String rdpasswd)
	{
		this.rdpasswd = rdpasswd;
	}
	public String getRdname()
	{
		return rdname;
	}
	public void setRdname(String rdname)
	{
		this.rdname = rdname;
	}
	public String getRdcertify()
	{
		return rdcertify;
	}
	public void setRdcertify(String rdcertify)
	{
		this.rdcertify = rdcertify;
	}
	public int getRdsex()
	{
		return rdsex;
	}
	public void setRdsex(int rdsex)
	{
		this.rdsex = rdsex;
	}
	public int getRdcfstate()
	{
		return rdcfstate;
	}
	public void setRdcfstate(int rdcfstate)
	{
		this.rdcfstate = rdcfstate;
	}
	public String getRdtype()
	{
		return rdtype;
	}
	public void setRdtype(String rdtype)
	{
		this.rdtype = rdtype;
	}
	public int getRdglobal()
	{
		return rdglobal;
	}
	public void setRdglobal(int rdglobal)
	{
		this.rdglobal = rdglobal;
	}
	public String getRdlibtype()
	{
		return rdlibtype;
	}
	public void setRdlibtype(String rdlibtype)
	{
		this.rdlibtype = rdlibtype;
	}
	public String getRdlib()
	{
		return rdlib;
	}
	public void setRdlib(String rdlib)
	{
		this.rdlib = rdlib;
	}
	public String getSpRule()
	{
		return spRule;
	}
	public void setSpRule(String spRule)
	{
		this.spRule = spRule;
	}
	/**
	 * Named getRdEmail rather than getRdemail, so JavaBeans introspection exposes the property as
	 * rdEmail, while every other accessor matches its field name. Property expressions must use
	 * rdEmail.
	 */
	public String getRdEmail(){
		   return rdemail;
	   }
	   public void setRdEmail(String rdemail){
		   this.rdemail =rdemail;
	   }

}
