/*
 * Plain mutable holder for one session's binding values, all kept as strings and exposed through
 * getters and setters without validation.
 */
package com.selledor.utils;

public final class BindSession {

	// 馆代码
	String local;

	// 分编
	String cirtype;

	// 批次号
	String batchno;

	// 费用
	String bindcost;
String regno;
	// 馆藏属性
	String booksource;

	// 供货商
	String vendorno;
	// 装订信息
	String bindinfo;
	// 册数
	String bindcopys;
String currency;
	public String getRegno() {
		return regno;
	}

	public void setRegno(String regno) {
		this.regno = regno;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	// resets every field except regno to an empty string
	public void BindSession() {
		// BindSession() is an ordinary void method, not a constructor, so a new instance keeps
		// every field null until it is called explicitly.
		local = "";
		cirtype = "";
		batchno = "";
		bindcost = "";
		booksource = "";
		vendorno = "";
		bindinfo = "";
		bindcopys = "";
		currency = "";
	}

	public void setLocal(String in) {
		local = in;
	}

	public String getLocal() {
		return local;
	}

	public void setCirtype(String in) {
		cirtype = in;
	}

	public String getCirtype() {
		return cirtype;
	}

	public void setBatchno(String in) {
		batchno = in;
	}

	public String getBatchno() {
		return batchno;
	}

	public void setBindcost(String in) {
		bindcost = in;
	}

	public String getBindcost() {
		return bindcost;
	}

	public String getBooksource() {
		return booksource;
	}

	public void setBooksource(String in) {
		booksource = in;
	}

	public String getVendorno() {
		return vendorno;
	}

	public void setVendorno(String in) {
		vendorno = in;
	}

	public String getBindinfo() {
		return bindinfo;
	}

	public void setBindinfo(String in) {
		bindinfo = in;
	}

	/**
	 * Reads the bindcopys field even though the accessor is named BindCopies.
	 */
	public String getBindCopies() {
		return bindcopys;
	}

	public void setBindCopies(String in) {
		bindcopys = in;
	}
}
