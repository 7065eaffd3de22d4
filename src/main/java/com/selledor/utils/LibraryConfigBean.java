/*
 * Holds one set of library-wide settings as plain mutable properties that callers fill through the
 * setters and read back through the getters. No method validates, converts or cross-checks
 * anything, so each field keeps whatever value was last set. Most switches are int flags where, as
 * the field notes say, 0 means off and 1 means on. A few settings, such as the 1800 flag, the
 * URLs, the notification time window and the login commands, are raw strings that callers must
 * parse themselves.
 */
package com.selledor.utils;

public class LibraryConfigBean
{
	/**
	 * Plain int identifier with no key logic here; an unset bean reports 0.
	 */
	private int id;
	/**
	 * Only the name is kept; nothing here resolves a path or checks that the file exists.
	 */
	private String printFileName;//打印配置文件名称
	/**
	 * An unset bean reads 0 here, which under the note means the date-split display.
	 */
	private int primeBookDate;//书目显示是否分日期(0-分日期,1-不分日期)
	/**
	 * This and the other URL fields (zslibWebserviceUrl, referenceURL, opcsi_url, openPayUrl) are
	 * stored exactly as given, with no format check, and are null until set.
	 */
	private String opacUrl;//opac网址
	private int isHnlibCardidChangeRdid;//是否读者枝桠转化子系统(0-否,1-是)
	private int isOpenClusterLoan;//是否开通集群借阅(0-否,1-是)
	private int isTjCigaretteFactory;//是否开通TJ-SYS与JZY系统间的读者卡交互(0-否,1-是)
	private int isGzlib;//是否编辑MARC特殊类型(0-否,1-是)
	/**
	 * Held as the raw comma-joined text; nothing here splits or trims it, so "a, p" keeps the
	 * leading space on its second command.
	 */
	private String readerAllowLoginState;//读者允许登陆(借阅机等)的指令,多个指令以豆号","隔开,如:a,p
	private int isYxlibPrint;//特殊打印系统(0-否,1-是)
	private String editMarcAddFields;//编辑marc时添加的特殊字段
	/**
	 * The bean only stores this flag; switching the displayed labels is left to code that reads
	 * getIsSchool.
	 */
	private int isSchool;//是否用于校园,如是,则收款处及读者的所在单位将显示为'学院/系'
	private String zslibWebserviceUrl;//获取书目webservice的地址
	private int isZslib;//特殊馆藏地(0-否,1-是)
	private int isEmailNotify;//是否开启自动邮件通知服务(0-否,1-是)
	/**
	 * Kept as text and never parsed here, so setEmailNotifyTime accepts any string, well-formed or
	 * not.
	 */
	private String emailNotifyTime;//开启邮件通知服务的时间段,格式为'08:00-23:59'
	private int isEmailBookNotify;//是否开启借阅通知邮件(0-否,1-是)
	private int emailBookNotifyMatureDay;//借阅邮件临时统计到期时间天数(0-6永远到期)
	/**
	 * As an int this can never be null; an unset bean holds 0, which by the note means only
	 * currently overdue loans are counted.
	 */
	private int emailBookNotifyOverdueDay;//借阅邮件统计已逾期天数(为0时表示统计当前逾期的，为空或不为0时统计之前30天逾期的)
	private int isEmailReserveNotify;//是否开启预约通知邮件(0-否,1-是)
	/**
	 * An unset bean holds 0, which falls under the note's "less than 1" case.
	 */
	private int emailResNotifyMatureDay;//预借预约邮件到期天数(null或少于1时到期时间是 '系统时间的前一天' 到 '系统时间+emailResNotifyMatureDay的后一天')
	private int isEmailPrelendNotify;//是否开启预借通知邮件(0-否,1-是)
	/**
	 * Same as emailResNotifyMatureDay: the unset value 0 lands in the "less than 1" case.
	 */
	private int emailPlendNotifyMatureDay;//预借邮件到期天数(null或少于1时到期时间是 '系统时间的前一天' 到 '系统时间+emailPlendNotifyMatureDay的后一天')
	/**
	 * The setter accepts any int, including 0 (the unset value) and negatives.
	 */
	private int emailDelaySecond;//邮件发送间隔的延时时间
	private int emailBookNotifyAheadDay;//单从couser表中查询读者借阅信息后，在其database查询读者信息时最早的借阅时间提前天数
	/**
	 * Held as an int limit; 0 is what an unset bean reports, and the setter does not reject
	 * negatives.
	 */
	private int emailBookNotifyReserveNum;//读者最多有多少条预约通知
	private int isBuildSolr;//是否创建索引
	/**
	 * Unlike the other yes/no switches this is a String, so readers compare text such as "1"
	 * rather than an int, and an unset bean returns null instead of "0".
	 */
	private String interlibWeb1800;//是否是1800网点(1:是，0:不是) 
	private String web1800ID;//馆ID
	private String libraryID;//图书馆标识
	private int isAllowLibResAllot;//是否允许在图书馆内通过'找书的方式'分配预约(0-否,1-是)
	private int isZjlib;//是否使用自定义
	private int isRdidBf;
	private int	isBarcodeBf;//过滤条形码
	private String referenceURL;//参考咨询地址
	private String opcsi_url;//SI地址
	private int isResTransport;
	private int isRdCertifyLoan;//用于判断是否开启“有效期内检测借阅证是否到有效借阅时间”
	/**
	 * A three-way setting rather than a 0/1 flag; setLoginCaptcha accepts any int, so values
	 * outside 0 to 2 pass through unchecked.
	 */
	private int loginCaptcha;//0不验证，1验证密码，2验证证件号
	private int isEncrypt;//0不加密，1加密
	/**
	 * The three open-pay strings are set independently, and each is null until its own setter
	 * runs, so a reader can see a partly filled set.
	 */
	private String openPayUrl;
	private String openPayAppid;
	private String openPaySecret;
	
