/*
 * Holds one shared JDBC implementation of each DAO interface, created once when the class loads
 * and handed out by static getters.
 */
package com.selledor.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DAOFactory {
	private static Log log = LogFactory.getLog(DAOFactory.class); // 定义日志

	private static BookCategoryDAO bookCategoryDAO = null;

	private static StaAnalyseDAO staAnalyseDAO = null;
	
	private static BookNotifyDAO boookNotifyDAO = null;
	
	private static ReserveANDPreLendNotifyDAO reserveANDPreLendNotifyDAO = null;

	private DAOFactory() {
	}

	static {
		// The static initializer runs before any getter can be called, so the getters do not
		// return null and every caller gets the same instance.
		bookCategoryDAO = new BookCategoryDAOImplJDBC();
		staAnalyseDAO = new StaAnalyseDAOImplJDBC();
		boookNotifyDAO = new BookNotifyDAOImplJDBC();
		reserveANDPreLendNotifyDAO = new ReserveANDPreLendNotifyDAOImplJDBC();
	}

	public static BookCategoryDAO getBookCategoryDAO() {
		return bookCategoryDAO;
	}
	
	public static StaAnalyseDAO getStaAnalyseDAO () {
		return staAnalyseDAO;
	}
	
	/**
	 * CommonUtil.isServiceRuleEnable reads loan rules through this instance.
	 */
	public static BookNotifyDAO getBookNotifyDAO(){
		return boookNotifyDAO;
	}
	
	public static ReserveANDPreLendNotifyDAO getReserveANDPreLendNotifyDAO(){
		return reserveANDPreLendNotifyDAO;
	}

}
