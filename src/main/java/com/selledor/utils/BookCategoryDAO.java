/*
 * Declares data-access operations for the book_stat_category table, library configuration, vendor
 * records and hot labels. Every method works on a Connection supplied by the caller and reports
 * failures through DatabaseException. Lookups by id can also throw ObjectNotFoundException.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collection;

/**
<abstract>
	BookCategoryDAO is a interface of access to the book_stat_category table. 
</abstract>
**/

public interface BookCategoryDAO {
	
	/**
	 * Interface fields are implicitly public, static and final, so every implementation shares
	 * this table name constant.
	 */
	static final String TABLE_NAME = "book_stat_category";
	void createVendorPing(Connection con,String bookno,String name,int state,int callsign,String ss,int code,String vendor,String codd,Timestamp firstdate,String levelname)throws DatabaseException;
	void deleteVendorPingu(Connection con, int id) throws DatabaseException, ObjectNotFoundException;
	
	BookCategoryBean getBean( Connection con, int id) throws ObjectNotFoundException, DatabaseException;

	/**
	 * 读取配置信息
	 * @param con
	 * @return
	 * @throws ObjectNotFoundException
	 * @throws DatabaseException
	 */
	LibraryConfigBean getLibraryConfigBean( Connection con) throws ObjectNotFoundException, DatabaseException;
	
	Collection getVendorPinguBeansLimit(Connection con,String libcode) throws DatabaseException;	
	Collection getVendorBeansLimit( Connection con, String libcode) throws DatabaseException;
	
	HotLableBean getHotLableBean( Connection con, long id) throws ObjectNotFoundException, DatabaseException;
}
