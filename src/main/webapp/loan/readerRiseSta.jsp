<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.selledor.utils.RdAddBigstaBean,com.selledor.utils.RdAddLittlestaBean" %>
<html><head><title>读者增长统计</title></head><body>
<p>馆: <%= request.getAttribute("libcode") %> 统计方式: <%= request.getAttribute("rise") %></p>
<table border="1">
<tr><th>时间</th><% Collection types = (Collection) request.getAttribute("rdTypeCodeColl");
for (Iterator t = types.iterator(); t.hasNext();) { RdAddLittlestaBean ty = (RdAddLittlestaBean) t.next(); %><th><%= ty.getRdTypeName() %>(<%= ty.getRdType() %>)</th><% } %></tr>
<% for (Iterator it = ((Collection) request.getAttribute("rdaddBigstaBeanList")).iterator(); it.hasNext();) {
	RdAddBigstaBean big = (RdAddBigstaBean) it.next(); %>
<tr><td><%= big.getTimeStr() %></td><% for (Iterator t = types.iterator(); t.hasNext();) {
	RdAddLittlestaBean ty = (RdAddLittlestaBean) t.next(); int num = 0;
	for (Iterator v = big.getRdLittleStaBeanColl().iterator(); v.hasNext();) { RdAddLittlestaBean b = (RdAddLittlestaBean) v.next();
		if (ty.getRdType().equals(b.getRdType())) num += b.getNum(); } %><td><%= num %></td><% } %></tr>
<% } %>
</table></body></html>
