package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <pr> Purpose: circulation business utils </pr>
 * 
 * <pr> Description: circulation business utils</pr>
 * 
 * 
 */

public final class circUtil {
	public UserSession us;
	int m_iOther;//0-本馆图书 1-外馆图书 2-本馆图书由其他分馆借出
	
	private String loan_time;
	private String return_time;

	String sLibCode = "";
	String sWorkSite = "";
	
	/**
	 * 判断本馆是否已设为暂不交费
	 * @param con
	 * @param userLibcode
	 * @return
	 */
	boolean isNotReturnPay(Connection con, String userLibcode)
	{
		String result = "";
		// Single quotes are doubled so the code fits inside the SQL literal. A null code becomes
		// the text "null" and matches no row.
		String sql = "select nvl(NOTRETURNPAY,0) as NOTRETURNPAY from p_libpara where LIBCODE='" + String.valueOf(userLibcode).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			// Only the value "1" counts as set. A null result, any other value or an SQLException
			// all give false.
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isNotReturnPay for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}

	private void disResLocal(Connection con, String bookbarno, String libcode) throws SQLException
	{
		String bookCurLocal = getCurLocal(con, bookbarno);
		String disResLocal = DbUtil.sqlSELECT(con, "select dis_reslocal from P_LIBPARA where libcode = '" + String.valueOf(libcode).replace("'", "''") + "'");
		// An empty dis_reslocal means every location of the library takes part in distribution.
		if(disResLocal == null || "".equals(disResLocal.trim()))
		{
			//对整个馆的地点都开放
			disRes(con, bookbarno, libcode);
		}
		else
		{
			// dis_reslocal holds a ';'-separated list of locations. Wrapping both the column and
			// the location in ';' matches whole entries only. For example, ';A1;B2;' matches
			// '%;B2;%' but not '%;B;%'.
			disResLocal = DbUtil.sqlSELECT(con, "select dis_reslocal from P_LIBPARA where libcode = '" + String.valueOf(libcode).replace("'", "''") + "' and (';'||dis_reslocal||';') like '%;" + String.valueOf(bookCurLocal).replace("'", "''") + ";%'");
			if(disResLocal != null && !"".equals(disResLocal.trim()))
			{
				//对指定地点开放
				disRes(con, bookbarno, libcode);
			}
		}
	}	
	
	
	private void disRes(Connection con, String bookbarno, String libcode) throws SQLException
	{
		resUtil resutil = new resUtil();
		// The message and the 30408 log entry are written only when autoDist returns 0.
		if(resutil.autoDist(con, libcode, bookbarno) == 0)
		{
			addMsg("RES", resutil.getLastMsg());
			us.log(con, "30408", "", resutil.getDistributionRdid(), bookbarno, "", "");
		}
	}	
	
	/**
	 * 判断是否是暂不缴费
	 * @param con
	 * @param userLibcode
	 * @return
	 */
	boolean isNotLoanPay(Connection con, String userLibcode)
	{
		String result = "";
		String sql = "select nvl(NOTLOANPAY,0) as NOTLOANPAY from p_libpara where LIBCODE='" + String.valueOf(userLibcode).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isNotLoanPay for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}
	
