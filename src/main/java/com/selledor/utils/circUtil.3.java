package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * 借阅操作相关工具类
 */

public final class circUtil{

    String sLibCode = "";
    //读者证到期前的提醒天数，大于0时才进行到期天数提醒
    int rdEndPreNotifyDay = 0;

	/**
	 * 检查读者是否可以借阅,MSGID: 101-读者没有找到 101-1:子证不能借书 102-当前读者证处于XX状态或处于冻结状态
	 * 103-读者证尚未生效 104-读者证已过期 106-未开通或者该类型读者暂停借书
	 * 108-读者欠款 108-1:读者有书逾期 108-2/108-3:专项外借有图书超期 108-4:读者欠款(仅提示)
	 * 105-借书数超过最大借数 105-3:本馆或馆际借书数已达最大借数 109-数据库错误 400-读者证即将到期
	 * @param con 数据库连接
	 * @param rdbarno 要检测的读者条码
	 * @return 是否可借阅
	 */
	public boolean isReaderLoanable1(Connection con, String rdbarno){
		final String sRdStop = "102";
		final String sRdNoFound = "101";
		final String sMsgState = "106";
		final String sMsgDate = "103";
		final String sMsgOver = "104";
		final String sMsgMaxLoanNum = "105";
		final String sMsgMaxDuty = "108";
		final String sCancelDuty = "108-4";

                String[] strState = getAllReaderStateType(con);
		String sql= "";
                boolean ret = true;
                //拼接到SQL中的读者条码，单引号需转义
                String rdbarnoSql = rdbarno == null ? null : rdbarno.replace("'", "''");

                PreparedStatement s = null;
                ResultSet res = null;

			try{
				String rdlib = "";	//读者所属机构(可能是本馆或者其它馆)
				java.util.Date today = new java.util.Date();
				int loanednum = 0;	//读者已借阅本馆图书量
				int maxloannum = 0;	//本馆借阅最大量
				int maxlibloannum = 0; //馆际借阅最大量
				int libloanednum = 0; //读者已借馆际图书量
				int maxloanandsernum = 0; //普通+专享外借图书量
				int serloanednum = 0; //读者专享外借图书量
				int orderLoanNum = 0;	//指定借书要借的本馆图书量
				int orderLoanNum_lib = 0; //指定借书要借的馆际图书量
				String rdtype = "";	//读者类型(本馆可借类型)
				String rdlibtype = "";	//馆际读者类型
				int rdglobal = 0;	// 用于判断本读者是否允许异地借书；
                int rdscore = 0;
				sql = "SELECT a.rdcfstate,a.rdstartdate,a.rdenddate";
				sql+= " , a.rdlib,  a.rdtype , a.rdglobal , a.rdlibtype, a.rdscore";
				sql+= " FROM reader a";
				sql+= " where a.rdid =?";

				s = con.prepareStatement(sql);
				s.setString(1, rdbarno);
				res = s.executeQuery();

				if (res.next()) {
                    //进行读者证状态判断
                    rdlib = getUtil.getString(res, "rdlib");
                    int fcstate = getUtil.getInt(res, "rdcfstate");
                    rdscore = getUtil.getInt(res, "rdscore");
                    // Only states 1 and 10 allow borrowing. strState is indexed by the state
                    // number to name the current state.
                    if(fcstate!=1 && fcstate!=10){
                        //禁止借阅
                        addMsg(sRdStop, "当前读者证处于状态： [" + strState[fcstate] + "]");
                        ret = false;
                    }
					java.util.Date d1= res.getDate("rdstartdate");
					if(d1.after(today)){
						addMsg(sMsgDate, "读者证尚未进入使用有效期范围!");
						ret = false;
					}
					java.util.Date d2= res.getDate("rdenddate");
					if(compareDay(today,d2)>0){
						addMsg(sMsgOver, "读者证已经过期!");
						ret = false;
					}
					rdtype= getUtil.getString(res, "rdtype");
					rdlibtype=getUtil.getString(res, "rdlibtype");
					rdglobal=getUtil.getInt(res, "rdglobal");
                    //前置天数提醒，如果提醒天数大于0
					if (rdEndPreNotifyDay > 0) {
						GregorianCalendar gc1 = new GregorianCalendar();
						GregorianCalendar gc2 = new GregorianCalendar();
						gc2.setTime(d2);
						//判断系统日期如果小于读者证到期日
						if (gc1.before(gc2)) {
							int days=0;
							days = getIntervalDays(gc1, gc2);
							//距离到期天数不超过提醒天数时进行提醒
							if (days <= rdEndPreNotifyDay) {
								addMsg("400", "读者证距离到期仅剩：" + days + " 天！");
							}
						}
					}
				}else{
					// A missing reader still reaches the child-card check, then returns false with
					// rdlib left unset.
					addMsg(sRdNoFound, "["+rdbarno+"]"+"读者没有找到!");
					ret = false;
				}


				//判断该读者是否为子证，如果是子证，不能借书
				String cardIdSql = "select PRDID from READER_P_CHILD where CRDID='" + rdbarnoSql + "'";
				String strRet = DbUtil.sqlSELECT(con, cardIdSql);
				if (strRet != null && (!strRet.trim().equals("")) && (!strRet.trim().equals("-1"))) {
					addMsg("101-1", "子证不能借书!");
					ret = false;
				}

				//读者欠款情况不需要判断子证
				if(ret == false){
					return ret;
				}
				double money = getReaderMoney(con, rdbarno);
				double maxduty = getMaxduty(con, rdbarno);	//额内欠款
				double libmaxduty = getLibMaxduty(con, rdbarno);	//额内欠款(馆际读者)
				int overs = hasOverdate(con, rdbarno);
				if(overs > 0){
                                    if (getIsOverdateBorrow(con, rdbarno) == 1) {//读者可以逾期借书
                                            addMsg(sMsgMaxDuty + "-1", "读者有["+ overs + "]册图书过期!");
                                    } else {
                                            addMsg(sMsgMaxDuty + "-1", "读者有["+ overs + "]册图书过期，请先还回!");
                                            ret = false;
                                    }
				}
				if(ret ==false){
					return ret ;
				}

				maxloannum = getMaxLoanNum(con, rdbarno);
				loanednum = getLocalLoanedNum(con, rdbarno);
				maxlibloannum = getLibMaxLoanNum(con, rdbarno);
				libloanednum = getLibLoanedNum(con, rdbarno);
				serloanednum = getSerLoanedNum(con, rdbarno);
				// The counts are replaced by the returned map. The messages below treat them as
				// loans plus home-delivery order books, and orderLoanNum/orderLoanNum_lib only
				// choose which message wording is used.
				Map<String, Integer> numMap = processOrderBook(con,rdbarno,rdlib,orderLoanNum,orderLoanNum_lib,loanednum,libloanednum);
				loanednum = numMap.get("loanednum");
				libloanednum =numMap.get("libloanednum");
				orderLoanNum = numMap.get("orderLoanNum");
				orderLoanNum_lib = numMap.get("orderLoanNum_lib");

				// A reader from this library is checked against local type and debt rules. Any
				// other library goes through the inter-library checks, which also require rdglobal
				// to be non-zero.
				if(rdlib.equals(sLibCode)){
					if(!isTypeUsable(con, rdtype)){
						addMsg(sMsgState, "未开通或者该类型读者暂停借书!");
						ret = false;
					}

					// money is negative when the reader owes. A negative maxduty turns the limit
					// off, and debt is then only reported. For example, money -30 with maxduty 20
					// blocks (30 > 20), while money -10 only adds 108-4 or 108.
					if(maxduty >=0 && -money > maxduty){
                                            addMsg(sMsgMaxDuty, "读者欠款额为: " + (-money) + "超过本馆欠款可借限额: " + maxduty + "! 请先交付!");
                                            ret = false;
                                        } else if (money < 0 && isNotLoanPay(con, sLibCode)) {
						addMsg(sCancelDuty, "读者欠款额为: " + (-money)+ "!");
					} else if (money < 0) {
						addMsg(sMsgMaxDuty, "读者欠款额为: " + (-money)+ "!");
					}
				}else{
					if (rdglobal == 0) {	//判断本读者是否允许异地借书
						addMsg(sMsgState, "未开通馆际借书!");
						ret = false;
					} else if(!isLibTypeUsable(con, rdlibtype)){
						addMsg(sMsgState, "未开通或者该类型读者暂停馆际借书!");
						ret = false;
					}else if (maxlibloannum <= 0) {
                        addMsg(sMsgState, "未开通馆际借书!");
                        ret = false;
                    }

					if(libmaxduty >=0 && -money > libmaxduty){
                                            addMsg(sMsgMaxDuty, "读者欠款额为: " + (-money) + "超过馆际欠款可借限额: " + libmaxduty + "! 请先交付!");
                                            ret = false;
                                        } else if (money < 0 && isNotLoanPay(con, sLibCode)) {
						addMsg(sCancelDuty, "读者欠款额为: " + (-money) + "!");
					} else if (money < 0) {
						addMsg(sMsgMaxDuty, "读者欠款额为: " + (-money) + "!");
					}
				}
				if(ret == true){
					// The per-library limits (105-3) only add a message and never block. Blocking
					// starts at the combined total below. For example, with maxloannum 5,
					// maxlibloannum 3, 5 local and 0 inter-library loans, 105-3 is reported but 5
					// < 8 keeps the reader loanable.
					if((loanednum >=maxloannum)){
                       if(orderLoanNum > 0){
                                addMsg(sMsgMaxLoanNum + "-3", "本馆借书数和本馆送书上门借书数之和已达最大借数["+ maxloannum + "]. 不能继续借本馆图书!"); 
                       }else{
                                addMsg(sMsgMaxLoanNum + "-3", "本馆借书数已达最大借数["+ maxloannum + "]. 不能继续借本馆图书!");
                       }
					}
					// A maxlibloannum of 0 or less means no inter-library quota, so no message is
					// added.
					if((maxlibloannum > 0) && (libloanednum >=maxlibloannum)){
                       if(orderLoanNum_lib > 0){
                                 addMsg(sMsgMaxLoanNum + "-3", "馆际借书数和馆际送书上门借书数之和已达最大借数["+ maxlibloannum + "]. 不能继续借馆际图书!");
                       }else{
                                 addMsg(sMsgMaxLoanNum + "-3", "馆际借书数已达最大借数["+ maxlibloannum + "]. 不能继续借馆际图书!");
                       }
					}
					if((loanednum+libloanednum) >= (maxloannum+maxlibloannum)){
                       if((orderLoanNum + orderLoanNum_lib) > 0){
                                addMsg(sMsgMaxLoanNum, "读者借书数量和送书上门借书数之和已达最大借数["+ (maxloannum+maxlibloannum) + "]. 不能继续借书!");
                        }else{
                              addMsg(sMsgMaxLoanNum, "读者借书数量已达最大借数["+ (maxloannum+maxlibloannum) + "]. 不能继续借书!");
                        }

						ret = false;
					}
					int allMaxLoanNum = getAllMaxLoanNum(con,rdbarno);
					// Zero or a negative value means no region-wide cap is applied.
					if((allMaxLoanNum > 0) && (loanednum+libloanednum)>=allMaxLoanNum){
                       if((orderLoanNum + orderLoanNum_lib) > 0){
                               addMsg(sMsgMaxLoanNum, "读者借书数量和送书上门借书数之和已达通借通还区域内总借书数量["+ allMaxLoanNum + "]. 不能继续借书!");
                       }else{
                               addMsg(sMsgMaxLoanNum, "读者借书数量已达通借通还区域内总借书数量["+ allMaxLoanNum + "]. 不能继续借书!");
                       }

						ret = false;
					}
					//读者借普通外借和专享外借图书最大量
					maxloanandsernum = getMaxLoanAndSerNum(con, rdbarno);
					// Counts local loans plus special loans only. Inter-library loans and
					// inter-library orders are not part of this total.
					if((maxloanandsernum > 0) && (loanednum+serloanednum)>=maxloanandsernum){
                       if((orderLoanNum) > 0){
                              addMsg(sMsgMaxLoanNum, "读者借书数量和本馆送书上门借书数之和已达到普通外借加专项外借总借书数量["+ maxloanandsernum + "]. 不能继续借书!");
                       }else{
                               addMsg(sMsgMaxLoanNum, "读者借书数量已达到普通外借和专项外借总借书数量["+ maxloanandsernum + "]. 不能继续借书!");
                       }
						ret = false;
					}
                    //取消借书数量限制的读者仍可借阅
                    if(ret == false && isCancelLoanNumLimit(con,rdbarno)){
                        ret = true;
                    }
                                        //专享外借逾期图书不能借阅
                                        if(isHasOverSer(con, rdbarno)) {
                                            String tmpSql="select is_ser_overdue_lend_fail from p_libpara where libcode ='" + escapeSqlLiteral(sLibCode) + "'";
                                            String isSerOverdueLendFail=DbUtil.sqlSELECT(con, tmpSql);
                                            // Only the value "1" blocks. Any other result,
                                            // including an empty one, just adds the 108-3 notice.
                                            if(isSerOverdueLendFail.equals("1")){
                                              addMsg(sMsgMaxDuty+"-2", "读者专项外借有图书超期， 不能继续借书!");
                                              ret = false;
                                            } else {
                                                addMsg(sMsgMaxDuty+"-3", "读者专项外借有图书超期。");
                                            }
                                        }

				//判断读者是否在冻结日期内，在冻结日期内不能借阅
					try {

						//判断读者积分功能是否启动
                            if (ScoreUtil.isUseScores(con, rdbarno)) {
                                String unlockScoresStr = DbUtil
                                        .sqlSELECT(
                                                con,
                                                "select unlock_scores,unfreeze_type from p_integral where libcode='"
                                                        + escapeSqlLiteral(rdlib) + "'");
                                // The two selected columns come back in one string joined by "]]".
                                // If parsing fails, the defaults unlockScores 1 and unfreeze_type
                                // 0 remain, which selects the score-based branch.
                                String[] arr = unlockScoresStr.split("\\]\\]");
                                int unlockScores = 1;
                                int unfreeze_type = 0;
                                try {
                                    unlockScores = Integer.parseInt(arr[0]);
                                    unfreeze_type = Integer.parseInt(arr[1]);
                                } catch (Exception ex) {
                                }

                                if (unfreeze_type == 1) {
                                    String freezeEndDayStr = DbUtil
                                            .sqlSELECT(
                                                    con,
                                                    "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
                                                            + rdbarnoSql + "'");

                                    freezeEndDayStr = freezeEndDayStr.trim();
                                    Timestamp todayTime = DateUtil
                                            .getCurrentCNTimestamp();
                                    String todayStr = DateUtil
                                            .formatDate(todayTime);
                                    if (freezeEndDayStr.length() != 0) {
                                        int isOverDate = DateUtil
                                                .comparisonDateStr(todayStr,
                                                        freezeEndDayStr);
                                        // 在冻结期内，不能借阅
                                        if (isOverDate <= 0) {
                                            addMsg(sRdStop, "读者处于冻结状态，冻结终止日期："
                                                    + freezeEndDayStr + "!");
                                            ret = false;
                                        }
                                    }
                                } else { // 按照分数冻结。如果大于解冻分数,正常借书。否则根据剩余分数是否在当前冻结期内
                                    // A score at or above unlockScores skips the freeze-date
                                    // lookup entirely.
                                    if (rdscore < unlockScores) {
                                        String freezeEndDayStr = DbUtil
                                                .sqlSELECT(
                                                        con,
                                                        "select to_char(freeze_end_day, 'YYYY-MM-DD') as freeze_end_day from reader_freesze_day where rdid='"
                                                                + rdbarnoSql + "'");

                                        freezeEndDayStr = freezeEndDayStr
                                                .trim();
                                        Timestamp todayTime = DateUtil
                                                .getCurrentCNTimestamp();
                                        String todayStr = DateUtil
                                                .formatDate(todayTime);
                                        if (freezeEndDayStr.length() != 0) {
                                            int isOverDate = DateUtil
                                                    .comparisonDateStr(
                                                            todayStr,
                                                            freezeEndDayStr);
                                            // 在冻结期内，不能借阅
                                            if (isOverDate <= 0) {
                                                addMsg(sRdStop, "读者积分："
                                                        + rdscore
                                                        + ", 处于冻结状态，冻结终止日期："
                                                        + freezeEndDayStr + "!");
                                                ret = false;
                                            }
                                        }
                                    }

                                }

                            }
					} catch (Exception e) {
					}
				}
			} catch(SQLException sqe){
				// Only SQLExceptions not caught by helpers arrive here. They are reported as 109
				// with the exception text.
				addMsg("109", sqe.toString());
				ret = false;
			}finally {
				// Close failures are ignored so they cannot replace the computed result.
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

		return ret;
	}

        //拼接到SQL字符串常量中的值，单引号需转义
        private static String escapeSqlLiteral(String value) {
            // Doubles single quotes for values placed inside a quoted SQL literal.
            return value == null ? null : value.replace("'", "''");
        }

        //判断读者是否有专享外借的逾期数
        public boolean isHasOverSer(Connection con, String rdid){
            boolean ret = false;
            try{
                    String rdidSql = rdid == null ? null : rdid.replace("'", "''");
                    // A row counts when its return day, or today if it is still out, is earlier
                    // than today.
                    String overSerSQL = "SELECT count(rdid) num from ser_loanwork where rdid ='"
                            + rdidSql
                            + "' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end,'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";

                    String overSerStr = DbUtil.sqlSELECT(con, overSerSQL);
                    overSerStr = overSerStr.trim();
                    int SoverCount = 0;
                    // An empty or "-1" result is treated as no overdue rows. Any exception is
                    // printed and the method reports false.
                    if (overSerStr.equals("-1") || overSerStr.equals("")) {} else {
                        SoverCount = Integer.parseInt(overSerStr);
                    }
                    if(SoverCount>0){
                        ret = true;
                    }
            } catch (Exception e) {
                    System.out.println("circUtil.isHasOverSer:" + e);
            }
            return ret;
        }


}
