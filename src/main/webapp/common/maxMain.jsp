<%@ page contentType="text/html; charset=UTF-8" import="com.selledor.utils.UserSession" %><%
	UserSession us = (UserSession) session.getAttribute("op");
	if (us == null) {
		response.sendRedirect("noLogin.html");
		return;
	}
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>图书馆管理系统</title></head>
<body>
<p><%= us.getLibName() %>（<%= us.getLibcode() %>） <%= us.getName() %>（<%= us.getLoginID() %>）</p>
<ul>
<li><a href="../admin/SysOperator?cmdACT=listROLES&amp;mod=oneXSL&amp;xsl=listROLES.xsl">角色管理</a></li>
<li><a href="../admin/SysOperator?cmdACT=listOPERATORS&amp;mod=oneXSL&amp;xsl=listOPERATORS.xsl">操作员管理</a></li>
<li><a href="../admin/SysLib?cmdACT=listLIBCODE&amp;mod=oneXSL&amp;xsl=listLIBCODE.xsl">分馆管理</a></li>
<li><a href="../admin/SysLib?cmdACT=listLOCAL&amp;mod=oneXSL&amp;xsl=listLOCAL.xsl">馆藏地点管理</a></li>
</ul>
</body>
</html>
