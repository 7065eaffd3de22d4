<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %><%
	List<Map<String, Object>> list = (List<Map<String, Object>>) request.getAttribute("list");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>分馆借阅排行</title></head>
<body>
<h3>分馆借阅排行</h3>
<table border="1">
<tr><th>馆代码</th><th>分馆</th><th>借阅次数</th></tr>
<% for (Map<String, Object> row : list) { %><tr><td><%= row.get("libcode") %></td><td><%= row.get("name") %></td><td><%= row.get("c") %></td></tr>
<% } %></table>
<p><a href="ExtendServlet?action=borrowBookRanking&amp;viewMore=true">更多</a></p>
</body>
</html>
