/*
 * Checks a binary license file against live database counts and the current date, and filters
 * users by IP address and login attempts. valid reads a record count and fixed 128-byte records,
 * compares the authorized branch and holding limits with row counts from p_libcode and holding,
 * then counts days past the expiry date. It leaves its verdict in static fields that
 * getLastMessage, isBigEdition and isLibcodeCanAdd read afterwards, so valid must run first. The
 * IP methods load allowed and denied address lists from p_iplimit, or from an operator's iplimit
 * column, and match the user address through isInRange and disassemble.
 */
package com.selledor.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpSession;

public class validUser {
	private static final String SESSION_LOGINTIMES = "LOGINTIMES";
	/**
	 * Text of the last verdict from valid; warnings are appended to it, blocking errors replace
	 * it. All these fields are static, so every instance shares them.
	 */
	private static String message = "";
	/**
	 * Last result of valid: 0 passed, 1 blocked, 2 passed with a warning.
	 */
	private static int code = -1;
	/**
	 * Authorized branch count taken from the first license record; it stays 0 until valid has run.
	 */
	private static int libCount = 0;
	/**
	 * holdCount and dateStr cache the holding row count for one formatted day.
	 */
	private static long holdCount = 0L;
	private static String dateStr = "";

	public String getLastMessage() {
		return message;
	}

	/**
	 * True only when the last valid call authorized more than 5 branches.
	 */
	public boolean isBigEdition() {
		if (libCount > 5)
			return true;
		return false;
	}

	/**
	 * Returns 1 to block use, 2 to allow with a warning in message, and 0 otherwise. Any I/O or
	 * parse failure also returns 1.
	 */
	public int valid(Connection con, String sFile) {
		int ret = 0;
		try {
			System.out.println("进行文件判断！");
			FileInputStream in = new FileInputStream(sFile);
			byte[] buf = new byte[256];
			// The first four bytes are a little-endian record count, with buf[0] as the lowest
			// byte.
			int rd = in.read(buf, 0, 4);
			int num = ((int) buf[0]) + ((int) buf[1]) * 256
					+ ((int) buf[2]) * 256 * 256 + ((int) buf[3]) * 256 * 256
					* 256;
			int libs = getCurrentLibs(con);
			long hlds = getCurrentHlds(con);
			int Libs = 0;
			long Hlds = 0L;
			long overday = 0L;
			for (int j = 0; j < num; j++) {
				rd = in.read(buf, 0, 128);
				// each 128-byte record is stored with its bytes inverted (255 - b)
				for (int i = 0; i < 127; i++) {
					byte x = (byte) (255 - getValue(buf[i]));
					buf[i] = x;
				}
				long day1 = getValue(buf[119]) + getValue(buf[120]) * 256L
						+ getValue(buf[121]) * 256L * 256L
						+ getValue(buf[122]) * 256L * 256L * 256L;
				long day2 = getValue(buf[123]) + getValue(buf[124]) * 256L
						+ getValue(buf[125]) * 256L * 256L
						+ getValue(buf[126]) * 256L * 256L * 256L;

				String sName = new String(buf, 0, getBytesLength(buf, 0, 18),
						"GB2312");
				String sLike = new String(buf, 18,
						getBytesLength(buf, 18, 100), "GB2312");
				// Record 0 holds the branch limit, with byte 117 high and byte 118 low, and the
				// expiry value; every later record adds its holding allowance.
				if (j == 0)
					Libs = getValue(buf[118]) + getValue(buf[117]) * 256;
				else
					Hlds += getValue(buf[117]) * 256 + getValue(buf[118]);
				if (j == 0)
					overday = day2;
			}
			in.close();
			message = "";
			libCount = Libs;
			if (libs > Libs) {
				message = "分馆数量超过授权数量" + Libs + "，不能继续使用！\n";
				ret = 1;
				code = ret;
				return ret;
			}
			// Hlds counts units of 10000 volumes with 5000 of grace. With Hlds = 3, more than
			// 35000 holdings blocks use and 30001 to 35000 only warns.
			if (hlds > Hlds * 10000L + 5000L) {
				message = "馆藏数量超过授权数(" + Hlds * 10000L + "册)，不能继续使用！\n";
				ret = 1;
				code = ret;
				return ret;
			}
			if (hlds > Hlds * 10000L) {
				message += "馆藏数量超过授权数(" + Hlds * 10000L
						+ "册)，即将不能继续使用！\n请尽快和开发商联系！\n";
				code = 2;
			}
			GregorianCalendar curgc = new GregorianCalendar();
			// overday is read as yyyymmdd; the month gets 1 subtracted because GregorianCalendar
			// months start at 0.
			int year = (int) (overday / 10000L);
			int mon = (int) ((overday % 10000L / 100L)) - 1;
			int day = (int) (overday % 100L);
			GregorianCalendar overgc = new GregorianCalendar(year, mon, day);

			long days = getDaysInRange(overgc, curgc);
			// More than 50 days past expiry blocks use; 1 to 50 days only warns.
			if (days > 50L) {
				message = "已超过授权终止日期" + days + "日，不能继续使用！\n请尽快和销售商联系！\n";
				ret = 1;
				code = ret;
				return ret;
			}
			if (days > 0L) {
				message += "已超过授权终止日期" + days + "日，即将不能继续使用！\n请尽快和销售商联系！\n";
				code = 2;
			}
			// A warning recorded above in code returns 2 here instead of 0.
			if (code == 2) {
				return code;
			}
		} catch (IOException ie) {
			message = "打开授权文件失败！";
			ret = 1;
			code = ret;
			return ret;
		} catch (Exception ce) {
			message = "其他错误！";
			ret = 1;
			code = ret;
			return ret;
		}

		code = 0;
		return ret;
	}

