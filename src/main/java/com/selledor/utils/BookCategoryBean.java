/*
 * Plain holder for one statistics category row with id, parentID and name, filled by
 * BookCategoryDAOImplJDBC.getBean.
 */
package com.selledor.utils;

/**
 * book_stat_category 的一行：统计分类（目录）
 */
public class BookCategoryBean {

	private int id;
	/**
	 * getBean reads this with getInt, so a NULL parentid arrives as 0.
	 */
	private int parentID;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentID() {
		return parentID;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
