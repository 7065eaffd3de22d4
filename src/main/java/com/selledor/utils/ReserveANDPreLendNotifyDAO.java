package com.selledor.utils;

import java.sql.Connection;
import java.util.Collection;

/**
 * Notification lookups on the caller's connection. The getBookBean overloads find a book by index
 * text or by item number.
 */
public interface ReserveANDPreLendNotifyDAO {

	public Collection getReserveNotifyRdidBeans(Connection con)
			throws DatabaseException;

	public Collection getPreLendNotifyRdidBeans(Connection con)
			throws DatabaseException;

	public BookLittleBean getBookBean(Connection con, String book_index)
			throws DatabaseException;

	public BookLittleBean getBookBean(Connection con, int itemno)
			throws DatabaseException;

	public Collection getReaderReserveNotifyBookBeans(Connection con,
			String rdid) throws DatabaseException;

	public Collection getReaderPreLendNotifyBookBeans(Connection con,
			String rdid) throws DatabaseException;
}
