/*
 * Carries one notification record about a reader's reserved item: reader contact details, the item
 * barcode and name, fee data, and status and location codes. Every field is set and read as given:
 * dates stay strings and flags stay ints, so nothing here parses, formats or checks ranges.
 */
package com.selledor.utils;

/**
 * 预借通知公告
 */
public class PreLendNotifyBean {

	/**
	 * 读者证号
	 */
	private String rdid;

	/**
	 * 读者姓名
	 */
	private String rdname;

	/**
	 * 读者所属图书馆
	 */
	private String rdlib;

	/**
	 * 读者所属图书馆名称
	 */
	private String rdlibName;

	/**
	 * 读者邮箱
	 */
	private String rdemail;

	/**
	 * 图书条码号
	 */
	private String barcode;

	/**
	 * 图书名称
	 */
	private String bookName;

	/**
	 * 通知标志
	 * 1=期满通知(已经超过过期时间并且通知次数小于2)
	 * 2=期满通知(已经超过过期时间并且通知次数大于等于2)
	 * 3=预借未取(已经过了期满日期并且还未到过期时间)
	 */
	private int expflag;

	/**
	 * 过期费用码
	 */
	private String expfeeCode;
	
	/**
	 * 过期未取 费用
	 */
	private double expfee;

	/**
	 * 通知次数
	 */
	private int notifynum;

	/**
	 * 联系人+固话
	 */
	private String linkMan;

	/**
	 * 联系电话
	 */
	private String phoneCode;

	/**
	 * 地址
	 */
	private String sendSite;

	/**
	 * 联系人备注
	 */
	private String sendRemark;

	/**
	 * 通知备注
	 */
	private String remark;
	
	/**
	 * 图书所在地标志
	 * 0 = 代表是本馆预约错误，可以转给其他馆
	 * 1 = 代表是其他馆预约错误，可以修改为本馆外借
	 * 2 = 代表其他馆预约过期了，由各馆自己清除
	 * 3 = 代表本馆预约过期了，已扣除押金
	 */
	private int locationFlag;

	/**
	 * 图书所在地
	 */
	private String locationCode;
	
	/**
	 * 注册日期
	 */
	private String registerDate;
	
	/**
	 * 期满日期
	 */
	private String matureDate;
	
	/**
	 * 处理日期
	 */
	private String handleDate;
	
    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * The register, mature and handle dates are plain strings with no parsing. Comparing them as
     * text orders them correctly only if every producer writes the same zero-padded, year-first
     * format.
     */
    public String getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(String registerDate) {
        this.registerDate = registerDate;
    }

    public String getMatureDate() {
        return matureDate;
    }

    public void setMatureDate(String matureDate) {
        this.matureDate = matureDate;
    }

    public String getHandleDate() {
        return handleDate;
    }

    public void setHandleDate(String handleDate) {
        this.handleDate = handleDate;
    }

    public String getRdid() {
		return rdid;
	}

	public void setRdid(String rdid) {
		this.rdid = rdid;
	}

	public String getRdname() {
		return rdname;
	}

	public void setRdname(String rdname) {
		this.rdname = rdname;
	}

	public String getRdlib() {
		return rdlib;
	}

	public void setRdlib(String rdlib) {
		this.rdlib = rdlib;
	}

	public String getRdlibName() {
		return rdlibName;
	}

	public void setRdlibName(String rdlibName) {
		this.rdlibName = rdlibName;
	}

	public String getRdemail() {
		return rdemail;
	}

	public void setRdemail(String rdemail) {
		this.rdemail = rdemail;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	/**
	 * The fee is a double, so an amount such as 0.1 is held approximately; round it before
	 * display.
	 */
	public double getExpfee() {
		return expfee;
	}

	public void setExpfee(double expfee) {
		this.expfee = expfee;
	}

	/**
	 * Notification count with no bound check. The documented expflag codes 1 and 2 differ by
	 * whether this count has reached 2.
	 */
	public int getNotifynum() {
		return notifynum;
	}

	public void setNotifynum(int notifynum) {
		this.notifynum = notifynum;
	}

	public String getLinkMan() {
		return linkMan;
	}

	public void setLinkMan(String linkMan) {
		this.linkMan = linkMan;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	public void setPhoneCode(String phoneCode) {
		this.phoneCode = phoneCode;
	}

	public String getSendSite() {
		return sendSite;
	}

	public void setSendSite(String sendSite) {
		this.sendSite = sendSite;
	}

	public String getSendRemark() {
		return sendRemark;
	}

	public void setSendRemark(String sendRemark) {
		this.sendRemark = sendRemark;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getExpflag() {
		return expflag;
	}

	/**
	 * Accepts any int. An unset bean reports 0, which is none of the documented codes 1 to 3, so 0
	 * means the flag was never set or was given an undefined value.
	 */
	public void setExpflag(int expflag) {
		this.expflag = expflag;
	}

	/**
	 * 获取图书所在馆标志
	 */
	public int getLocationFlag() {
		return locationFlag;
	}

	/**
	 * 设置图书所在馆标志
	 */
	public void setLocationFlag(int locationFlag) {
		// Accepts any int. The default is 0, which is also a documented code, so an unset bean
		// looks like code 0.
		this.locationFlag = locationFlag;
	}

	/**
	 * 获取图书所在馆（预约过期）
	 */
	public String getLocationCode() {
		return locationCode;
	}

	/**
	 * 设置图书所在馆（预约过期）
	 */
	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	/**
	 * The fee code is stored beside expfee and isn't checked against it.
	 */
	public String getExpfeeCode() {
		return expfeeCode;
	}

	public void setExpfeeCode(String expfeeCode) {
		this.expfeeCode = expfeeCode;
	}
}
