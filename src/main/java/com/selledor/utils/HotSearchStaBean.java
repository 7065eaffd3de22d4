/*
 * Carries one keyword search statistic through plain getters and setters: the keyword, its search
 * count, the month in YYYY-MM form, an ID and a total.
 */
package com.selledor.utils;

public class HotSearchStaBean {
   private int hotID;//系统维护
   private String searchKey;//关键字
   private int searchCount;//搜索次数
   private String searchMonth;//YYYY-MM
   private int total;
   public int getHotID() {
	return hotID;
}
public void setHotID(int hotID) {
	this.hotID = hotID;
}
public String getSearchKey() {
	return searchKey;
}
public void setSearchKey(String searchKey) {
	this.searchKey = searchKey;
}
public int getSearchCount() {
	return searchCount;
}
public void setSearchCount(int searchCount) {
	this.searchCount = searchCount;
}
public String getSearchMonth() {
	return searchMonth;
}
public void setSearchMonth(String searchMonth) {
	this.searchMonth = searchMonth;
}
public int getTotal() {
	return total;
}
public void setTotal(int total) {
	this.total = total;
}

}
