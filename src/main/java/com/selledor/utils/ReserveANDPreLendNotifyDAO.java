package com.selledor.utils;

import java.sql.Connection;
import java.util.Collection;

/**
 * Notification lookups on the caller's connection. The getBookBean overloads find a book by
 * barcode or by record number.
 */
public interface ReserveANDPreLendNotifyDAO {

	public Collection getReserveNotifyRdidBeans(Connection con)
			throws DatabaseException;

	public Collection getPreLendNotifyRdidBeans(Connection con)
			throws DatabaseException;

	public BookLittleBean getBookBean(Connection con, String barcode)
			throws DatabaseException;

	public BookLittleBean getBookBean(Connection con, int bookRecno)
			throws DatabaseException;

	public Collection getReaderReserveNotifyBookBeans(Connection con,
			String rdid) throws DatabaseException;

	public Collection getReaderPreLendNotifyBookBeans(Connection con,
			String rdid) throws DatabaseException;
}