	protected int getCurrentLibs(Connection con) throws SQLException {
		String sql = "SELECT COUNT(*) FROM p_libcode";
		String libs = DbUtil.sqlSELECT(con, sql);
		return getInt(libs);
	}

	/**
	 * Allows adding a branch only while the authorized count from valid exceeds the current
	 * p_libcode rows; an SQL error refuses.
	 */
	public boolean isLibcodeCanAdd(Connection con) {
		try {
			int hasLib = getCurrentLibs(con);
			if (libCount <= hasLib)
				return false;
		} catch (SQLException sqle) {
			System.out.println(
					"The method isLibcodeCanAdd for class validUser throws SQLException:"
							+ sqle);
			return false;
		}

		return true;
	}

	protected long getCurrentHlds(Connection con) throws SQLException {
		String tmpDateStr = DateUtil.formatDate(new java.util.Date());
		// The cached count is reused only on the same day and only when it is positive, so a zero
		// count is queried again on every call.
		if ((tmpDateStr.equals(dateStr)) && (holdCount > 0L)) {
			return holdCount;
		}
		dateStr = tmpDateStr;
		String sql = "SELECT COUNT(*) FROM holding";
		String hlds = DbUtil.sqlSELECT(con, sql);
		holdCount = getLong(hlds);

		return holdCount;
	}

	/**
	 * Null or blank text gives 0; other non-numeric text throws NumberFormatException, which valid
	 * turns into its generic error.
	 */
	private int getInt(String str) {
		if (str == null)
			return 0;
		str = str.trim();
		if (str.length() == 0)
			return 0;
		return Integer.parseInt(str);
	}

	private long getLong(String str) {
		if (str == null)
			return 0L;
		str = str.trim();
		if (str.length() == 0)
			return 0L;
		return Long.parseLong(str);
	}

	/**
	 * Reads a byte as unsigned, e.g. -1 becomes 255.
	 */
	protected int getValue(byte b) {
		if (b < 0)
			return 256 + b;
		return b;
	}

	/**
	 * len is an absolute end index, not a count; copying stops early at the first zero byte, and
	 * each byte becomes one char.
	 */
	protected String getString(byte[] bs, int off, int len) {
		StringBuffer buffer = new StringBuffer();
		for (int i = off; i < len; i++) {
			if (bs[i] == 0)
				break;

			buffer.append((char) bs[i]);
		}
		return buffer.toString();
	}

	/**
	 * maxlen is an absolute end index. For off 18 and maxlen 100 at most 82 bytes are counted,
	 * stopping at the first zero.
	 */
	protected int getBytesLength(byte[] bs, int off, int maxlen) {
		int i = off;
		for (; (i < maxlen) && (bs[i] != 0); i++)
			;

		return i - off;
	}

	int getDaysInRange(long lowerTime, long upperTime) {
		// Integer division truncates, so 36 hours gives 1 day, and an upper time before the lower
		// gives a negative result.
		Long result = new Long((upperTime - lowerTime) / 86400000L);
		return result.intValue();
	}

	int getDaysInRange(Date lwDate, Date upDate) {
		GregorianCalendar upGc = new GregorianCalendar();
		GregorianCalendar lwGc = new GregorianCalendar();
		upGc.setTime(upDate);
		lwGc.setTime(lwDate);
		return getDaysInRange(lwGc, upGc);
	}

