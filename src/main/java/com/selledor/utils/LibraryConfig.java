/*
 * Holds the library-wide settings in static fields, so one copy serves every caller in the class
 * loader. loadConfig copies each value from the LibraryConfigBean returned by the DAO into these
 * fields. Until it succeeds, numeric settings read 0 and strings keep their initial null or empty
 * values. The getters only read the cached values and never trigger a load. setIsEncrypt and
 * setIsRdCertifyLoan change a value in memory only until the next load overwrites it.
 */
package com.selledor.utils;

import java.sql.Connection;

public class LibraryConfig{

	private static int id;
	private static String printFileName;//图书馆打印标签所用铭文名称
	private static int primeBookDate=0;//新书的时间（多少个月以内新书）
	private static String opacUrl;//OPAC访问地址,多个路径用逗号分开
	private static int isHnlibCardidChangeRdid=0;//是否启用将证号变为读者号(0否1是)
	private static int isOpenClusterLoan=0;//是否开启联合借阅 (0否1是)
	private static int isTjCigaretteFactory=0;//客户定制开关 (0否1是)
	private static int isGzlib=0;//客户定制开关(0否1是)
	private static String readerAllowLoginState;//允许读者登陆的状态
	private static int isYxlibPrint=0;//打印管理细节化(0否1是)
	private static String editMarcAddFields;//记录重复添加相应的字段
	private static int isSchool=0;//是否执行学校的相关操作
	private static int isZslib=0; //客户定制开关
	private static String zslibWebserviceUrl="";//定制webService地址
	private static int isEmailNotify=0;//是否邮件通知
	private static String emailNotifyTime="";//邮件通知时间
	private static int isEmailBookNotify=0;//是否通知还书
	private static int emailBookNotifyMatureDay=0;//还书提前几天通知
	private static int emailBookNotifyOverdueDay=0;//书超期几天通知
	private static int isEmailReserveNotify=0;//是否预约通知
	private static int emailResNotifyMatureDay=0;//预约通知提前天数
	private static int isEmailPrelendNotify=0;//通知预借
	private static int emailPlendNotifyMatureDay=0;//预借天数
	private static int emailDelaySecond=0;//发送邮件间隔时间
	private static int emailBookNotifyReserveNum=0;//预约新书N册以内通知
	private static int emailBookNotifyAheadDay=0;//预约新书提前N天通知
	private static int isBuildSolr=0;//是否建立全文索引
	private static String interlibWeb1800="";//1800网地址
	private static String web1800ID="";//网1800身份验证ID
	private static String libraryID="";//图书馆ID
	private static int isAllowLibResAllot=0;//是否允许图书馆资源调配
	private static int isZjlib=0;//主题确定是否继承主题标引
	private static int isRdidBf=0;//证码是否分配
	private static int isBarcodeBf=0;//条码是否分配
	private static String referenceURL;//参考咨询系统地址
	private static String opcsi_url;//自助图书馆的接口地址
	private static int isResTransport=0;//是否可以返回并转移图书
	private static int isRdCertifyLoan=0;//是否对读者证件加锁
	private static int isEncrypt=0;//是否开启密码加密操作
	private static String openPayUrl;//开放平台-支付地址
	private static String openPayAppid;//开放平台-支付APPID
	private static String openPaySecret;//开放平台-支付密钥
	
	/**
	 * Set true only at the end of a load that completed without an exception, and set back to
	 * false by setConfigUpdateFlag; no getter consults it.
	 */
	private static boolean isLoad=false;
	
	public static int getIsEncrypt() {
		return isEncrypt;
	}

	/**
	 * Writes only the static field; the next loadConfig replaces it with the loaded value.
	 */
	public static void setIsEncrypt(int isEncrypt) {
		LibraryConfig.isEncrypt = isEncrypt;
	}

	/**
	 * Private, so the class is used only through its static members.
	 */
	private LibraryConfig(){
	}
	
	/**
	 * Only clears isLoad; the cached values stay as they are until loadConfig is called again.
	 */
	public static void setConfigUpdateFlag(){
		isLoad=false;
	}
	
