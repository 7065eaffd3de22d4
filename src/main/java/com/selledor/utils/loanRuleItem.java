/*
 * Holds one p_loanrule row as package-private fields. load fills them from the current ResultSet
 * row by column name. Int and double columns read 0 for SQL null, while timestamps stay null.
 */
package com.selledor.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * 借阅规则 (p_loanrule 的一行)
 */
class loanRuleItem
{
	String ruleno;
	String libcode;
	int rulestate;
	int mindate;
	int maxdate;
	int loannum;
	int losetype;
	int losefeetype;
	double loserate;
	double processing_fees;
	int renewtype;
	int renewnum;
	int renewdate;
	int cannotRenewDate;
	double maxfee;
	double overfee;
	int overrate;
	int overfree;
	int doublepaytype;
	double maxpayfeepreday;
	int overFeeCountType;
	int limit_cirtype_number;
	double rentfee;
	int renttype;
	int rentfeetype;
	Timestamp startdate;
	Timestamp enddate;
	Timestamp starttime;
	Timestamp endtime;

	/**
	 * Reads only the current row, so the caller must already have moved the cursor with next; each
	 * listed column must be in the result, or the getter throws SQLException.
	 */
	void load(ResultSet rs) throws SQLException
	{
		// ruleno is read as a string, and circRule copies it into circRuleItem.ruleno after load.
		ruleno = rs.getString("ruleno");
		libcode = rs.getString("libcode");
		rulestate = rs.getInt("rulestate");
		mindate = rs.getInt("mindate");
		maxdate = rs.getInt("maxdate");
		loannum = rs.getInt("loannum");
		losetype = rs.getInt("losetype");
		losefeetype = rs.getInt("losefeetype");
		loserate = rs.getDouble("loserate");
		processing_fees = rs.getDouble("processing_fees");
		renewtype = rs.getInt("renewtype");
		renewnum = rs.getInt("renewnum");
		renewdate = rs.getInt("renewdate");
		// The field is camel case but the column label is lowercase; JDBC matches column labels
		// without regard to case.
		cannotRenewDate = rs.getInt("cannotrenewdate");
		maxfee = rs.getDouble("maxfee");
		overfee = rs.getDouble("overfee");
		overrate = rs.getInt("overrate");
		overfree = rs.getInt("overfree");
		doublepaytype = rs.getInt("doublepaytype");
		maxpayfeepreday = rs.getDouble("maxpayfeepreday");
		overFeeCountType = rs.getInt("overfeecounttype");
		limit_cirtype_number = rs.getInt("limit_cirtype_number");
		rentfee = rs.getDouble("rentfee");
		renttype = rs.getInt("renttype");
		rentfeetype = rs.getInt("rentfeetype");
		startdate = rs.getTimestamp("startdate");
		enddate = rs.getTimestamp("enddate");
		starttime = rs.getTimestamp("starttime");
		endtime = rs.getTimestamp("endtime");
	}
}
