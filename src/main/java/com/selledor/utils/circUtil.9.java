package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.Vector;

public final class circUtil {
	circRule cRule;
	int m_loantype;

	/**
	 * 得到限制流通类型的馆藏数的限制字符串
	 */
	public String getCirTypeNumStr(Connection con,String temp_rdtype){
		// Only rules with limit_cirtype_number=3 count. MAX keeps the largest loannum per cirtype
		// when several rules match the reader type.
		String sql = "select c.cirtype,max(l.loannum) loannum from p_cirrule c,p_loanrule l where " +
				"c.readertype=? and c.ruleno=l.ruleno and l.limit_cirtype_number=3 " +
				"group by c.cirtype";
		// Result looks like "A:5;B:3", entries joined by ';'. It stays "" when no rule matches or
		// the query throws.
		String cirTypeNumStr = "";
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			s = con.prepareStatement(sql);
			s.setString(1, temp_rdtype);
			res = s.executeQuery();
			String cirtype = "";int num = 0;
			while(res.next()){
				cirtype = getUtil.getString(res, "cirtype");
				num = getUtil.getInt(res, "loannum");
				if(cirTypeNumStr.equals("")){
					cirTypeNumStr = cirtype+":"+num;
				}else{
					cirTypeNumStr = cirTypeNumStr+";"+cirtype+":"+num;
				}
			}
		} catch (Exception e) {
			System.out.println("cirUtil.getCirTypeNumStr() 发生异常！" + e.getMessage());
		} finally {
			try {
				if (res != null) {
					res.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
			}
		}
		return cirTypeNumStr;
	}

	/**
	 * 按给定的借出时间计算读者借该册图书的应还日期
	 */
	public Timestamp getReturnDate_offLine(Connection con, String rdid, String barcode,String dateStr) {
		Timestamp time = null;
		String rdtype = "";
		String rdlib = "";
		String rdlibtype = "";
		String cirtype = "";
		String orglib = "";
		String orglocal = "";
		int rdglobal = 0;
		boolean ret = true;
		PreparedStatement s = null;
		ResultSet res = null;
		try {
			String sql = "SELECT rdtype,rdlib,rdlibtype,rdglobal FROM reader WHERE rdid = ?";
			s = con.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next()) {
				rdtype = getUtil.getString(res, "rdtype");
				rdlib = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
				rdglobal = getUtil.getInt(res, "rdglobal");
			} else {
				this.addMsg("201", "读者证号[" + rdid + "]没有找到!");
				ret = false;
			}
			// The first statement must be closed here because s and res are reused below, and
			// finally only closes the last pair.
			res.close();
			s.close();

			sql = "SELECT cirtype,orglib,orglocal FROM holding WHERE barcode = ?";
			s = con.prepareStatement(sql);
			s.setString(1, barcode);
			res = s.executeQuery();
			if (res.next()) {
				cirtype = getUtil.getString(res, "cirtype");
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
			} else {
				this.addMsg("201", "图书条码号[" + barcode + "]没有找到!");
				ret = false;
			}
			String temp_rdtype = rdtype;
			// A reader borrowing from another library's holdings is matched by rdlibtype instead
			// of rdtype.
			if (!orglib.equals(rdlib)) {
				temp_rdtype = rdlibtype;
			}
			// This runs even when a lookup failed, with "" in the missing fields. The result is
			// used only if ret is still true.
			circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);

