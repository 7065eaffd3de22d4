/*
 * JDBC queries for statistics categories, hot labels, the library configuration, vendors and
 * vendor ratings. Each method uses the caller's connection and never closes it. Statements close
 * through try-with-resources, which also closes their result sets. SQL failures become
 * DatabaseException, and a missing row becomes ObjectNotFoundException, which leaves the try
 * unchanged because it is not an SQLException. The list methods return rows as RowHash maps keyed
 * by lower-case column label.
 */
package com.selledor.utils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * BookCategoryDAO 的JDBC实现：统计分类、热词、系统配置（library_config）、书商评估（vendor_pingu）
 */
public class BookCategoryDAOImplJDBC implements BookCategoryDAO {

	public BookCategoryBean getBean(Connection con, int id) throws ObjectNotFoundException, DatabaseException {
		// TABLE_NAME is not declared in this class, so it comes from the BookCategoryDAO
		// interface; only the first row read is used.
		try (PreparedStatement ps = con.prepareStatement("select id,parentid,name from " + TABLE_NAME + " where id=?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new ObjectNotFoundException("book_stat_category id=" + id);
			}
			BookCategoryBean bean = new BookCategoryBean();
			bean.setId(rs.getInt("id"));
			bean.setParentID(rs.getInt("parentid"));
			bean.setName(rs.getString("name"));
			return bean;
		} catch (SQLException e) {
			throw new DatabaseException(e.toString());
		}
	}

	public HotLableBean getHotLableBean(Connection con, long id) throws ObjectNotFoundException, DatabaseException {
		try (PreparedStatement ps = con.prepareStatement("select id,pid,name from hot_label where id=?")) {
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new ObjectNotFoundException("hot_label id=" + id);
			}
			HotLableBean bean = new HotLableBean();
			bean.setId(rs.getLong("id"));
			bean.setPid(rs.getLong("pid"));
			bean.setName(rs.getString("name"));
			return bean;
		} catch (SQLException e) {
			throw new DatabaseException(e.toString());
		}
	}

	/**
	 * library_config 的第一行；列名与 LibraryConfigBean 的属性同名（不分大小写）
	 */
	public LibraryConfigBean getLibraryConfigBean(Connection con) throws ObjectNotFoundException, DatabaseException {
		// order by id makes the lowest-id row the configuration; later rows are ignored.
		try (PreparedStatement ps = con.prepareStatement("select * from library_config order by id")) {
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new ObjectNotFoundException("library_config");
			}
			LibraryConfigBean bean = new LibraryConfigBean();
			ResultSetMetaData md = rs.getMetaData();
			// Every public one-argument method whose name starts with "set" is matched against the
			// column labels, ignoring case. A setter setXyz(String) would take column XYZ through
			// getString, and an int setter takes getInt. Columns without a setter and setters
			// without a column are skipped.
			for (Method m : LibraryConfigBean.class.getMethods()) {
				if (!m.getName().startsWith("set") || m.getParameterCount() != 1) {
					continue;
				}
				String prop = m.getName().substring(3);
				for (int i = 1; i <= md.getColumnCount(); i++) {
					if (md.getColumnLabel(i).equalsIgnoreCase(prop)) {
						if (m.getParameterTypes()[0] == int.class) {
							m.invoke(bean, rs.getInt(i));
						} else {
							m.invoke(bean, rs.getString(i));
						}
					}
				}
			}
			return bean;
		} catch (SQLException e) {
			throw new DatabaseException(e.toString());
		} catch (ReflectiveOperationException e) {
			// Failures from invoke are wrapped the same way as SQL errors.
			throw new DatabaseException(e.toString());
		}
	}

	public void createVendorPing(Connection con, String libcode, String vendorCode, int orderNum, int checkNum,
			String timeScope, int rating, String content, String opername, Timestamp createTime, String ratio)
			throws DatabaseException {
		// id comes from the sequence vendor_pingu_sq; the ten placeholders are bound in the column
		// order of the insert.
		String sql = "insert into vendor_pingu(id,libcode,vendor_code,order_num,check_num,time_scope,rating,content,opername,create_time,ratio)"
				+ " values(vendor_pingu_sq.nextval,?,?,?,?,?,?,?,?,?,?)";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, libcode);
			ps.setString(2, vendorCode);
			ps.setInt(3, orderNum);
			ps.setInt(4, checkNum);
			ps.setString(5, timeScope);
			ps.setInt(6, rating);
			ps.setString(7, content);
			ps.setString(8, opername);
			ps.setTimestamp(9, createTime);
			ps.setString(10, ratio);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new DatabaseException(e.toString());
		}
	}

	public void deleteVendorPingu(Connection con, int id) throws DatabaseException, ObjectNotFoundException {
		try (PreparedStatement ps = con.prepareStatement("delete from vendor_pingu where id=?")) {
			ps.setInt(1, id);
			// A count of 0 means no row had that id and is reported as ObjectNotFoundException.
			if (ps.executeUpdate() == 0) {
				throw new ObjectNotFoundException("vendor_pingu id=" + id);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e.toString());
		}
	}

	/**
	 * 书商评估行（列名->值），limit 为页面拼好的条件
	 */
	public Collection getVendorPinguBeansLimit(Connection con, String limit) throws DatabaseException {
		// limit is appended as the WHERE condition unchanged, and the newest ratings come first.
		return rows(con, "select * from vendor_pingu" + where(limit) + " order by create_time desc");
	}

	public Collection getVendorBeansLimit(Connection con, String limit) throws DatabaseException {
		return rows(con, "select * from vendor" + where(limit) + " order by vendorno");
	}

	private static String where(String limit) {
		// Null or blank gives no WHERE, while "libcode='A'" gives " where libcode='A'".
		return limit == null || limit.trim().equals("") ? "" : " where " + limit;
	}

	private static Collection rows(Connection con, String sql) throws DatabaseException {
		Collection list = new ArrayList();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				RowHash row = new RowHash();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Values are whatever getObject returns for each column type; a query with no
					// rows gives an empty list.
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				list.add(row);
			}
			return list;
		} catch (SQLException e) {
			throw new DatabaseException(e.toString());
		}
	}
}
