package com.selledor.utils;

import java.sql.Connection;
import java.util.Collection;
import java.util.Vector;

/**
 * The Vector and Collection results are raw types, so callers must cast their elements. Dates such
 * as lastcheckdate and loandate are passed as Strings.
 */
public interface BookNotifyDAO {
	/**
	 * 根据读者id获取读者的bean
	 * @param con
	 * @param rdid
	 * @return
	 * @throws DatabaseException
	 */
	BookNotifyBean getReader(Connection con,String rdid) throws DatabaseException; 
	/**
	 * 按图书条码获取所有当前该图书的处于预约状态的分号
	 * @param con
	 * @param barno
	 * @return
	 * @throws DatabaseException
	 */
	Vector getAllNotifyRdids(Connection con,String barno) throws DatabaseException;
	
	String getBookName(Connection con,String barno) throws DatabaseException;
	
	Vector getAllReserveNotifyRdids(Connection con) throws DatabaseException;
	
	Collection getReaderNotifyBookBeans(Connection con,String rdid,String lastcheckdate)throws DatabaseException; 
	
	int getReserveRdids(Connection con,String barno) throws DatabaseException;
	
	Collection getPserLoanBeans(Connection con,String loandate) throws DatabaseException; 
	
	PSerLoanBean getPserLoanBean(Connection con,String barno) throws DatabaseException; 
	
	BookBean getBookBean( Connection con, String book_id) throws ObjectNotFoundException, DatabaseException;
	
	String getLocalName(Connection con,String local) throws DatabaseException;
}