	/**
	 * Needs an open Connection, which is passed to the DAO and not closed here. An exception ends
	 * the copy silently: fields assigned before the failure keep their new values, later ones keep
	 * their old values, and isLoad keeps its previous state.
	 */
	public static void loadConfig(Connection con){
		try{
			// A null bean would make the next line throw, so nothing would be copied.
			LibraryConfigBean libraryConfigBean=DAOFactory.getBookCategoryDAO().getLibraryConfigBean(con);
			id=libraryConfigBean.getId();
			printFileName=libraryConfigBean.getPrintFileName();
			primeBookDate=libraryConfigBean.getPrimeBookDate();
			opacUrl=libraryConfigBean.getOpacUrl();
			isHnlibCardidChangeRdid=libraryConfigBean.getIsHnlibCardidChangeRdid();
			isOpenClusterLoan=libraryConfigBean.getIsOpenClusterLoan();
			isTjCigaretteFactory=libraryConfigBean.getIsTjCigaretteFactory();
			isGzlib=libraryConfigBean.getIsGzlib();
			readerAllowLoginState=libraryConfigBean.getReaderAllowLoginState();
			isYxlibPrint=libraryConfigBean.getIsYxlibPrint();
			editMarcAddFields=libraryConfigBean.getEditMarcAddFields();
			isSchool=libraryConfigBean.getIsSchool();
			isZslib=libraryConfigBean.getIsZslib();
			zslibWebserviceUrl=libraryConfigBean.getZslibWebserviceUrl();
			isEmailNotify=libraryConfigBean.getIsEmailNotify();
			emailNotifyTime=libraryConfigBean.getEmailNotifyTime();
			isEmailBookNotify=libraryConfigBean.getIsEmailBookNotify();
			emailBookNotifyMatureDay=libraryConfigBean.getEmailBookNotifyMatureDay();
			emailBookNotifyOverdueDay=libraryConfigBean.getEmailBookNotifyOverdueDay();
			isEmailReserveNotify=libraryConfigBean.getIsEmailReserveNotify();
			emailResNotifyMatureDay=libraryConfigBean.getEmailResNotifyMatureDay();
			isEmailPrelendNotify=libraryConfigBean.getIsEmailPrelendNotify();
			emailPlendNotifyMatureDay=libraryConfigBean.getEmailPlendNotifyMatureDay();
			emailDelaySecond=libraryConfigBean.getEmailDelaySecond();
			emailBookNotifyReserveNum=libraryConfigBean.getEmailBookNotifyReserveNum();
			emailBookNotifyAheadDay=libraryConfigBean.getEmailBookNotifyAheadDay();
			isBuildSolr=libraryConfigBean.getIsBuildSolr();
			interlibWeb1800=libraryConfigBean.getInterlibWeb1800();
			web1800ID=libraryConfigBean.getWeb1800ID();
			libraryID=libraryConfigBean.getLibraryID();
			isAllowLibResAllot=libraryConfigBean.getIsAllowLibResAllot();
			isZjlib=libraryConfigBean.getIsZjlib();
			isRdidBf=libraryConfigBean.getIsRdidBf();
			isBarcodeBf=libraryConfigBean.getIsBarcodeBf();
			referenceURL=libraryConfigBean.getReferenceURL();
			opcsi_url=libraryConfigBean.getOpcsi_url();
			isResTransport=libraryConfigBean.getIsResTransport();
			isRdCertifyLoan=libraryConfigBean.getIsRdCertifyLoan();
			isEncrypt=libraryConfigBean.getIsEncrypt();
			openPayUrl=libraryConfigBean.getOpenPayUrl();
			openPayAppid=libraryConfigBean.getOpenPayAppid();
			openPaySecret=libraryConfigBean.getOpenPaySecret();
			// Reached only after every field above has been copied.
			isLoad=true;
		}catch(Exception e){}
	}

	public static int getIsResTransport() {
		return isResTransport;
	}

	/**
	 * Returned as loaded and may be null, since this getter does not substitute an empty string.
	 */
	public static String getOpcsi_url() {
		return opcsi_url;
	}

	public static String getReferenceURL() {
		return referenceURL;
	}

	public static int getIsRdCertifyLoan() {
		return isRdCertifyLoan;
	}

	/**
	 * Like setIsEncrypt, this overrides the loaded value only until the next loadConfig.
	 */
	public static void setIsRdCertifyLoan(int isRdCertifyLoan) {
		LibraryConfig.isRdCertifyLoan = isRdCertifyLoan;
	}

