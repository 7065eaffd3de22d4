/*
 * Joins each p_cirrule row with its p_loanrule by ruleno and stores one circRuleItem per match.
 * Each item keeps the cirrule keys together with the full loan rule.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * 流通规则矩阵 (p_cirrule) 与其借阅规则 (p_loanrule)
 */
class circRule
{
	Vector _vlocalRules = new Vector();

	boolean loadCircRules(Connection con) throws SQLException
	{
		Statement st = con.createStatement();
		try {
			// c.libcode is aliased cr_libcode because l.* also brings a libcode column, which
			// loanRuleItem.load reads as the loan rule's own.
			ResultSet rs = st.executeQuery("select c.libcode cr_libcode,c.readertype,c.cirtype,c.localcode,l.* "
					+ "from p_cirrule c,p_loanrule l where c.ruleno=l.ruleno");
			while (rs.next()) {
				circRuleItem item = new circRuleItem();
				item.libcode = rs.getString("cr_libcode");
				item.readertype = rs.getString("readertype");
				item.cirtype = rs.getString("cirtype");
				item.localcode = rs.getString("localcode");
				item.lrItem.load(rs);
				item.ruleno = item.lrItem.ruleno;
				_vlocalRules.add(item);
			}
			rs.close();
		} finally {
			st.close();
		}
		return true;
	}
}
