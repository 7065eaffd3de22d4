/*
 * Static helpers: one checks, through the book-notify DAO, whether a library has a service rule
 * whose validity period is still running. The others map integer codes to fixed Chinese display
 * labels, and sqlValidate strips SQL keywords and punctuation from text. The methods share no
 * state, and only isServiceRuleEnable touches the database, using the connection the caller passes
 * in.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;

public class CommonUtil {

	private CommonUtil() {
	}

	/**
	 * Reads spRule as entries "ruleNo:startDate" separated by ";". Returns true only when one of
	 * the library's loan beans has a rule number equal to an entry's first part, that entry has
	 * exactly two parts, and DateUtil reports the start date not past the rule's spValidate
	 * figure. Any exception, including one from a null spRule, yields false.
	 */
	public static boolean isServiceRuleEnable(Connection con, String spRule, String libCode) {
		boolean isPass = false;
		try {
			String[] ruleArrays = spRule.split(";");
			String ruleStr = "";
			String ruleNo = "";
			boolean isFind = false;
			Collection pserLoanBeans = DAOFactory.getBookNotifyDAO().getPserLoanBeans(
					con, libCode);
			Iterator pserLoanIter = pserLoanBeans.iterator();

			while (pserLoanIter.hasNext()) {
				PSerLoanBean pSerLoanBean = (PSerLoanBean) pserLoanIter.next();
				ruleNo = pSerLoanBean.getRuleNo();

				// After a match, ruleStr is left holding the matching entry for the check below.
				// Example: with spRule "R1:x;R2:y" and a bean with rule R2, the search stops on
				// the second entry, so ruleStr is "R2:y".
				if (ruleArrays.length > 1) {
					for (int j = 0; j < ruleArrays.length; j++) {
						ruleStr = ruleArrays[j];
						if (ruleStr != null) {
							String[] rules = ruleStr.split(":");
							String rule = rules[0];
							if (rule.equals(ruleNo)) {
								isFind = true;
								break;
							}
						}
					}
					if (isFind) {
						break;
					}
				} else {
					// split always returns at least one element, so when there is no ";" the
					// single entry sits at index 0.
					ruleStr = ruleArrays[0];
					String[] rules = ruleStr.split(":");
					String rule = rules[0];
					if (rule.equals(ruleNo)) {
						isFind = true;
						break;
					}
				}
			}

			if (isFind) {
				String[] ruleArray = ruleStr.split(":");
				if (ruleArray.length == 2) {
					String smsRuleNo = ruleArray[0];
					String startDate = ruleArray[1];
					smsRuleNo = smsRuleNo.trim();
					startDate = startDate.trim();
					// Looks the rule up again by its trimmed number to read spValidate, which is
					// passed to DateUtil together with the trimmed start date.
					PSerLoanBean pSerLoanBean = DAOFactory.getBookNotifyDAO().getPserLoanBean(con,
							smsRuleNo);
					int dateNum = pSerLoanBean.getSpValidate();

					boolean isOverTime = DateUtil.isOverTime(startDate, dateNum);
					if (!isOverTime) {
						isPass = true;
					}
					return isPass;
				}
			}

		} catch (Exception e) {
			return isPass;
		}
		return isPass;
	}

	/**
	 * Codes outside 1 to 4 give an empty string. getContentCreateModeName does the same for codes
	 * outside 1 to 3.
	 */
	public static String getExamNameByType(int examType) {
		String examName = "";
		if (examType == 1) {
			examName = "网上考试";
		} else if (examType == 2) {
			examName = "在线作业";
		} else if (examType == 3) {
			examName = "在线练习";
		} else if (examType == 4) {
			examName = "网上竞赛";
		}
		return examName;
	}

	public static String getContentCreateModeName(int contentCreateMode) {
		String modeName = "";
		if (contentCreateMode == 1) {
			modeName = "手工出题";
		}else if (contentCreateMode == 2) {
			modeName = "固定取题";
		}else if (contentCreateMode == 3) {
			modeName = "随机取题";
		}
		return modeName;
	}

	/**
	 * Unlisted codes, including 4 and 5, get a fixed unknown-type label, unlike the if-chains
	 * above, which return an empty string.
	 */
	public static String getMemberTypeName(int memberType) {
		String memberTypeName = "";
		switch (memberType) {
		case 0:
			memberTypeName = "非本馆读者";
			break;
		case 1:
			memberTypeName = "本馆读者";
			break;
		case 2:
			memberTypeName = "图书馆馆员";
			break;
		case 3:
			memberTypeName = "政协委员";
			break;
		case 6:
			memberTypeName = "竞赛分类";
			break;
		default:
			memberTypeName = "未知类型";
		}
		return memberTypeName;
	}

	public static String getVisitPageName(int visitPageType) {
		String typeName = "";
		switch (visitPageType) {
		case 100:
			typeName = "书目查询";
			break;
		case 101:
			typeName = "登录读者空间";
			break;
		case 102:
			typeName = "政协培训首页";
			break;
		default:
			typeName = "未知类型名称";
		}
		return typeName;
	}

	/**
	 * 去除字符串中的SQL关键字和非法字符
	 * 
	 * @param input
	 * @return 处理后的字符串，input为null时返回空串
	 */
	public static String sqlValidate(String input) {
		if (input == null) {
			return "";
		}

		String lowerInput;

		String SqlStr1[] = { "and ", "exec ", "execute ", "insert ", "select ",
				"delete ", "update ", "drop ", " union ", " where ", " or " };
		String SqlStr2[] = { "*", "'", "--", "+", "//", "/", "%", "#" };

		// When the closing tag "</abc>" is present, everything from the first "<abc" onward is
		// dropped before filtering.
		if (input.indexOf("</abc>") != -1) {
			input = input.substring(0, input.indexOf("<abc"));
		}

		String previous;
		// Repeats until a pass changes nothing, because a removal can join fragments into a new
		// match: "seselect lect x" loses "select " and becomes "select x", which the next pass
		// reduces to "x". Each pass only deletes text, so the loop ends.
		do {
			previous = input;
			lowerInput = input.toLowerCase();
		for (int i = 0; i < SqlStr1.length; i++) {
			if (lowerInput.indexOf(SqlStr1[i]) >= 0) {
				// The keywords hold no regex metacharacters, so "(?i)" makes this a
				// case-insensitive literal removal. lowerInput is taken once per pass, so a match
				// created partway through a pass waits for the next pass.
				input = input.replaceAll("(?i)" + SqlStr1[i], "");
			}
		}
		for (int i = 0; i < SqlStr2.length; i++) {
			if (lowerInput.indexOf(SqlStr2[i]) >= 0) {
				input = input.replace(SqlStr2[i], "");
			}
		}
		} while (!input.equals(previous));

		return input;
	}

	public static void main(String[] args) {
	}
}
