<%@ page contentType="text/html; charset=UTF-8" import="com.selledor.utils.Pager" %><%
	Pager pager = (Pager) request.getAttribute("pager");
	String qp = (String) request.getAttribute("qp");
	String qpt = (String) request.getAttribute("qpt");
	if (qp == null) qp = "";
	if (qpt == null) qpt = "";
	String sql = pager.getSql().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>新书推荐</title></head>
<body>
<h3>近180天入藏的图书（共 <span id="total"><%= pager.getTotalCount() %></span> 种）</h3>
<form action="ExtendServlet" method="get">
<input type="hidden" name="action" value="recommendBookList">
<select name="queryParam">
<% String[][] ps = {{"title","题名"},{"author","责任者"},{"isbn","ISBN"},{"subject","主题词"},{"classno","分类号"},{"publisher","出版社"},{"pubdate","出版日期"},{"callno","索书号"},{"barcode","条码号"},{"bookrecno","书目记录号"},{"ctrlno","控制号"}};
   for (String[] p : ps) { %><option value="<%= p[0] %>"<%= p[0].equals(qp) ? " selected" : "" %>><%= p[1] %></option><% } %>
</select>
<input type="text" name="queryParamText" value="<%= qpt.replace("\"", "&quot;") %>">
<input type="submit" value="检索">
</form>
<table border="1" id="books"><tr><th>书目记录号</th><th>题名</th><th>责任者</th><th>出版社</th><th>出版日期</th><th>ISBN</th><th>价格</th><th></th></tr></table>
<p>第 <%= pager.getPageNumber() %> / <%= pager.getPageCount() %> 页</p>
<form id="page" action="ExtendServlet" method="post">
<input type="hidden" name="action" value="executeSql">
<input type="hidden" name="sql" value="<%= sql %>">
<input type="hidden" name="pageNumber" value="<%= pager.getPageNumber() %>">
<input type="hidden" name="pageSize" value="<%= pager.getPageSize() %>">
</form>
<script>
var f = document.getElementById("page");
var x = new XMLHttpRequest();
x.open("POST", "ExtendServlet");
x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
x.onload = function () {
	var rows = JSON.parse(x.responseText), t = document.getElementById("books");
	rows.forEach(function (b) {
		var tr = t.insertRow(-1);
		[b.bookrecno, b.title, b.author, b.publisher, b.pubdate, b.isbn, b.price].forEach(function (v) { tr.insertCell(-1).textContent = v == null ? "" : v; });
		var a = document.createElement("a");
		a.href = "#";
		a.textContent = "推荐";
		a.onclick = function () {
			var r = new XMLHttpRequest();
			r.open("GET", "ExtendServlet?action=doRecommendBook&bookrecno=" + b.bookrecno);
			r.onload = function () { alert(JSON.parse(r.responseText).msg); };
			r.send();
			return false;
		};
		tr.insertCell(-1).appendChild(a);
	});
};
x.send(new URLSearchParams(new FormData(f)).toString());
</script>
</body>
</html>