	public String getOpenPayUrl() {
		return openPayUrl;
	}
	public void setOpenPayUrl(String openPayUrl) {
		this.openPayUrl = openPayUrl;
	}
	public String getOpenPayAppid() {
		return openPayAppid;
	}
	public void setOpenPayAppid(String openPayAppid) {
		this.openPayAppid = openPayAppid;
	}
	public String getOpenPaySecret() {
		return openPaySecret;
	}
	public void setOpenPaySecret(String openPaySecret) {
		this.openPaySecret = openPaySecret;
	}
	/**
	 * Returns the raw int, so callers test it against 1 rather than reading it as a boolean.
	 */
	public int getIsEncrypt() {
		return isEncrypt;
	}
	public void setIsEncrypt(int isEncrypt) {
		this.isEncrypt = isEncrypt;
	}
	public int getLoginCaptcha() {
		return loginCaptcha;
	}
	public void setLoginCaptcha(int loginCaptcha) {
		this.loginCaptcha = loginCaptcha;
	}
	public int getIsRdCertifyLoan() {
		return isRdCertifyLoan;
	}
	public void setIsRdCertifyLoan(int isRdCertifyLoan) {
		this.isRdCertifyLoan = isRdCertifyLoan;
	}
	public int getIsResTransport() {
		return isResTransport;
	}
	public void setIsResTransport(int isResTransport) {
		this.isResTransport = isResTransport;
	}
	public String getOpcsi_url() {
		return opcsi_url;
	}
	public void setOpcsi_url(String opcsi_url) {
		this.opcsi_url = opcsi_url;
	}
	public String getReferenceURL() {
		return referenceURL;
	}
	public void setReferenceURL(String referenceURL) {
		this.referenceURL = referenceURL;
	}
	public int getIsRdidBf() {
		return isRdidBf;
	}
	public void setIsRdidBf(int isRdidBf) {
		this.isRdidBf = isRdidBf;
	}
	public int getIsBarcodeBf() {
		return isBarcodeBf;
	}
	public void setIsBarcodeBf(int isBarcodeBf) {
		this.isBarcodeBf = isBarcodeBf;
	}
	public int getIsZjlib() {
		return isZjlib;
	}
	public void setIsZjlib(int isZjlib) {
		this.isZjlib = isZjlib;
	}
	public int getIsAllowLibResAllot() {
		return isAllowLibResAllot;
	}
	public void setIsAllowLibResAllot(int isAllowLibResAllot) {
		this.isAllowLibResAllot = isAllowLibResAllot;
	}
	public int getEmailBookNotifyAheadDay() {
		return emailBookNotifyAheadDay;
	}
	public void setEmailBookNotifyAheadDay(int emailBookNotifyAheadDay) {
		this.emailBookNotifyAheadDay = emailBookNotifyAheadDay;
	}
	public int getEmailBookNotifyReserveNum() {
		return emailBookNotifyReserveNum;
	}
	public void setEmailBookNotifyReserveNum(int emailBookNotifyReserveNum) {
		this.emailBookNotifyReserveNum = emailBookNotifyReserveNum;
	}
	public int getIsEmailNotify() {
		return isEmailNotify;
	}
	public void setIsEmailNotify(int isEmailNotify) {
		this.isEmailNotify = isEmailNotify;
	}
	public String getEmailNotifyTime() {
		return emailNotifyTime;
	}
	public void setEmailNotifyTime(String emailNotifyTime) {
		this.emailNotifyTime = emailNotifyTime;
	}
	public int getIsEmailBookNotify() {
		return isEmailBookNotify;
	}
	public void setIsEmailBookNotify(int isEmailBookNotify) {
		this.isEmailBookNotify = isEmailBookNotify;
	}
	public int getEmailBookNotifyMatureDay() {
		return emailBookNotifyMatureDay;
	}
	public void setEmailBookNotifyMatureDay(int emailBookNotifyMatureDay) {
		this.emailBookNotifyMatureDay = emailBookNotifyMatureDay;
	}
	public int getEmailBookNotifyOverdueDay() {
		return emailBookNotifyOverdueDay;
	}
	public void setEmailBookNotifyOverdueDay(int emailBookNotifyOverdueDay) {
		this.emailBookNotifyOverdueDay = emailBookNotifyOverdueDay;
	}
	public int getIsEmailReserveNotify() {
		return isEmailReserveNotify;
	}
	public void setIsEmailReserveNotify(int isEmailReserveNotify) {
		this.isEmailReserveNotify = isEmailReserveNotify;
	}
	public int getEmailResNotifyMatureDay() {
		return emailResNotifyMatureDay;
	}
	public void setEmailResNotifyMatureDay(int emailResNotifyMatureDay) {
		this.emailResNotifyMatureDay = emailResNotifyMatureDay;
	}
	public int getIsEmailPrelendNotify() {
		return isEmailPrelendNotify;
	}
	public void setIsEmailPrelendNotify(int isEmailPrelendNotify) {
		this.isEmailPrelendNotify = isEmailPrelendNotify;
	}
	public int getEmailPlendNotifyMatureDay() {
		return emailPlendNotifyMatureDay;
	}
	public void setEmailPlendNotifyMatureDay(int emailPlendNotifyMatureDay) {
		this.emailPlendNotifyMatureDay = emailPlendNotifyMatureDay;
	}
	public int getEmailDelaySecond() {
		return emailDelaySecond;
	}
	public void setEmailDelaySecond(int emailDelaySecond) {
		this.emailDelaySecond = emailDelaySecond;
	}
	public String getZslibWebserviceUrl() {
		return zslibWebserviceUrl;
	}
	public void setZslibWebserviceUrl(String zslibWebserviceUrl) {
		this.zslibWebserviceUrl = zslibWebserviceUrl;
	}
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public int getIsZslib()
	{
		return isZslib;
	}
	public void setIsZslib(int isZslib)
	{
		this.isZslib = isZslib;
	}
	public String getPrintFileName()
	{
		return printFileName;
	}
	public void setPrintFileName(String printFileName)
	{
		this.printFileName = printFileName;
	}
	public int getPrimeBookDate()
	{
		return primeBookDate;
	}
	public void setPrimeBookDate(int primeBookDate)
	{
		this.primeBookDate = primeBookDate;
	}
	public String getOpacUrl()
	{
		return opacUrl;
	}
	public void setOpacUrl(String opacUrl)
	{
		this.opacUrl = opacUrl;
	}
	public int getIsHnlibCardidChangeRdid()
	{
		return isHnlibCardidChangeRdid;
	}
	public void setIsHnlibCardidChangeRdid(int isHnlibCardidChangeRdid)
	{
		this.isHnlibCardidChangeRdid = isHnlibCardidChangeRdid;
	}
	public int getIsOpenClusterLoan()
	{
		return isOpenClusterLoan;
	}
	public void setIsOpenClusterLoan(int isOpenClusterLoan)
	{
		this.isOpenClusterLoan = isOpenClusterLoan;
	}
	public int getIsTjCigaretteFactory()
	{
		return isTjCigaretteFactory;
	}
	public void setIsTjCigaretteFactory(int isTjCigaretteFactory)
	{
		this.isTjCigaretteFactory = isTjCigaretteFactory;
	}

