/*
 * One hot_label row, holding its id, pid and name behind plain accessors.
 */
package com.selledor.utils;

/**
 * hot_label 的一行：热词（目录）
 */
public class HotLableBean {

	private long id;
	private long pid;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