	/**
	 * Both calendars are changed in place before their millisecond values are subtracted.
	 */
	int getDaysInRange(GregorianCalendar lwGc, GregorianCalendar upGc) {
		normalCalendar(lwGc);
		normalCalendar(upGc);

		return getDaysInRange(lwGc.getTimeInMillis(),
				upGc.getTimeInMillis());
	}

	GregorianCalendar normalCalendar(GregorianCalendar gc) {
		// The fields 10, 12, 13 and 14 are Calendar.HOUR, MINUTE, SECOND and MILLISECOND.
		gc.set(10, 0);
		gc.set(12, 0);
		gc.set(13, 0);
		gc.set(14, 0);

		return gc;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("start");
		DbConnectionCache db = DbConnectionCache.getInstance();
		Connection con = db.getConnection();
		validUser vu = new validUser();
		// Runs the IP check for the IPv4 loopback address with no branch filter.
		System.out.println("是否允许"
				+ vu.isIpAvailability(con, "127.0.0.1", ""));
		con.close();
		System.out.println("end");
	}

	/**
	 * Increments a per-session counter on every call and returns true only for the first three
	 * calls. On the fourth call the stored value is "3", so the result is false.
	 */
	public boolean isUnderLoginTimes(HttpSession session) {
		boolean bIsUnderLoginTimes = false;
		String loginTimeStr = (String) session
				.getAttribute(SESSION_LOGINTIMES);
		if (loginTimeStr == null)
			loginTimeStr = "0";
		int loginTimes = Integer.parseInt(loginTimeStr);
		loginTimeStr = String.valueOf(loginTimes + 1);
		session.setAttribute(SESSION_LOGINTIMES,
				loginTimeStr);
		if (loginTimes < 3) {
			bIsUnderLoginTimes = true;
		}

		return bIsUnderLoginTimes;
	}

	public boolean isIpAvailability(Connection con, String userIp,
			String userLib) {
		boolean isAvailability = false;
		try {
			// limittype 1 rows form the allow list and limittype 0 rows the deny list, each
			// optionally narrowed to one libcode with quotes doubled.
			String sql = "select ipaddress from p_iplimit where limittype=1";
			if ((userLib != null) && (!(userLib.equals(""))))
				sql = sql + " and libcode='" + userLib.replace("'", "''") + "'";
			BulkTable permission = DbUtil.btQuery(con, 0, 0, sql);

			sql = "select ipaddress from p_iplimit where limittype=0";
			if ((userLib != null) && (!(userLib.equals(""))))
				sql = sql + " and libcode='" + userLib.replace("'", "''") + "'";
			BulkTable forbidden = DbUtil.btQuery(con, 0, 0, sql);

			// With both lists empty everyone passes. Otherwise a non-empty allow list must contain
			// the IP, and the deny list is still checked even for allowed addresses.
			if ((permission.getRowCounts() == 0)
					&& (forbidden.getRowCounts() == 0))
				isAvailability = true;
			else if ((permission.getRowCounts() != 0)
					&& (!(isIpPermission(userIp, permission)))) {
				return isAvailability;
			} else if (isIpForbidden(userIp, forbidden)) {
				return isAvailability;
			}
			isAvailability = true;
		} catch (SQLException sqle) {
			System.out.println("Valid IP Address is Error!");
		} catch (RuntimeException re) {
			System.out.println("Valid IP Address is Error!");
		}

		return isAvailability;
	}

	public boolean isUserRightIp(Connection con, String userIp,
			String loginid) {
		boolean isRightIp = false;
		String res = "";
		try {
			res = DbUtil
					.sqlSELECT(con,
							"select iplimit from p_operator where loginid='"
									+ String.valueOf(loginid).replace("'", "''") + "'");
		} catch (SQLException sqle) {
			System.out
					.println("The method isUserRightIp for class validUser throws SQLException :"
							+ sqle);
			return isRightIp;
		}

		// An empty, null or "-1" iplimit means the operator may log in from any address.
		if ((res == null) || (res.trim().equals(""))
				|| (res.trim().equals("-1"))) {
			isRightIp = true;
		} else {
			BulkTable rightIp = new BulkTable();
			RowHash tmpRow = null;

			// Entries separated by semicolons are turned into "ipaddress" rows so that
			// isIpPermission can match them like p_iplimit rows.
			String[] ipArr = res.split(";");
			for (int i = 0; i < ipArr.length; i++) {
				if ((ipArr[i] == null) || (ipArr[i].equals("")))
					continue;
				tmpRow = new RowHash();
				tmpRow.put("ipaddress", ipArr[i]);
				rightIp.putValueByRow(tmpRow);
			}

			try {
				if (isIpPermission(userIp, rightIp)) {
					isRightIp = true;
				}
			} catch (RuntimeException re) {
				System.out.println("Valid IP Address is Error!");
			}
		}

		return isRightIp;
	}