			// time stays null whenever the reader, the item or the rule is not found. The reasons
			// are left through addMsg.
			if (ret == true) {
				if (tempItem != null) {
					time = offLineReturnDate(tempItem,dateStr);
					// m_loantype is updated only when a rule was found.
					m_loantype = tempItem.lrItem.rulestate;
				} else {
					this.addMsg("203", "类型为[" + temp_rdtype + "]的读者不能借分馆[" + orglib + "] 馆藏地点["+getLocalName(con, orglocal)+"] 流通类型[" + cirtype
							+ "]的图书.");
					ret = false;
				}

			}
		} catch (SQLException sqe) {
			this.addMsg("109", "查询失败,因为 : " + sqe.toString());
			ret = false;
		} finally {
			try {
				if (res != null) {
					res.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
			}
		}
		return time;
	}

	/**
	 * Same as getReturnDate, but counts from the given loan time instead of now. Returns null for
	 * input shorter than 10 characters or with a year under 3 digits.
	 */
	Timestamp offLineReturnDate(circRuleItem cRI,String dateStr){
		Timestamp time = null;
		GregorianCalendar gc = new GregorianCalendar();
		if(dateStr==null || dateStr.length()<10)
			return null;
		if(dateStr.indexOf("-")<3)
			return null;
		// dateStr 形如 yyyy-MM-dd HH:mm:ss
		String sy = dateStr.substring(0, dateStr.indexOf("-"));
		dateStr = dateStr.substring(dateStr.indexOf("-")+1);
		String sm = dateStr.substring(0, dateStr.indexOf("-"));
		dateStr = dateStr.substring(dateStr.indexOf("-")+1);
		String sd = dateStr.substring(0, dateStr.indexOf(" "));
		dateStr = dateStr.substring(dateStr.indexOf(" ")+1);
		String sh = dateStr.substring(0, dateStr.indexOf(":"));
		dateStr = dateStr.substring(dateStr.indexOf(":")+1);
		String smi = dateStr.substring(0, dateStr.indexOf(":"));
		dateStr = dateStr.substring(dateStr.indexOf(":")+1);
		// Here dateStr holds just the seconds, so indexOf(":") is -1 and substring(0) keeps all of
		// it.
		String sSec = dateStr.substring(dateStr.indexOf(":")+1);
		int year = Integer.valueOf(sy);
		int month = Integer.valueOf(sm);
		int day = Integer.valueOf(sd);
		int hour = Integer.valueOf(sh);
		int min = Integer.valueOf(smi);
		int sec = Integer.valueOf(sSec);
		// GregorianCalendar months start at 0, so "03" becomes 2.
		gc = new GregorianCalendar(year, month-1, day, hour, min, sec);

		// rulestate 1 gives maxdate days, 2 gives 20 years, 3 gives a daily time window. Any other
		// value returns null.
		if (cRI.lrItem.rulestate == 1) {
			gc.add(GregorianCalendar.DATE, cRI.lrItem.maxdate);
			time = new Timestamp(gc.getTimeInMillis());
		}
		else if (cRI.lrItem.rulestate == 2)
		{
			gc.add(GregorianCalendar.YEAR, 20);
			time = new Timestamp(gc.getTimeInMillis());
		}
		else if (cRI.lrItem.rulestate == 3)
		{
			if(cRI.lrItem.endtime==null || cRI.lrItem.starttime==null){
				if(cRI.lrItem.enddate==null||cRI.lrItem.startdate==null){
					this.addMsg("R01", "参数设置不当，请系统管理人员检查流通规则!");
					return time;
				}else{
					GregorianCalendar g1 = new GregorianCalendar();
					g1.setTime(cRI.lrItem.starttime);
					GregorianCalendar g2 = new GregorianCalendar();
					g2.setTime(cRI.lrItem.endtime);
					if(gc.after(g2)){
						this.addMsg("R01", "当前已经过了当日借该类书的截止日期!");
					}else{
						if(gc.before(g1)){
							this.addMsg("R01", "该类图书每日外借日期为: "+g1.get(GregorianCalendar.YEAR)+"-"+g1.get(GregorianCalendar.MONTH)+g1.get(GregorianCalendar.DATE)+" 到 "+g2.get(GregorianCalendar.YEAR)+"-"+g2.get(GregorianCalendar.MONTH)+g2.get(GregorianCalendar.DATE));
						}else{
							time = new Timestamp(g2.getTimeInMillis());
						}
					}
				}
			}else{
				GregorianCalendar g1 = new GregorianCalendar();
				g1.setTime(cRI.lrItem.starttime);
				// Only the clock time of starttime/endtime is kept; the date is moved to the loan
				// day so that the comparison is by time of day.
				g1.set(GregorianCalendar.YEAR,gc.get(GregorianCalendar.YEAR));
				g1.set(GregorianCalendar.MONTH,gc.get(GregorianCalendar.MONTH));
				g1.set(GregorianCalendar.DATE,gc.get(GregorianCalendar.DATE));
				GregorianCalendar g2 = new GregorianCalendar();
				g2.setTime(cRI.lrItem.endtime);
				g2.set(GregorianCalendar.YEAR,gc.get(GregorianCalendar.YEAR));
				g2.set(GregorianCalendar.MONTH,gc.get(GregorianCalendar.MONTH));
				g2.set(GregorianCalendar.DATE,gc.get(GregorianCalendar.DATE));
				if(gc.after(g2)){
					this.addMsg("R01", "当前已经过了当日借该类书的截止时间!");
				}else{
					if(gc.before(g1)){
						this.addMsg("R01", "该类图书每日外借时间为: "+g1.get(GregorianCalendar.HOUR)+":"+g1.get(GregorianCalendar.MINUTE)+" - "+g2.get(GregorianCalendar.HOUR)+":"+g2.get(GregorianCalendar.MINUTE));
					}else{
						// Within the window the item is due at the window's end on the same day.
						time = new Timestamp(g2.getTimeInMillis());
					}
				}
			}
		}
		return time;
	}

	/**
	 * Due date counted from the current time. Returns null when the window is missed or
	 * misconfigured.
	 */
	Timestamp getReturnDate(circRuleItem cRI) {
		Timestamp time = null;
		GregorianCalendar gc = new GregorianCalendar();

		if (cRI.lrItem.rulestate == 1) {
			gc.add(GregorianCalendar.DATE, cRI.lrItem.maxdate);
			time = new Timestamp(gc.getTimeInMillis());
		}
		else if (cRI.lrItem.rulestate == 2)
		{
			gc.add(GregorianCalendar.YEAR, 20);
			time = new Timestamp(gc.getTimeInMillis());
		}
		else if (cRI.lrItem.rulestate == 3)
		{
			if(cRI.lrItem.endtime==null || cRI.lrItem.starttime==null){
				if(cRI.lrItem.enddate==null||cRI.lrItem.startdate==null){
					this.addMsg("R01", "参数设置不当，请系统管理人员检查流通规则!");
					return time;
				}else{
					GregorianCalendar g1 = new GregorianCalendar();
					g1.setTime(cRI.lrItem.starttime);
					GregorianCalendar g2 = new GregorianCalendar();
					g2.setTime(cRI.lrItem.endtime);
					if(gc.after(g2)){
						this.addMsg("R01", "当前已经过了当日借该类书的截止日期!");
					}else{
						if(gc.before(g1)){
							this.addMsg("R01", "该类图书每日外借日期为: "+g1.get(GregorianCalendar.YEAR)+"-"+g1.get(GregorianCalendar.MONTH)+g1.get(GregorianCalendar.DATE)+" 到 "+g2.get(GregorianCalendar.YEAR)+"-"+g2.get(GregorianCalendar.MONTH)+g2.get(GregorianCalendar.DATE));
						}else{
							time = new Timestamp(g2.getTimeInMillis());
						}
					}
				}
			}else{
				GregorianCalendar g1 = new GregorianCalendar();
				g1.setTime(cRI.lrItem.starttime);
				g1.set(GregorianCalendar.YEAR,gc.get(GregorianCalendar.YEAR));
				g1.set(GregorianCalendar.MONTH,gc.get(GregorianCalendar.MONTH));
				g1.set(GregorianCalendar.DATE,gc.get(GregorianCalendar.DATE));
				GregorianCalendar g2 = new GregorianCalendar();
				g2.setTime(cRI.lrItem.endtime);
				g2.set(GregorianCalendar.YEAR,gc.get(GregorianCalendar.YEAR));
				g2.set(GregorianCalendar.MONTH,gc.get(GregorianCalendar.MONTH));
				g2.set(GregorianCalendar.DATE,gc.get(GregorianCalendar.DATE));
				if(gc.after(g2)){
					this.addMsg("R01", "当前已经过了当日借该类书的截止时间!");
				}else{
					if(gc.before(g1)){
						this.addMsg("R01", "该类图书每日外借时间为: "+g1.get(GregorianCalendar.HOUR)+":"+g1.get(GregorianCalendar.MINUTE)+" - "+g2.get(GregorianCalendar.HOUR)+":"+g2.get(GregorianCalendar.MINUTE));
					}else{
						time = new Timestamp(g2.getTimeInMillis());
					}
				}
			}
		}
		return time;
	}

	/**
	 * Returns the first rule in _vlocalRules that matches all four keys, so list order decides
	 * between duplicates. Returns null if none matches.
	 */
	circRuleItem getCircRuleItem(String rdtype, String cirtype, String orglib,String orglocal) {
		circRuleItem ret = null;
		Vector tempV = cRule._vlocalRules;
		for (int i = 0; i < tempV.size(); i++) {
			circRuleItem cri = (circRuleItem) tempV.get(i);
			if (rdtype.equals(cri.readertype) && cirtype.equals(cri.cirtype) && orglib.equals(cri.libcode) && orglocal.equals(cri.localcode)) {
				ret = cri;
				break;
			}
		}
		return ret;
	}
}
