package com.selledor.utils;

import java.sql.Connection;
import java.util.Collection;
import java.util.Vector;

/**
 * The Vector and Collection results are raw types, so callers must cast their elements.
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
	 * 获取应该发邮件的读者RDID集合
	 * @param con
	 * @param notifyType mature 到期提醒，overdue 逾期警告
	 * @return
	 * @throws DatabaseException
	 */
	Vector getAllNotifyRdids(Connection con,String notifyType) throws DatabaseException;
	
	String getBookName(Connection con,String barno) throws DatabaseException;
	
	Vector getAllReserveNotifyRdids(Connection con) throws DatabaseException;
	
	Collection getReaderNotifyBookBeans(Connection con,String rdid,String notifyType)throws DatabaseException; 
	
	int getReserveRdids(Connection con,String barno) throws DatabaseException;
	
	Collection getPserLoanBeans(Connection con,String libCode) throws DatabaseException; 
	
	PSerLoanBean getPserLoanBean(Connection con,String ruleNo) throws DatabaseException; 
	
	BookBean getBookBean( Connection con, String book_id) throws ObjectNotFoundException, DatabaseException;
	
	String getLocalName(Connection con,String local) throws DatabaseException;
}