	public static int getIsRdidBf() {
		return isRdidBf;
	}

	public static int getIsBarcodeBf() {
		return isBarcodeBf;
	}

	public static int getIsZjlib() {
		return isZjlib;
	}

	public static int getIsAllowLibResAllot() {
		return isAllowLibResAllot;
	}

	/**
	 * A null value is replaced with "" and stored back, so later calls and the field itself see
	 * the empty string; the other text getters that test for null do the same.
	 */
	public static String getPrintFileName() {
		if(printFileName==null)printFileName="";
		return printFileName;
	}

	public static int getPrimeBookDate() {
		return primeBookDate;
	}

	public static String getOpacUrl() {
		if(opacUrl==null)opacUrl="";
		return opacUrl;
	}

	public static int getIsHnlibCardidChangeRdid() {
		return isHnlibCardidChangeRdid;
	}

	public static int getIsOpenClusterLoan() {
		return isOpenClusterLoan;
	}

	public static int getIsTjCigaretteFactory() {
		return isTjCigaretteFactory;
	}

	public static int getIsGzlib() {
		return isGzlib;
	}

	/**
	 * Because loadConfig can set the field back to null, the substitution runs on every call, not
	 * just the first.
	 */
	public static String getReaderAllowLoginState() {
		if(readerAllowLoginState==null)readerAllowLoginState="";
		return readerAllowLoginState;
	}

	public static int getIsYxlibPrint() {
		return isYxlibPrint;
	}

	public static String getEditMarcAddFields() {
		if(editMarcAddFields==null)editMarcAddFields="";
		return editMarcAddFields;
	}

	public static int getIsSchool() {
		return isSchool;
	}

	public static int getIsZslib() {
		return isZslib;
	}

	public static String getZslibWebserviceUrl() {
		if(zslibWebserviceUrl==null)zslibWebserviceUrl="";
		return zslibWebserviceUrl;
	}

	public static int getEmailBookNotifyAheadDay() {
		return emailBookNotifyAheadDay;
	}

	public static int getEmailBookNotifyReserveNum() {
		return emailBookNotifyReserveNum;
	}

	public static int getIsEmailNotify() {
		return isEmailNotify;
	}

	/**
	 * The time text is returned exactly as loaded; no format is checked here.
	 */
	public static String getEmailNotifyTime() {
		if(emailNotifyTime==null)emailNotifyTime="";
		return emailNotifyTime;
	}

	public static int getIsEmailBookNotify() {
		return isEmailBookNotify;
	}

	public static int getEmailBookNotifyMatureDay() {
		return emailBookNotifyMatureDay;
	}

	public static int getEmailBookNotifyOverdueDay() {
		return emailBookNotifyOverdueDay;
	}

	public static int getIsEmailReserveNotify() {
		return isEmailReserveNotify;
	}

	public static int getEmailResNotifyMatureDay() {
		return emailResNotifyMatureDay;
	}

	public static int getIsEmailPrelendNotify() {
		return isEmailPrelendNotify;
	}

	public static int getEmailPlendNotifyMatureDay() {
		return emailPlendNotifyMatureDay;
	}

	public static int getEmailDelaySecond() {
		return emailDelaySecond;
	}

	public static int getIsBuildSolr() {
		return isBuildSolr;
	}

	public static String getInterlibWeb1800() {
		if(interlibWeb1800==null)interlibWeb1800="";
		return interlibWeb1800;
	}

	public static String getWeb1800ID() {
		if(web1800ID==null)web1800ID="";
		return web1800ID;
	}

	public static String getLibraryID() {
		if(libraryID==null)libraryID="";
		return libraryID;
	}

	/**
	 * Unlike the getters that turn null into "", this one and the other open-pay getters return
	 * the loaded value unchanged, so callers must allow for null before a load or when the bean
	 * holds none.
	 */
	public static String getOpenPayUrl() {
		return openPayUrl;
	}

	public static String getOpenPayAppid() {
		return openPayAppid;
	}

	/**
	 * May return null, with the same rule as getOpenPayUrl.
	 */
	public static String getOpenPaySecret() {
		return openPaySecret;
	}
}
