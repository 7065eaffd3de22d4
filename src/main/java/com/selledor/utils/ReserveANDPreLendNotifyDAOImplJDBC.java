/*
 * Reads the data behind reservation and pre-lend email notices over a JDBC connection supplied by
 * the caller, which these methods never close or commit. The two *NotifyRdidBeans queries list the
 * distinct readers, with email and library name, who have state-2 rows inside a recent time
 * window. The matching getReader*BookBeans methods then list one reader's rows in that same kind
 * of window. getBookBean turns a bookrecno or a barcode into catalogue details. Each window runs
 * from a configured number of days ago up to now; every call reloads LibraryConfig from the same
 * connection and recomputes the window from the clock.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class ReserveANDPreLendNotifyDAOImplJDBC implements ReserveANDPreLendNotifyDAO
{

	/**
	 * Looks up one biblios row by bookrecno and returns null when nothing matches; if several rows
	 * match, only the first is read. The finally block closes both objects. If prepareStatement
	 * throws, rs is still null, so its close raises a NullPointerException that the empty catch
	 * absorbs.
	 */
	public BookLittleBean getBookBean( Connection con, int bookRecno ) throws DatabaseException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sql = new StringBuffer( 512 );
		BookLittleBean bookBean = null;

		sql.append( "SELECT title,isbn,author,subject,publisher,summary FROM biblios WHERE bookrecno = ?" );

		try
		{
			pstmt = con.prepareStatement( sql.toString() );
			pstmt.setInt( 1, bookRecno );
			rs = pstmt.executeQuery();
			if ( rs.next() )
			{
				bookBean = new BookLittleBean();
				bookBean.setTitle( rs.getString( "title" ) );
				bookBean.setIsbn( rs.getString( "isbn" ) );
				bookBean.setAuthor( rs.getString( "author" ) );
				bookBean.setSubject( rs.getString( "subject" ) );
				bookBean.setPublisher( rs.getString( "publisher" ) );
				bookBean.setSummary( rs.getString( "summary" ) );
			}
		}
		catch ( SQLException sqle )
		{
			throw new DatabaseException( "Error executing SQL in ReserveANDPreLendNotifyDAOImplJDBC.getBookName(Connection,String)." + sqle );
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch ( Exception e )
			{}
			try
			{
				pstmt.close();
			}
			catch ( Exception e )
			{}
		}
		return bookBean;
	}

	/**
	 * Finds a copy by barcode in holding and joins it to its biblios record through bookrecno,
	 * filling the same fields as the bookrecno overload. Returns null when the barcode has no
	 * holding row or the join finds no record.
	 */
	public BookLittleBean getBookBean( Connection con, String barcode ) throws DatabaseException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sql = new StringBuffer( 512 );
		BookLittleBean bookBean = null;

		sql.append( "SELECT b.title,a.callno,b.isbn,b.author,b.subject,b.publisher,b.summary FROM holding a, biblios b WHERE a.barcode = ? AND a.bookrecno = b.bookrecno" );

		try
		{
			pstmt = con.prepareStatement( sql.toString() );
			pstmt.setString( 1, barcode );
			rs = pstmt.executeQuery();
			if ( rs.next() )
			{
				bookBean = new BookLittleBean();
				bookBean.setTitle( rs.getString( "title" ) );
				bookBean.setIsbn( rs.getString( "isbn" ) );
				bookBean.setAuthor( rs.getString( "author" ) );
				bookBean.setSubject( rs.getString( "subject" ) );
				bookBean.setPublisher( rs.getString( "publisher" ) );
				bookBean.setSummary( rs.getString( "summary" ) );
			}
		}
		catch ( SQLException sqle )
		{
			throw new DatabaseException( "Error executing SQL in ReserveANDPreLendNotifyDAOImplJDBC.getBookName(Connection,String)." + sqle );
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch ( Exception e )
			{}
			try
			{
				pstmt.close();
			}
			catch ( Exception e )
			{}
		}
		return bookBean;
	}

	/**
	 * Returns one PreLendNotifyBean per distinct combination of reader, library and email that has
	 * a prelendbook row in state 2 with handledate inside the window. Only reader-level fields are
	 * set; the book rows come from getReaderPreLendNotifyBookBeans. The result is an empty list,
	 * never null, when nobody is due a notice.
	 */
	public Collection getPreLendNotifyRdidBeans( Connection con ) throws DatabaseException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Collection rdidV = new ArrayList();
		PreLendNotifyBean preLendNotifyBean = null;
		StringBuffer sql = new StringBuffer( 512 );

		// Starts at one day, so a failed config load or a zero setting still gives a one-day
		// window; any exception from loading config is swallowed and this default is kept.
		int matureDay = 1;
		try
		{
			LibraryConfig.loadConfig( con );
			matureDay = LibraryConfig.getEmailPlendNotifyMatureDay();
			if( matureDay == 0 ) matureDay = 1;
		}
		catch( Exception e ) {}
		if( matureDay == 0 ) matureDay = 1;

		java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();

		String todayStr = "";
		String dateStr = "";
		long notifyTime = 0;

		todayStr = DateUtil.formatTime( today );
		// The window starts matureDay whole days of 86,400,000 ms before now. With matureDay 3
		// that is 259,200,000 ms earlier, so rows handled in the last 72 hours match.
		notifyTime = today.getTime() - ( 86400000 * matureDay );
		java.sql.Timestamp lastDate = new java.sql.Timestamp( notifyTime );
		dateStr = DateUtil.formatTime( lastDate );

		sql.append( "SELECT distinct a.rdid, r.rdname,r.rdlib, r.rdemail, b.name  FROM prelendbook a, reader r, p_libcode b " );
		// The bounds are concatenated into the SQL as text, so formatTime must produce text that
		// fits the yyyy-MM-dd hh24:mi:ss mask. BETWEEN includes both ends, and the statement has
		// no bind parameters.
		sql.append( " WHERE a.state = 2 AND (a.handledate BETWEEN TO_DATE('" + dateStr + "','yyyy-MM-dd hh24:mi:ss') AND TO_DATE('" + todayStr + "','yyyy-MM-dd hh24:mi:ss'))" );
		// The inner joins drop any reader with no reader row, or whose rdlib has no p_libcode
		// entry, so such readers get no notice.
		sql.append( " AND a.rdid=r.rdid AND r.rdlib = b.libcode" );

		try
		{
			pstmt = con.prepareStatement( sql.toString() );
			rs = pstmt.executeQuery();
			while ( rs.next() )
			{
				preLendNotifyBean = new PreLendNotifyBean();
				preLendNotifyBean.setRdid( rs.getString( "rdid" ) );
				preLendNotifyBean.setRdname( rs.getString( "rdname" ) );
				preLendNotifyBean.setRdlib( rs.getString( "rdlib" ) );
				preLendNotifyBean.setRdemail( rs.getString( "rdemail" ) );
				preLendNotifyBean.setRdlibName( rs.getString( "name" ) );
				rdidV.add( preLendNotifyBean );
			}
		}
		catch ( SQLException sqle )
		{
			throw new DatabaseException( "Error executing SQL in ReserveANDPreLendNotifyDAOImplJDBC.getPreLendNotifyRdidBeans." + sqle );
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch ( Exception e )
			{}
			try
			{
				pstmt.close();
			}
			catch ( Exception e )
			{}
		}
		return rdidV;
	}

	/**
	 * Works like getPreLendNotifyRdidBeans but reads reservation instead. The window comes from
	 * the reservation mature-day setting and is tested against duetime rather than handledate.
	 */
	public Collection getReserveNotifyRdidBeans( Connection con ) throws DatabaseException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Collection rdidV = new ArrayList();
		ReserveNotifyBean reserveNotifyBean = null;
		StringBuffer sql = new StringBuffer( 512 );
		int matureDay = 1;
		try
		{
			LibraryConfig.loadConfig( con );
			matureDay = LibraryConfig.getEmailResNotifyMatureDay();
            if( matureDay == 0 ) matureDay = 1;
		}
		catch( Exception e ) {}
        if( matureDay == 0 ) matureDay = 1;

		java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();

		String todayStr = "";
		String dateStr = "";
		long notifyTime = 0;

		todayStr = DateUtil.formatTime( today );
		notifyTime = today.getTime() - ( 86400000 * matureDay );
		java.sql.Timestamp lastDate = new java.sql.Timestamp( notifyTime );
		dateStr = DateUtil.formatTime( lastDate );

		sql.append( "SELECT distinct a.rdid, r.rdname,r.rdlib, r.rdemail, b.name  FROM reservation a, reader r, p_libcode b " );
		sql.append( " WHERE a.state = 2 AND (a.duetime BETWEEN TO_DATE('" + dateStr + "','yyyy-MM-dd hh24:mi:ss') AND TO_DATE('" + todayStr + "','yyyy-MM-dd hh24:mi:ss'))" );
		sql.append( " AND a.rdid=r.rdid AND r.rdlib = b.libcode" );

		try
		{
			pstmt = con.prepareStatement( sql.toString() );
			rs = pstmt.executeQuery();
			while ( rs.next() )
			{
				reserveNotifyBean = new ReserveNotifyBean();
				reserveNotifyBean.setRdid( rs.getString( "rdid" ) );
				reserveNotifyBean.setRdname( rs.getString( "rdname" ) );
				reserveNotifyBean.setRdlib( rs.getString( "rdlib" ) );
				reserveNotifyBean.setRdemail( rs.getString( "rdemail" ) );
				reserveNotifyBean.setRdlibName( rs.getString( "name" ) );
				rdidV.add( reserveNotifyBean );
			}
		}
		catch ( SQLException sqle )
		{
			throw new DatabaseException( "Error executing SQL in ReserveANDPreLendNotifyDAOImplJDBC.getReserveNotifyRdidBeans." + sqle );
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch ( Exception e )
			{}
			try
			{
				pstmt.close();
			}
			catch ( Exception e )
			{}
		}
		return rdidV;
	}

	/**
	 * Lists one reader's prelendbook rows in state 2 handled inside the window. The window is
	 * recomputed here, so it is shifted by however much time has passed since
	 * getPreLendNotifyRdidBeans ran. A row at the edge can therefore appear in one list but not
	 * the other.
	 */
	public Collection getReaderPreLendNotifyBookBeans( Connection con, String rdid ) throws DatabaseException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Collection preLendNotifyBookBeans = new ArrayList();
		StringBuffer sql = new StringBuffer( 512 );

		int matureDay = 1;
		try
		{
			LibraryConfig.loadConfig( con );
			matureDay = LibraryConfig.getEmailPlendNotifyMatureDay();
            if( matureDay == 0 ) matureDay = 1;
		}
		catch( Exception e ) {}
        if( matureDay == 0 ) matureDay = 1;

        java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();

        String todayStr = "";
		String dateStr = "";
		long notifyTime = 0;

		todayStr = DateUtil.formatTime( today );
		notifyTime = today.getTime() - ( 86400000 * matureDay );
		java.sql.Timestamp lastDate = new java.sql.Timestamp( notifyTime );
		dateStr = DateUtil.formatTime( lastDate );

		// TO_CHAR returns the dates as YYYY-MM-DD text, so the time of day is gone before the
		// value reaches the bean.
		sql.append( "SELECT barcode, expflag, expfee, locationflag, TO_CHAR(registerdate,'YYYY-MM-DD') as registerdate,TO_CHAR(maturedate,'YYYY-MM-DD') as maturedate  FROM prelendbook  " );
		sql.append( " WHERE rdid = ? AND state = 2 AND (handledate BETWEEN TO_DATE('" + dateStr + "','yyyy-MM-dd hh24:mi:ss') AND TO_DATE('" + todayStr + "','yyyy-MM-dd hh24:mi:ss'))" );

		try
		{
			pstmt = con.prepareStatement( sql.toString() );
			// rdid is the only bound parameter. A null rdid matches no rows, since rdid = NULL is
			// never true in SQL.
			pstmt.setString( 1, rdid );
			rs = pstmt.executeQuery();
			while ( rs.next() )
			{
				PreLendNotifyBean bean = new PreLendNotifyBean();
				bean.setBarcode( rs.getString( "barcode" ) );
				bean.setExpflag( rs.getInt( "expflag" ) );
				bean.setExpfee( rs.getDouble( "expfee" ) );
				bean.setLocationFlag( rs.getInt( "locationflag" ) );
				bean.setRegisterDate( rs.getString( "registerdate" ) );
				// JDBC matches column labels without regard to case, so matureDate finds the
				// maturedate alias.
				bean.setMatureDate( rs.getString( "matureDate" ) );
				preLendNotifyBookBeans.add( bean );
			}
		}
		catch ( SQLException sqle )
		{
			throw new DatabaseException( "Error executing SQL in ReserveANDPreLendNotifyDAOImplJDBC.getReaderPreLendNotifyBookBeans." + sqle );
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch ( Exception e )
			{}
			try
			{
				pstmt.close();
			}
			catch ( Exception e )
			{}
		}
		return preLendNotifyBookBeans;
	}

	/**
	 * Lists one reader's reservation rows in state 2 whose duetime is inside the window. Each
	 * becomes a ReserveNotifyBean carrying only book-level fields; its bookrecno can be passed to
	 * getBookBean(Connection,int) to get title details.
	 */
	public Collection getReaderReserveNotifyBookBeans( Connection con, String rdid ) throws DatabaseException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Collection reserveNotifyBookBeans = new ArrayList();
		StringBuffer sql = new StringBuffer( 512 );

		int matureDay = 1;
		try
		{
			LibraryConfig.loadConfig( con );
			matureDay = LibraryConfig.getEmailResNotifyMatureDay();
            if( matureDay == 0 ) matureDay = 1;
		}
		catch( Exception e ) {}
        if( matureDay == 0 ) matureDay = 1;

        java.sql.Timestamp today = DateUtil.getCurrentCNTimestamp();

        String todayStr = "";
		String dateStr = "";
		long notifyTime = 0;

		todayStr = DateUtil.formatTime( today );
		notifyTime = today.getTime() - ( 86400000 * matureDay );
		java.sql.Timestamp lastDate = new java.sql.Timestamp( notifyTime );
		dateStr = DateUtil.formatTime( lastDate );

		// The WHERE clause compares the full duetime timestamp, but the returned duetime is cut to
		// the day by TO_CHAR.
		sql.append( "SELECT bookrecno,TO_CHAR(resdate,'YYYY-MM-DD') as resdate,TO_CHAR(canceldate,'YYYY-MM-DD') as canceldate,TO_CHAR(dueTime,'YYYY-MM-DD') as duetime,barcode,returnlocal,pickuplocal  FROM reservation  " );
		sql.append( " WHERE rdid = ? AND state = 2 AND (duetime BETWEEN TO_DATE('" + dateStr + "','yyyy-MM-dd hh24:mi:ss') AND TO_DATE('" + todayStr + "','yyyy-MM-dd hh24:mi:ss'))" );

		try
		{
			pstmt = con.prepareStatement( sql.toString() );
			pstmt.setString( 1, rdid );
			rs = pstmt.executeQuery();
			while ( rs.next() )
			{
				ReserveNotifyBean bean = new ReserveNotifyBean();
				// getInt yields 0 when bookrecno is SQL NULL.
				bean.setBookRecno( rs.getInt( "bookrecno" ) );
				bean.setResDate( rs.getString( "resdate" ) );
				bean.setCancelDate( rs.getString( "canceldate" ) );
				bean.setDueTime( rs.getString( "duetime" ) );
				bean.setBarcode( rs.getString( "barcode" ) );
				bean.setReturnlocal( rs.getString( "returnlocal" ) );
				bean.setPickuplocal( rs.getString( "pickuplocal" ) );
				reserveNotifyBookBeans.add( bean );
			}
		}
		catch ( SQLException sqle )
		{
			throw new DatabaseException( "Error executing SQL in ReserveANDPreLendNotifyDAOImplJDBC.getReaderReserveNotifyBookBeans." + sqle );
		}
		finally
		{
			try
			{
				rs.close();
			}
			catch ( Exception e )
			{}
			try
			{
				pstmt.close();
			}
			catch ( Exception e )
			{}
		}
		return reserveNotifyBookBeans;
	}
}