	public int getIsGzlib()
	{
		return isGzlib;
	}

	public void setIsGzlib(int isGzlib)
	{
		this.isGzlib = isGzlib;
	}
	public String getReaderAllowLoginState()
	{
		return readerAllowLoginState;
	}
	public void setReaderAllowLoginState(String readerAllowLoginState)
	{
		this.readerAllowLoginState = readerAllowLoginState;
	}
	public int getIsYxlibPrint()
	{
		return isYxlibPrint;
	}
	public void setIsYxlibPrint(int isYxlibPrint)
	{
		this.isYxlibPrint = isYxlibPrint;
	}
	public String getEditMarcAddFields()
	{
		return editMarcAddFields;
	}
	public void setEditMarcAddFields(String editMarcAddFields)
	{
		this.editMarcAddFields = editMarcAddFields;
	}
	public int getIsSchool()
	{
		return isSchool;
	}
	public void setIsSchool(int isSchool)
	{
		this.isSchool = isSchool;
	}
	public void setIsBuildSolr(int isBuildSolr)
	{
		this.isBuildSolr = isBuildSolr;
	}
	public int getIsBuildSolr()
	{
	
		return isBuildSolr;
	}
	public String getInterlibWeb1800()
	{
		return interlibWeb1800;
	}
	public void setInterlibWeb1800(String interlibWeb1800)
	{
		this.interlibWeb1800 = interlibWeb1800;
	}
	public String getWeb1800ID()
	{
		return web1800ID;
	}
	/**
	 * The parameter differs from the field only in the case of "id", so the bare assignment still
	 * targets the field without this.
	 */
	public void setWeb1800ID(String web1800id)
	{
		web1800ID = web1800id;
	}
	public String getLibraryID()
	{
		return libraryID;
	}
	public void setLibraryID(String libraryID)
	{
		this.libraryID = libraryID;
	}
}
