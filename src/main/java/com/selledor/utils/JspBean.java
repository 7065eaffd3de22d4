/*
 * Wraps the UserSession stored under the session attribute "op" so JSP pages can test login and
 * privileges and read user fields. The session object is read once, in the constructor. The user
 * getters, and hasPriv with a non-blank name, dereference it, so they need isLogin to be true
 * first.
 */
package com.selledor.utils;

import javax.servlet.http.HttpSession;

/**
 * 用来在jsp页面实例化，方便使用权限的函数和属性
 */
public class JspBean {
	
	private UserSession us=null;

	public JspBean(HttpSession session){
		us=(UserSession)session.getAttribute("op");
	}

	public boolean isLogin()
	{
		if(us==null){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * A null or blank name counts as granted without consulting the session.
	 */
	public boolean hasPriv(String priv){
		if(priv==null) return true;
		if (priv.trim().equals("")) return true;
		else{
			return us.hasPriv(priv);
		}
	}

	/**
	 * Counts the names that pass hasPriv; a null array gives 0, and each blank entry counts as
	 * granted.
	 */
	public int hasPanel(String[] privs){
		int count = 0;
		if (privs == null || privs.equals("")) return count;
		else{
			for(int i = 0; i< privs.length; i++){
				if(hasPriv(privs[i])){
					count++;
				}
			}
		}
		return count;
	}
	
	public String getStyle(){
		return us.getStyle();
	}
	
	public String getLoginID(){
		return us.getLoginID();
	}
	
	public String getName(){
		return us.getName();
	}
	
	public String getLibcode(){
		return us.getLibcode();
	}
	
	public String getLibName(){
		return us.getLibName();
	}
	
	public String getIsDisplayName(){
		return us.getIsDisplayName();
	}
	
	/**
	 * 取得界面接口对应的控制数组
	 * @param typeStr 界面接口名
	 * @return 界面接口对应的控制数组，未知的接口名返回系统接口的数组
	 */
	public String[][] getInterFaceControl(String typeStr){
		// Unknown names fall back to SYSTEM_ARRAY; a null name throws NullPointerException.
		if(typeStr.equals("order")){
			return InterFaceControl.ORDER_ARRAY;
		}else if(typeStr.equals("catalog")){
			return InterFaceControl.CATALOG_ARRAY;
		}else if(typeStr.equals("asset")){
			return InterFaceControl.ASSET_ARRAY;
		}else if(typeStr.equals("loan")){
			return InterFaceControl.LOAN_ARRAY;
		}else if(typeStr.equals("series")){
			return InterFaceControl.SERIES_ARRAY;
		}else if(typeStr.equals("system")){
			return InterFaceControl.SYSTEM_ARRAY;
		}else if(typeStr.equals("additional")){
			return InterFaceControl.ADDITIONAL_ARRAY;
		}else{
			return InterFaceControl.SYSTEM_ARRAY;
		}
	}
}
