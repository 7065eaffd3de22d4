/*
 * Holds the circulation state for the reader currently being served: the reader id, the time that
 * reader was set, and whether the first loan, renewal and return have already happened for that
 * reader. Setting a different reader resets all of these and raises a reader-changed flag. A query
 * type can also be loaded per library from p_libpara.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 流通标识类
 */
public final class CircSign {
	private String rdid;
	private boolean isFirstLoaned;
	private boolean isFirstRenewed;
	private boolean isFirstReturned;
	private Calendar calStartTime;
	private boolean isReaderChanged;

	/**
	 * 输入证件类型
	 */
	private String inputCardType;

	/**
	 * calStartTime is set only in initReader, so setRdid must be called before this.
	 */
	public String getStartTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(this.calStartTime.getTime());
	}

	// 检索类型
	private String queryType;

	/**
	 * Stores whatever DbUtil.sqlSELECT returns for this library. On SQLException the previous
	 * value is kept. A null libcode ends up in the SQL string as the text null.
	 */
	public void setQueryType(Connection con,String libcode) {
		// 转义单引号，防止SQL注入
		String safeLibcode = libcode == null ? null : libcode.replace("'", "''");
		String sql = "select queryType from p_libpara where libcode='"+safeLibcode+"'";
		try {
			queryType = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public String getQueryType() {
		return this.queryType;
	}

	public boolean isReaderChanged() {
		return this.isReaderChanged;
	}

	private void initReader(String rdid) {
		// Only a switch away from an existing reader counts as a change. The very first reader
		// does not.
		if (this.rdid != null)
			this.isReaderChanged = true;
		this.rdid = rdid;
		this.isFirstLoaned = false;
		this.isFirstRenewed = false;
		this.isFirstReturned = false;
		this.calStartTime = Calendar.getInstance();
	}

	/** 设置读者证 */
	public void setRdid(String rdid) {
		// setRdid("A") on a new object starts reader A with no change flag. setRdid("B") resets
		// the state and raises the flag. Calling setRdid("B") again clears the flag. A null rdid
		// never replaces a reader already set.
		if ((this.rdid == null) || ((rdid != null) && !this.rdid.equals(rdid))) {
			initReader(rdid);
		} else if (this.isReaderChanged) {
			this.isReaderChanged = false;
		}
	}

	/** 获取读者证 */
	public String getRdid() {
		return this.rdid;
	}

	/** 获取外借操作状态：0-二次，1-首次。 */
	public byte getLoanState() {
		// Returns 1 once after each reader is set and 0 after that. The getRenewState and
		// getReturnState methods follow the same rule, each with its own flag.
		if (this.isFirstLoaned) {
			return 0;
		}

		this.isFirstLoaned = true;
		return 1;
	}

	/** 获取续借操作状态：0-二次，1-首次。 */
	public byte getRenewState() {
		if (this.isFirstRenewed) {
			return 0;
		}
		this.isFirstRenewed = true;
		return 1;
	}

	/** 获取还回操作状态：0-二次，1-首次。 */
	public byte getReturnState() {
		if (this.isFirstReturned) {
			return 0;
		}
		this.isFirstReturned = true;
		return 1;
	}

	/** 获取证件类型(指输入法、输入键盘) */
	public String getInputCardType() {
		return inputCardType;
	}

	/** 设置证件类型(指输入法、输入键盘) */
	public void setInputCardType(String inputCardType) {
		this.inputCardType = inputCardType;
	}
}
