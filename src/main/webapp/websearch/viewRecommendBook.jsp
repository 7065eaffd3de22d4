<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %><%
	List<Map<String, Object>> list = (List<Map<String, Object>>) request.getAttribute("list");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>推荐图书排行</title></head>
<body>
<h3>推荐图书排行</h3>
<table border="1">
<tr><th>书目记录号</th><th>题名</th><th>推荐次数</th></tr>
<% for (Map<String, Object> row : list) { %><tr><td><%= row.get("bookrecno") %></td><td><%= row.get("title") %></td><td><%= row.get("c") %></td></tr>
<% } %></table>
<p><a href="ExtendServlet?action=viewRecommendBook&amp;viewMore=true">更多</a></p>
</body>
</html>
