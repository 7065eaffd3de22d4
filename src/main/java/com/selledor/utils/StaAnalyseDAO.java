package com.selledor.utils;

import java.sql.Connection;
import java.util.Collection;

/**
 * Every method works on the Connection passed in and reports failures as DatabaseException.
 * deleteHotSearch is overloaded: the String form removes records by name, the int form removes
 * the record with that id.
 */
public interface StaAnalyseDAO {
	/**
	 * 判断是否存在需要更新的热门搜索记录
	 * */
	public boolean findHotSearch(Connection conn, String name, String month)
			throws DatabaseException;

	/**
	 * 新增热门搜索记录
	 * */
	public void createHotSearch(Connection conn, String keywords)
			throws DatabaseException;

	/**
	 * 更新热门搜索记录
	 * */
	public void increaseHotCount(Connection conn, String name, String month)
			throws DatabaseException;

	/**
	 * 清除指定中文名称的热门搜索记录
	 * */
	public void deleteHotSearch(Connection conn, String name)
			throws DatabaseException;

	/**
	 * 新增用户访问记录
	 * */
	public void createVisitDetail(Connection conn, String memberName, String ip,
			String area, String os, String browserName,
			int visitPageType) throws DatabaseException;

	/**
	 * 查询访问记录条数
	 * */
	public int getNumberOfVisitDetailBeans(Connection conn, String condition)
			throws DatabaseException;

	/**
	 * 查询访问记录列表
	 * */
	public Collection getVisitDetailBeans(Connection conn, int offset,int rowsToReturn, String condition)
			throws DatabaseException;

	/**
	 * 查询访问统计
	 * */
	public Collection getVisitPageStaBeans(Connection conn, int staType,
			String condition) throws DatabaseException;

	/**
	 * 查询热门搜索词统计
	 * */
	public Collection getHotSearchStaBeans(Connection conn, String condition)
			throws DatabaseException;

	/**
	 * 按编号删除热门搜索记录
	 * */
	public void deleteHotSearch(Connection conn, int hotID)
			throws DatabaseException;
}
