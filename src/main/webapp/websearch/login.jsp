<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>电子资源</title></head>
<body>
<h3>电子资源账号</h3>
<form id="res" action="ResServlet" method="get">
<input type="hidden" name="action" value="getRes">
资源：<input type="text" name="resId" value="<%= request.getParameter("resId") == null ? "apabi" : request.getParameter("resId").replace("\"", "&quot;").replace("<", "&lt;") %>">
<input type="submit" value="取得账号">
</form>
<p id="account"></p>
<script>
document.getElementById("res").onsubmit = function () {
	var x = new XMLHttpRequest();
	x.open("GET", "ResServlet?action=getRes&resId=" + encodeURIComponent(this.resId.value));
	x.onload = function () {
		var a = x.responseText.split("]]");
		document.getElementById("account").textContent = a.length >= 4
			? "资源 " + a[0] + "　用户名 " + a[1] + "　密码 " + a[2] + "　有效期至 " + a[3]
			: x.responseText;
	};
	x.send();
	return false;
};
</script>
</body>
</html>