	private boolean isIpPermission(String userIp, BulkTable permissionIpBt) {
		boolean isPermission = false;
		// The IPv6 loopback literal is always permitted, and in isIpForbidden it is never
		// forbidden.
		if (userIp.equals("0:0:0:0:0:0:0:1")) {
			return true;
		}

		String ipRange = "";
		for (int i = 0; i < permissionIpBt.getRowCounts(); i++) {
			ipRange = (String) permissionIpBt.getValue(i, "ipaddress");
			if ((ipRange == null) || (ipRange.equals("")))
				continue;
			if (isInRange(userIp, ipRange)) {
				isPermission = true;
				break;
			}
		}

		return isPermission;
	}

	private boolean isIpForbidden(String userIp, BulkTable forbiddenIpBt) {
		boolean isForbidden = false;

		String ipRange = "";
		if (userIp.equals("0:0:0:0:0:0:0:1")) {
			return isForbidden;
		}
		for (int i = 0; i < forbiddenIpBt.getRowCounts(); i++) {
			ipRange = (String) forbiddenIpBt.getValue(i, "ipaddress");
			if (!((ipRange == null) || (ipRange.equals("")))) {
				if (isInRange(userIp, ipRange)) {
					isForbidden = true;
					break;
				}
			}
		}
		return isForbidden;
	}

	private boolean isInRange(String userIp, String ipRangeStr) {
		boolean isIn = true;
		int n = ipRangeStr.indexOf("-");
		if ((ipRangeStr == null) || (ipRangeStr.equals(""))) {
			isIn = false;
			return isIn;
		}

		if (n == -1) {
			int[] uerIpArr = disassemble(userIp, ".");
			int[] ipRangeStrArr = disassemble(ipRangeStr, ".");
			for (int i = 0; i < uerIpArr.length; i++) {
				if (uerIpArr[i] != ipRangeStrArr[i]) {
					isIn = false;
				}
			}
			return isIn;
		}
		String str1 = ipRangeStr.substring(0, n);
		String str2 = ipRangeStr.substring(n + 1);
		int[] startIP = new int[4];
		int[] endIP = new int[4];
		int[] testIP = new int[4];
		startIP = disassemble(str1, ".");
		endIP = disassemble(str2, ".");
		testIP = disassemble(userIp, ".");
		for (int i = 0; i < 4; i++) {
			if ((startIP[i] <= testIP[i]) && (endIP[i] >= testIP[i]))
				continue;
			isIn = false;
			break;
		}
		return isIn;
	}

	/**
	 * Splits into exactly four integers. Fewer separators or non-numeric parts throw a runtime
	 * exception, which the callers catch as no match.
	 */
	private int[] disassemble(String str, String strch) {
		int[] a = new int[4];
		int nNext = 0;
		int nPre = 0;
		nNext = str.indexOf(strch, nPre);
		for (int i = 0; i < 3; i++) {
			a[i] = Integer.parseInt(str.substring(nPre, nNext));
			nPre = nNext + 1;
			nNext = str.indexOf(strch, nPre);
		}
		a[3] = Integer.parseInt(str.substring(nPre, str.length()));

		return a;
	}

	public static String getVersion() {
		// This fallback string is returned when no connection or query succeeds.
		String version = "1.2.0 #20050808";
		Connection con = null;
		DbConnectionCache cp = null;
		try {
			cp = DbConnectionCache.getInstance();
			con = cp.getConnection();
			// Oracle syntax joins the version columns into "v.s.u #YYYYMMDD" and takes a single
			// row.
			String sql = "select VERSION||'.'||SUBVERSION||'.'||UPDVERSION||' #'||to_char(RELEASEDATE,'YYYYMMDD') from p_version where rownum<2";
			version = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException sqle) {
			System.out
					.println("The method getVersion for class validUser Throws sqlSELECT:"
							+ sqle.toString());
		} catch (Exception e) {
			System.out
					.println("The method getVersion for class validUser Throws Exception:"
							+ e.toString());
		} finally {
			// The connection opened here is always closed, even after a failure.
			try {
				if ((con != null) && (!(con.isClosed())))
					con.close();
			} catch (SQLException sqle) {
			}
		}
		return version;
	}
}
