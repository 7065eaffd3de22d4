<%@ page contentType="text/html; charset=UTF-8" import="com.selledor.utils.UserSession" %><%
	UserSession us = (UserSession) session.getAttribute("op");
	if (us == null) {
		response.sendRedirect("noLogin.html");
		return;
	}
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>图书馆管理系统</title></head>
<body><p><%= us.getLibName() %>（<%= us.getLibcode() %>） <%= us.getName() %>（<%= us.getLoginID() %>）</p></body>
</html>
