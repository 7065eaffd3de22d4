package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

public final class circUtil {

	int m_loantype;

	int m_bInterlib;

	int isLoanAbleMorePrice = 0; // 是否允许突破读者借书累计金额上限，1：是，其它：否

	String sLibCode = "";

	// 判断读者是否可以借书
	Timestamp canLoan(Connection con, String rdid, String barcode) {
		Timestamp time = null;

		String rdtype = "", rdlib = "", rdlibtype = "";
		String cirtype = "", orglib = "", orglocal = "";
		int rdglobal = 0;
		double singleprice = 0;
		int rate = 0;
		double deposit = 0;
		int age = 0;

		boolean ret = true;
		Statement s = null;
		PreparedStatement ps = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			// Age is whole years from the YYYYMMDD difference: a difference of 139999 (birthday
			// not yet reached) floors to 13, and 140000 gives 14.
			String sql = "SELECT rdtype,rdlib,rdlibtype,rdglobal,floor((to_number(to_char(sysdate, 'YYYYMMDD'))-to_number(to_char(RDBORNDATE, 'YYYYMMDD')))/10000) as age FROM reader WHERE rdid = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, rdid);
			res = ps.executeQuery();
			if (res.next()) { // 查出读者所属借阅类型
				rdtype = getUtil.getString(res, "rdtype");
				rdlib = getUtil.getString(res, "rdlib");
				rdlibtype = getUtil.getString(res, "rdlibtype");
				rdglobal = getUtil.getInt(res, "rdglobal");
				age = getUtil.getInt(res, "age");
			} else {
				addMsg("201", "读者证号[" + rdid + "]没有找到!");
				ret = false;
			}
			ps.close();

			sql = "SELECT singleprice,cirtype,orglib,orglocal FROM holding WHERE barcode = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, barcode);
			res = ps.executeQuery();
			if (res.next()) { // 查出书籍信息
				singleprice = getUtil.getDouble(res, "singleprice");
				cirtype = getUtil.getString(res, "cirtype");
				orglib = getUtil.getString(res, "orglib");
				orglocal = getUtil.getString(res, "orglocal");
			} else {
				addMsg("201", "图书条码号[" + barcode + "]没有找到!");
				ret = false;
			}

			// 限制 14周岁以下读者不能借阅五、六楼图书
			if (age < 14 && (orglocal.equals("YT_23") || orglocal.equals("YT_24"))) { // 读者年龄14周岁以下并且准备借阅五六楼图书时
				LibraryConfig.loadConfig(con);
				int isYueXiu = LibraryConfig.getIsYxlibPrint(); // 读取本馆是否启用该限制的标志
				if ( isYueXiu == 1) { // 本馆启用该限制
					addMsg("304", "14周岁以下读者不能借阅五、六楼图书!");
					ret = false;
				}
			}

			int returnPreLendNum = PreLendUtil.checkPreLendLoanEnable(con, rdid, barcode);
			if (returnPreLendNum == 3) {
				addMsg("201", "图书条码号[" + barcode + "]已被预借，且在下架状态，系统拒绝进行外借操作!");
				ret = false;
			} else if (returnPreLendNum == 1) {
				addMsg("201", "图书条码号[" + barcode + "]已被预借，当前读者[" + rdid + "]不是图书预借登记人，系统拒绝外借!");
				ret = false;
			}

			resUtil resutil = new resUtil();
			if (!resutil.canLoan(con, barcode, rdid)) {
				addMsg("RES", resutil.getLastMsg());
				ret = false;
			}

			if (sLibCode.equals("ycqlib")) { // 特定区馆
				String libraryID = LibraryConfig.getLibraryID(); // 当前图书馆ID
				if (libraryID.equals("P2ZJ0575024") && orglib.equals("sxslib")) { // 特定馆的图书
					addMsg("141", "示例市图书馆特别规则，示例区图书馆工作人员无权处理示例市图书馆图书外借!");
					ret = false;
				}
			}

			// The interlibrary reader type is the default. The reader's own type replaces it only
			// when the copy belongs to the reader's library. This choice drives both the value cap
			// and the rule lookup.
			String temp_rdtype = rdlibtype;
			if (orglib.equals(rdlib)) { // 本分馆读者借本地图书
				temp_rdtype = rdtype;

				// 判断书是本分馆图书，本分馆还是不允许处理
				if (orglib.equals(sLibCode) && !isInWorkSite(orglocal)) {
					addMsg("304", "图书条码号[" + barcode + "]是["
							+ getLocalName(con, orglocal) + "]本室图书，您不能处理!");
					ret = false;
				}
			} else { // 外馆读者借本分馆图书，判断 是否开放通馆还功能，是否跨越权限

				if (rdglobal == 0) {
					addMsg("141", "读者[" + rdid + "]没开通馆际借还功能!"
							+ "不能借阅分馆[" + orglib + "]的图书[" + barcode + "]！");
					ret = false;
				}

				// 判断书是本分馆图书，本分馆还是不允许处理
				if (orglib.equals(sLibCode) && !isInWorkSite(orglocal)) {
					addMsg("304", "图书条码号[" + barcode + "]是["
							+ getLocalName(con, orglocal) + "]本室图书，您不能处理!");
					ret = false;
				}
				// This flag is set only on the interlibrary path.
				m_bInterlib = 1;

			}		
			
			//判断当前读者借书累计金额是否超过限制
			double allValue = getLoanedValue(con, rdid);//借书总金额
			double maxValue = getMaxValue(con, temp_rdtype, rdid);//最大借书累计金额
			// A cap of 0 or less means no value limit. The new copy's price is included: 180
			// already on loan plus 30 against a cap of 200 gives 210, which is refused unless
			// isLoanAbleMorePrice is 1.
			if (maxValue > 0 && ((allValue +  singleprice > maxValue ) &&  isLoanAbleMorePrice != 1)) {					
				addMsg("333","读者借书累计金额不能超过："+maxValue);
				ret=false;
			}
			
			boolean bn2 = false;
			boolean bn3 = isCirTypeNotCount(con, barcode); // 判断图书流通类型是否不计入借阅量
			int maxCanLoanNum = 0; // 该类读者最多可以借的书总数

			if (ret) {

				if (isCountByKind(con, barcode)) {
					bn2 = isLoanedByThisKindOfBook(con, rdid, barcode, orglib, orglocal, cirtype);
				}

				// Quantity limits are skipped when the reader already holds this title under
				// by-kind counting, or when the copy's circulation type is not counted.
				if (!bn2 && !bn3) {
					// 判断所有可借的图书总数是否超过可借上限
					int maxloannum = getMaxLoanNum(con, rdid); // 本馆可借书数量
					int loanednum = getLocalLoanedNum(con, rdid); // 本馆已借图书数量
					int maxlibloannum = getLibMaxLoanNum(con, rdid); // 馆际可借的图书总数
					int libloanednum = getLibLoanedNum(con, rdid); // 馆际已借图书数量
					int serloanednum = getSerLoanedNum(con, rdid); // 专项外借已借图书数量
					int orderLoanNum = 0; // 本馆送书上门借书数量
					int orderLoanNum_lib = 0; // 馆际送书上门借书数量

					// 计入送书上门借书后的各项数量
					Map<String, Integer> numMap = processOrderBook(con, rdid, rdlib, orderLoanNum, orderLoanNum_lib, loanednum, libloanednum);
					loanednum = numMap.get("loanednum");
					libloanednum = numMap.get("libloanednum");
					orderLoanNum = numMap.get("orderLoanNum");
					orderLoanNum_lib = numMap.get("orderLoanNum_lib");

					if (orglib.equals(rdlib)) { // 分馆本地图书外借

						// There is no positive guard here, so a local maximum of 0 refuses every
						// local loan.
						if (loanednum >= maxloannum) {
							if (orderLoanNum > 0) {
								addMsg("105", "图书[" + barcode + "]不能借出!!本馆借书数和本馆送书上门借书数之和已达最大借数["
										+ maxloannum + "]. 不能继续借本馆图书!");
							} else {
								addMsg("105", "图书[" + barcode + "]不能借出!!本馆借书数已达最大借数["+ maxloannum + "]. 不能继续借本馆图书!");
							}
							ret = false;
						}

					} else { // 分馆馆际图书外借
						// An interlibrary maximum of 0 turns off the separate interlibrary limit,
						// but the combined check below still applies.
						if (maxlibloannum > 0 && libloanednum >= maxlibloannum) {
							if (orderLoanNum_lib > 0) {
								addMsg("105", "图书[" + barcode + "]不能借出!!馆际借书数和馆际送书上门借书数之和已达最大借数["+ maxlibloannum + "]. 不能继续借馆际图书!");
							} else {
								addMsg("105", "图书[" + barcode + "]不能借出!!馆际借书数已达最大借数["+ maxlibloannum + "]. 不能继续借馆际图书!");
							}
							ret = false;
						}
					}

					// For example, local max 10 and interlibrary max 5 allow 15 loans in total
					// across both.
					if (loanednum + libloanednum >= maxloannum + maxlibloannum) {
						if (orderLoanNum + orderLoanNum_lib > 0) {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量和送书上门借书数量之和已达最大借数["+ (maxloannum + maxlibloannum) + "]. 不能继续借书!");
						} else {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量已达最大借数["+ (maxloannum + maxlibloannum) + "]. 不能继续借书!");
						}
						ret = false;
					}

					int allMaxLoanNum = getAllMaxLoanNum(con, rdid); // 通借通还区域内所有借书总数
					if (allMaxLoanNum > 0 && loanednum + libloanednum >= allMaxLoanNum) {
						if (orderLoanNum + orderLoanNum_lib > 0) {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量和送书上门借书数量之和已达通借通还区域内总借书数量["
									+ allMaxLoanNum + "]. 不能继续借书!");
						} else {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量已达通借通还区域内总借书数量["
									+ allMaxLoanNum + "]. 不能继续借书!");
						}
						ret = false;
					}

					int maxloanandsernum = getMaxLoanAndSerNum(con, rdid);
					if (maxloanandsernum > 0 && loanednum + serloanednum >= maxloanandsernum) {
						if (orderLoanNum > 0) {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量和本馆借书数之和已达到普通外借和专项外借总借书数量["
									+ maxloanandsernum + "]. 不能继续借书!");
						} else {
							addMsg("105", "图书[" + barcode + "]不能借出!!读者借书数量已达到普通外借和专项外借总借书数量["
									+ maxloanandsernum + "]. 不能继续借书!");
						}
						ret = false;
					}

					// 记录最大可借总数
					maxCanLoanNum = maxloannum + maxlibloannum;
					if (allMaxLoanNum > 0 && maxCanLoanNum > allMaxLoanNum) {
						maxCanLoanNum = allMaxLoanNum;
					}
				}
			}

			if (ret) {
				String kind = "本";
				boolean isLoanedByKind = false;
				if (isCountByKind(con, barcode)) {
					kind = "种";
					isLoanedByKind = true;
				}

				circRuleItem tempItem = getCircRuleItem(temp_rdtype, cirtype, orglib, orglocal);
				if (tempItem != null) {
					int number = 0;
					int type = tempItem.lrItem.limit_cirtype_number;

					// Type 3 skips the reserved-quota check. Here maxCanLoanNum is recomputed from
					// only the local or only the interlibrary maximum and replaces the earlier
					// combined value.
					if (tempItem.lrItem.limit_cirtype_number != 3 && !bn3 && !bn2) {
						if (orglib.equals(rdlib)) {
							maxCanLoanNum = getMaxLoanNum(con, rdid);
						} else {
							maxCanLoanNum = getLibMaxLoanNum(con, rdid);
						}
						int allMaxLoanNum = getAllMaxLoanNum(con, rdid);
						if (allMaxLoanNum > 0 && maxCanLoanNum > allMaxLoanNum) {
							maxCanLoanNum = allMaxLoanNum;
						}

						// The format is "type:count" or "type:count;type:count". An entry without
						// a colon or with a non-numeric count throws a runtime exception that the
						// SQLException handler does not catch.
						String cirtypeNumStr = getCirTypeNumStr(con, temp_rdtype);// 借阅文献流通类型控制
						if (!cirtypeNumStr.equals("")) {
							int otherLoanNum = 0;
							int num = 0;// 独占量
							String cirtypeStr = "";
							String message = "读者类型[" + temp_rdtype + "]可借书总数为["+ maxCanLoanNum + "]本，";
							String kindSql = "";

							// 独占量
							if (cirtypeNumStr.indexOf(";") != -1) {
								String[] arrayCirty = cirtypeNumStr.split(";");
								for (int i = 0; i < arrayCirty.length; i++) {
									String[] ary = arrayCirty[i].split(":");
									if (cirtypeStr.equals("")) {
										cirtypeStr = "'" + ary[0] + "'";
									} else {
										cirtypeStr += ",'" + ary[0] + "'";
									}
									// num is the total reserved for the listed types. For example,
									// "A:2;B:1" reserves 3.
									num += Integer.parseInt(ary[1]);
									message += "文件类型为[" + ary[0] + "]的图书要独占["
											+ ary[1] + "]本，";
								}
								sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
										+ ") and cirtype in (select CIRTYPE from p_bctype where loannumsign=0 and cirtype not in("
										+ cirtypeStr + "))";
								kindSql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
										+ ") and cirtype in (select CIRTYPE from p_bctype where loannumsign=1 and cirtype not in("
										+ cirtypeStr + "))";
							} else {
								String[] ary = cirtypeNumStr.split(":");
								cirtypeStr = "'" + ary[0] + "'";
								num += Integer.parseInt(ary[1]);
								message += "文件类型为[" + ary[0] + "]的图书要独占["
										+ ary[1] + "]本，";

								sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
										+ ") and cirtype in (select CIRTYPE from p_bctype where loannumsign=0 and cirtype !="
										+ cirtypeStr + ")";
								kindSql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
										+ ") and cirtype in (select CIRTYPE from p_bctype where loannumsign=1 and cirtype !="
										+ cirtypeStr + ")";
							}

							// 其它流通类型已借图书数量
							otherLoanNum = countOf(con, sql, rdid);

							// 其它流通类型按种计的已借数量
							otherLoanNum += countOf(con, kindSql, rdid);

							// 区域通借图书
							if (ClusterLoanClientUtil.isClusterLoan) {
								String clusterSql = "select count(n.barcode) as num from rdclusterloan n,reader r where r.rdid=?"
										+ " and r.rdid=n.rdid and n.cirtype not in ("
										+ cirtypeStr
										+ ") and n.loannumsign=0";
								String clusterkindSql = "select count(bookrecno)as num from (select distinct n.bookrecno,n.orglib from rdclusterloan n,reader r where r.rdid=?"
										+ " and r.rdid=n.rdid and n.cirtype not in ("
										+ cirtypeStr
										+ ") and n.loannumsign=1)";

								otherLoanNum += countOf(con, clusterSql, rdid);
								otherLoanNum += countOf(con, clusterkindSql, rdid);
							}

							// With a max of 10 and 3 reserved, a reader holding 7 loans of other
							// types is refused.
							if (otherLoanNum >= maxCanLoanNum - num) {
								message += "其它文献类型图书可借总数为["
										+ (maxCanLoanNum - num)
										+ "]本，而读者已借这些图书总数为["
										+ otherLoanNum + "],达到最大可借数，拒绝外借非独占图书[" + barcode + "]！";
								addMsg("205-1", message);
								ret = false;
							}
						}
					}

					if (ret) {
						if (!bn3 && !bn2) {
							// Type 1 counts only loans of this circulation type from the reader's
							// own library, or only those from other libraries, depending on where
							// the copy comes from.
							if (tempItem.lrItem.limit_cirtype_number == 1) { // 1：按开户馆和馆际分别限制同流通类型图书的外借数量
								if (isLoanedByKind) {
									if (rdlib.equals(orglib)) {
										sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
												+ ") and orglib=?"
												+ " and cirtype=?";
									} else {
										sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
												+ ") and orglib<>?"
												+ " and cirtype=?";
									}
								} else {
									if (rdlib.equals(orglib)) {
										sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
												+ ") and orglib=?"
												+ " and cirtype=?";
									} else {
										sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
												+ ") and orglib<>?"
												+ " and cirtype=?";
									}
								}

								// rdlib is bound for both branches, so the second query counts
								// loans whose library differs from the reader's.
								number = countOf(con, sql, rdid, rdlib, cirtype);

								if (number >= tempItem.lrItem.loannum) {
									if (rdlib.equals(orglib)) {
										addMsg("205-1", "读者在开户馆[" + rdlib
												+ "]借文献流通类型[" + cirtype
												+ "]的图书[" + number + "]" + kind
												+ "，已达借阅规则[" + tempItem.ruleno
												+ "]规定的可借数["
												+ tempItem.lrItem.loannum
												+ "] , 不能再借[" + barcode + "]!");
										ret = false;
									} else {
										addMsg("205-1", "读者在馆际借文献流通类型["
												+ cirtype + "]的图书[" + number
												+ "]" + kind + "，已达借阅规则["
												+ tempItem.ruleno
												+ "]规定的可借数["
												+ tempItem.lrItem.loannum
												+ "] , 不能再借[" + barcode + "]!");
										ret = false;
									}
								}
							} else if (tempItem.lrItem.limit_cirtype_number == 2 || tempItem.lrItem.limit_cirtype_number == 3) { // 总的流通类型
								if (isLoanedByKind) {
									sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
											+ ") and cirtype=?";
								} else {
									sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
											+ ") and cirtype=?";
								}

								number = countOf(con, sql, rdid, cirtype);

								if (number >= tempItem.lrItem.loannum) {
									addMsg("205-1", "读者在开户馆和馆际借文献流通类型["
											+ cirtype + "]的图书共[" + number + "]"
											+ kind + "，已达相应借阅规则["
											+ tempItem.ruleno + "]规定的可借数["
											+ tempItem.lrItem.loannum
											+ "] , 不能再借[" + barcode + "]!");
									ret = false;
								}
							} else if (tempItem.lrItem.limit_cirtype_number == 4) { // 4：借阅流通类型和部分地点控制
								// Type 4 counts only loans held at locations listed for the same
								// reader type, rule and circulation type.
								if (isLoanedByKind) {
									sql = "select count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?"
											+ ") and cirtype=?"
											+ " and orglocal in (select localcode from p_cirrule where readertype=?"
											+ " and ruleno=?"
											+ " and cirtype=?)";
								} else {
									sql = "select count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?"
											+ ") and cirtype=?"
											+ " and orglocal in (select localcode from p_cirrule where readertype=?"
											+ " and ruleno=?"
											+ " and cirtype=?)";
								}

								// Parameters bind in the order the placeholders appear: rdid,
								// cirtype, then the three rule fields.
								number = countOf(con, sql, rdid, cirtype,
										String.valueOf(tempItem.readertype),
										String.valueOf(tempItem.ruleno),
										String.valueOf(tempItem.cirtype));

								if (number >= tempItem.lrItem.loannum) {
									addMsg("205-1", "读者借该流通规则指定地点的文献流通类型["
											+ cirtype + "]的图书共[" + number + "]"
											+ kind + "，已达相应借阅规则["
											+ tempItem.ruleno + "]规定的可借数["
											+ tempItem.lrItem.loannum
											+ "] , 不能再借[" + barcode + "]!");

									ret = false;
								}
							}
						}

						if (ret) {
							if (!bn2 && !bn3) {
								// This is a further limit per library and location. The due date
								// is assigned only when it passes.
								if (tempItem.lrItem.loannum <= getLoanedNum(con, rdid, cirtype, orglib, orglocal)) { // 借流通类型的图书馆不能超过x本
									addMsg("205", "读者在分馆[" + orglib + "] 馆藏地点["
											+ getLocalName(con, orglocal)
											+ "] 借流通类型[" + cirtype + "]的图书已经超过 ["
											+ tempItem.lrItem.loannum
											+ "] , 不能再借[" + barcode + "]!");
									ret = false;
								} else {
									time = getReturnDate(tempItem);
									m_loantype = tempItem.lrItem.rulestate; // 记录借阅规则状态
								}
							} else {
								// Uncounted or already-held kinds skip the limit but still get a
								// due date and rule state.
								time = getReturnDate(tempItem);
								m_loantype = tempItem.lrItem.rulestate; // 记录借阅规则状态
							}
						}
					}
				} else {
					// 借阅规则不存在，不能借阅
					addMsg("205", "类型为[" + temp_rdtype + "] 的读者不能借分馆["
							+ orglib + "] 馆藏地点["
							+ getLocalName(con, orglocal) + "] 借流通类型["
							+ cirtype + "]的图书[" + barcode + "]!");
					ret = false;
				}
			}
		} catch (SQLException sqe) {
			addMsg("109", "查询失败,因为 : " + sqe.toString());
			ret = false;
		} finally {
			try {
				if (res != null) {
					res.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (Exception em) {
			}
		}
		// Reaching here with ret still true means getReturnDate gave null for an otherwise allowed
		// loan.
		if (time == null && ret) { // time==null 说明不能借书
			addMsg("203", "读者不能借分馆[" + orglib + "] 馆藏地点["
					+ getLocalName(con, orglocal) + "] 流通类型[" + cirtype + "]的图书.");
			ret = false;
		}

		return time;
	}

	/**
	 * Binds every parameter as a string in placeholder order and returns 0 when the query yields
	 * no row. Closing the statement also closes its ResultSet.
	 */
	private static int countOf(Connection con, String sql, String... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? getUtil.getInt(rs, "num") : 0;
		} finally {
			ps.close();
		}
	}

}