	/**
	 * 判断是否能够自动交费（根据权限）
	 * 
	 * @return
	 */
	boolean isAutoPayPre(UserSession us) 
	{
		if (us.hasPriv("circFinance_autorPayPre")) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
		
	
	/**
	 * 获取图书所在架号
	 * @param con
	 * @param barcode
	 */
	public String getShelfno(Connection con, String barcode)
	{
		
		String sql = "select shelfno from holding where barcode='" + String.valueOf(barcode).replace("'", "''") + "'";
		String site = "";
		try
		{
			site = DbUtil.sqlSELECT(con, sql);
			// A blank value, "-1" and null all come back as "". Any SQLException also leaves "".
			if(site == null || site.trim().equals("") || site.equals("-1"))
				site = "";
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method getShelfno for class circUtil Throws SQLException:" + sqle);
		}
		return site;
	} 		
	
	/**
	 * 取出用户馆的他馆还回指定地点，未设置时返回空字符串
	 * @param con
	 * @param userLibcode
	 * @return
	 */
	public static String getOtherLibraryReturnDesignatedSite(Connection con, String userLibcode){
		String sql = "select retsite from p_libcode where libcode='" + String.valueOf(userLibcode).replace("'", "''") + "'";
		String site = "";
		try
		{
			site = DbUtil.sqlSELECT(con, sql);
			// Unlike getShelfno, a whitespace-only value is returned as it is.
			if(site == null || site.equals("-1"))
				site = "";
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isOtherLibraryReturnDesignated for class circUtil Throws SQLException:" + sqle);
		}
		return site;
	} 
	
	/**
	 * 判断本馆还回时是否自动入藏到当前工作地点
	 * @param con
	 * @param userLibcode
	 * @return
	 */
	boolean isAutoRegisterSelfLibcode(Connection con, String userLibcode)
	{
		String result = "";
		String sql = "select nvl(AUTOREGISTER,0) as AUTOREGISTER from p_libpara where LIBCODE='" + String.valueOf(userLibcode).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isAutoRegisterSelfLibcode for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}	
	
	/**
	 * 判断图书是否可以还回
	 * @param con	
	 * @param bookbarno
	 * @return
	 */
	boolean isBookReturnable(Connection con, String bookbarno)
	{
		// Reset on every call so a value from the previous book does not carry over. Set to 2 or 1
		// further down.
		m_iOther = 0;
		String[] strState = getAllHoldStateType(con);
		boolean ret = true;
		int state = 0;
		String cirtype = "";
		String orglib = "";
		String orglocal = "";
		String curlib = "";
		String rdlibtype = "";


		Statement s = null;
		ResultSet res = null;
		try
		{
			s = con.createStatement();
			String sql = "SELECT barcode,state,cirtype,orglocal,orglib,curlib  FROM holding WHERE barcode ='"
				+ String.valueOf(bookbarno).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if (res.next())
			{
				state = getUtil.getInt(res, "state");
				cirtype = getUtil.getString(res, "cirtype");	
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
				curlib = getUtil.getString(res, "curlib");

				Date loandate = getLoanDate(con, bookbarno);
				if(loandate == null)
				{
					if(state == 9)
					{
						// Keeps at most one row: the state-2 reservation with the latest duetime
						// whose canceldate is after today. It is read back below as
						// "rdid]]canceldate".
						String str = DbUtil.sqlSELECT(con, "select rdid,canceldate " + " from (select rdid,to_char(canceldate,'YYYY-MM-DD') AS canceldate from reservation where barcode='" + String.valueOf(bookbarno).replace("'", "''") +"' and state=2  and canceldate>to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') order by duetime desc) where rownum<2");
						if(!str.equals("") && !str.equals("-1"))
						{
							String rdid = str.split("]]")[0];
							String addDateStr = str.split("]]")[1];
							addMsg("RES1", "该册图书分配给预约读者[" + rdid + "],取消日期[" + addDateStr + "]，请放到预约架上！");
						}
						else
						{
							// strState is indexed by the holding state, so state must lie within
							// the array returned by getAllHoldStateType.
							addMsg("311", "图书条码号[" + bookbarno + "]图书不是"
								+ strState[3] + "状态,而是"
								+ strState[state] + "状态,请工作人员注意！");
						}
					}
					else
					{
						addMsg("303", "图书条码号[" + bookbarno + "]无对应外借记录,不能进行还回！");
					}

					return false;
				}
				
				// A state other than 3 only adds a warning; it does not make the book
				// unreturnable.
				if (state != 3)
					addMsg("311", "图书条码号[" + bookbarno + "]图书不是"
							+ strState[3] + "状态,而是"
							+ strState[state] + "状态,请工作人员注意！");

					rdlibtype = getRdlibtype(con, bookbarno);
					circRuleItem tempItem=null;
					// A book from the operator's own library is matched with the reader's own
					// type. Any other library uses the reader's library-level type.
					if (orglib.equals(sLibCode))
						tempItem = getCircRuleItem(getRdtype(con, bookbarno),cirtype,orglib,orglocal);
					else
						tempItem = getCircRuleItem(rdlibtype,cirtype,orglib,orglocal);

					//最短借阅天数校验
					try{
						if(tempItem!=null){
							int tmpMinDate = tempItem.lrItem.mindate;
							
							GregorianCalendar calNow = new GregorianCalendar();
							GregorianCalendar lastHandleTimeC = new GregorianCalendar();
							lastHandleTimeC.setTime(loandate);
							// A mindate of 0 or less turns this check off. With mindate 7 and a
							// book loaned 5 days ago, the return is refused.
							if(tmpMinDate>0 && getIntervalDays(calNow, lastHandleTimeC)<tmpMinDate){
								addMsg("401","借阅规则中设置的最短借阅天数为 " + tmpMinDate + " 天，请至少在图书借出 " + tmpMinDate + " 天后还回!");
								ret = false;
							}
						}
					}
					catch(Exception e){
						System.out.println("添加最短借阅天数限制出现异常："+e);
					}
				if (orglib.equals(sLibCode))//同馆还书
				{
					if (!curlib.equals(sLibCode))
					{
						//本馆图书从其他分馆借出时提醒
						if(isOtherlibReturnAlert(con,sLibCode))
							addMsg("314", "本书是从【" + curlib + "】馆借出的，所属馆为本馆的图书!");
					}
					if (sWorkSite.trim().equals(""))
					{
						addMsg("308", "您未设置自己的工作地点,请设置!");
						// Without a work site, a same-library return is still allowed only when
						// innerlibreturnlocalway is 2 or 3.
						if (us.getInnerlibreturnlocalway()!=2&&us.getInnerlibreturnlocalway()!=3)
							ret = false;
					}

					if (!curlib.equals(orglib))
						m_iOther=2;

					if (!sWorkSite.trim().equals(""))
					{
						if(!isInWorkSite(orglocal))
						{//图书所属地点不在工作地点内
							addMsg("304", "图书条码号[" + bookbarno + "]不是本室图书，请去: ["
								+ getLocalName(con, orglocal) + "]还回!");
							ret = false;
						}else
						{	//登陆自设置地点，看还回图书工作地点是否是第一个工作地点
							// Appending ';' lets indexOf find a separator even when only one
							// location is set. For example, "A01" gives "A01", and "A01;B02" also
							// gives "A01".
							String tmpWorkSite = sWorkSite + ";";
							String firStWorkSite = tmpWorkSite.substring(0,tmpWorkSite.indexOf(";"));
							//第一地点也不是原开架地点，需要补录
							if(!firStWorkSite.equals(orglocal))
							{
								// && binds tighter than ||, so outterlibreturnlocalway==1 alone is
								// enough. Otherwise both the AUTOREGISTER flag and way==0 are
								// needed.
								if(isAutoRegisterSelfLibcode(con,sLibCode)&&us.getOutterlibreturnlocalway()==0||us.getOutterlibreturnlocalway()==1){	
								//允许入库,自动入藏
									addMsg("369", "图书条码号[" + bookbarno + "]原来位于藏书地点[" + getLocalName(con, orglocal) + "]，现自动入藏到本书库地点[" + getLocalName(con, firStWorkSite) + "]，可以入库!");
								}else if(isNotAlterCurlocal(con,sLibCode)){
								//不能补录
									addMsg("369", "图书条码号[" + bookbarno + "]不是默认还回地点["+getLocalName(con, firStWorkSite)+"]图书，请入藏到 ["+getLocalName(con, orglocal)+"]!");
								}else{
								//提醒补录	
									addMsg("368", "图书条码号[" + bookbarno + "]不是默认还回地点["+getLocalName(con, firStWorkSite)+"]图书，请入藏到 ["+getLocalName(con, orglocal)+"]!");
								}
							}
						}
					}

				}
				else
				{//跨馆还书
					//未设置工作地点且还回方式不是2、3时不能还回
					if(sWorkSite.trim().equals(""))
					{
						// For a cross-library return, only the outer return way counts here. The
						// 308 message appears only when the return is refused.
						if(us.getOutterlibreturnlocalway()!=2&&us.getOutterlibreturnlocalway()!=3){
							addMsg("308", "您未设置自己的工作地点,请设置!");
								ret = false;
						}
					}
					// Marked as another library's book even when the checks above have already
					// refused the return.
					m_iOther=1;
					
					if(tempItem == null)
					{
						addMsg("305", "该读者不能在馆际借还图书。请去分馆[" + orglib
								+ "]还回!");
						ret = false;
					}else{
						// A true result means the owning library set NOTINTERLIBRETURN=1, which
						// blocks returning here.
						if(isCanInterlibReturn(con,orglib)){
							addMsg("305", "该书通借不通还，您只能到该书的所属馆[" + orglib + "]还回该书。请去分馆[" + orglib + "]还回!");
						    ret = false;
						}else{
							addMsg("310", "该图书是外馆图书。请遵照规则处理!");
						}
					}
					
				}
			}
			else
			{
				addMsg("302", "图书条码号[" + bookbarno + "]没有找到!");
				ret = false;
			}
		}
		catch (SQLException sqe)
		{
			addMsg("909", "查询失败， 因为 : " + sqe.toString());
			ret = false;
		}finally
			{
				try{
					if (res != null)
							res.close();
					if (s != null)
							s.close();
				}catch(Exception e){}
			}
		return ret;
	}
	
	/**
	 * @param con
	 * @param orglib 某册图书的所属分馆
	 * @return 该分馆是否设置为通借不通还
	 */
	boolean isCanInterlibReturn(Connection con, String orglib){
		String result = "";
		String sql = "select nvl(NOTINTERLIBRETURN,0) as NOTINTERLIBRETURN from p_libpara where LIBCODE='" + String.valueOf(orglib).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isCanInterlibReturn for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}
	
	
	/**
	 * 判断还回由其他分馆借出的本馆图书时是否提醒
	 * @param con
	 * @param userlib
	 * @return
	 */
	boolean isOtherlibReturnAlert(Connection con,String userlib)
	{
		String result = "";
		String sql = "select nvl(is_otherlib_return,0) as is_otherlib_return from p_libpara where LIBCODE='" + String.valueOf(userlib).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isOtherlibReturnAlert for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}
	
	/**
	 * 判断是否设置为不修改当前位置
	 * @param con
	 * @param userlib
	 * @return
	 */
	boolean isNotAlterCurlocal(Connection con,String userlib)
	{
		String result = "";
		String sql = "select nvl(NOTALTERCURLOCAL,0) as NOTALTERCURLOCAL from p_libpara where LIBCODE='" + String.valueOf(userlib).replace("'", "''") + "'";
		try
		{
			result = DbUtil.sqlSELECT(con, sql);
			if (result != null && result.equals("1"))
				return true;
		}
		
		catch (SQLException sqle)
		{
			System.out.println("The method isNotAlterCurlocal for class circUtil Throws SQLException:" + sqle);
		}
		return false;
	}
	
	/**
	 * 获取图书还回时需要缴纳的超期费用
	 * 
	 * @param con
	 * @param barcode
	 * @return 超期费用
	 */
	double getReturnFee(Connection con, String barcode) {
		// count 0 means the fee is always calculated.
		return getReturnFee(con, barcode, 0);
	}

	/**
	 * 获取图书还回时需要缴纳的超期费用
	 * 
	 * @param con
	 * @param barcode
	 * @param count
	 *            非0且规则的overFeeCountType为1时不计算超期费用
	 * @return 超期费用
	 */
	double getReturnFee(Connection con, String barcode, int count) {
		double money = 0.0;
		String rdid = "";
		String rdtype = "";
		String rdlib = "";
        String rdlibtype = "";
        
		String cirtype = "";
		String orglib = "";
		String orglocal = "";

		int loancount = 0;
		Timestamp returndate = null;
		Timestamp loandate = null;

		String temp_rdtype = "";
		boolean ret = true;

		Statement s = null;
		ResultSet res = null;

		try {
			s = con.createStatement();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// An open loan has no returndate, so SYSDATE is used and the fee is counted up to now.
			String sql = "SELECT rdid,loandate , CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end returndate"
				+ " FROM loan_work WHERE barcode = '"
				+ String.valueOf(barcode).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				rdid = getUtil.getString(res, "rdid");
				returndate = res.getTimestamp("returndate");
				loandate = res.getTimestamp("loandate");
				// Side effect: the loan and return times are kept in fields as "yyyy-MM-dd
				// HH:mm:ss" strings.
				loan_time = format.format(loandate);
				return_time = format.format(returndate);
			} else {
				addMsg("401", "图书条码号[" + barcode + "]的外借记录没有找到!");
				return money;
			}

			sql = "SELECT rdtype,rdlib,rdlibtype FROM reader WHERE rdid = '"
				+ String.valueOf(rdid).replace("'", "''") + "'";
			// Running a new query on the same Statement closes the previous ResultSet, so only the
			// last one needs closing in finally.
			res = s.executeQuery(sql);
			if (res.next()) {
				rdtype = getUtil.getString(res, "rdtype");
				rdlib = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
			} else {
				addMsg("401", "读者证号[" + rdid + "]没有找到!");
				// A missing reader or holding still lets the remaining lookups run, so every
				// message is collected. The fee stays 0.
				ret = false;
			}

			sql = "SELECT cirtype,orglib,orglocal FROM holding WHERE barcode = '"
				+ String.valueOf(barcode).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				cirtype = getUtil.getString(res, "cirtype");
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
			} else {
				addMsg("401", "图书条码号[" + barcode + "]没有找到!");
				ret = false;
			}
			if (ret) {
				temp_rdtype = rdlibtype;
				// Same rule choice as in isBookReturnable, but compared against the reader's
				// library rather than the operator's.
				if (orglib.equals(rdlib))
					temp_rdtype = rdtype;

				circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);
				if (tempItem != null) {
					// When count is non-zero and overFeeCountType is 1, no fee is charged. When
					// count is 0, a fee is always calculated if a rule exists.
					if (count == 0 || tempItem.lrItem.overFeeCountType != 1) {
						money = calcReturnFee(con, tempItem, loandate, returndate, rdid);
					}
				}
			}

		} catch (SQLException sqe) {
			addMsg("909", "查询失败， 因为 : " + sqe.toString());
			ret = false;
			// On a query failure the caller gets 0, the same as no fee, and only the 909 message
			// tells the two apart.
			return 0;
		}finally
			{
				try{
					if (res != null)
							res.close();
					if (s != null)
							s.close();
				}catch(Exception e){}
			}
			
		return money;
	}
	
}
