<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.selledor.utils.HotSearchStaBean" %>
<html><head><title>热门检索</title></head><body>
<p>(<%= request.getAttribute("StartDate") %> - <%= request.getAttribute("EndDate") %>)</p>
<table border="1"><tr><th>检索词</th><th>次数</th><th>月份</th></tr>
<% Collection c = (Collection) request.getAttribute("HotSearchStaBeans");
if (c != null) for (Iterator it = c.iterator(); it.hasNext();) { HotSearchStaBean b = (HotSearchStaBean) it.next(); %>
<tr><td><%= b.getSearchKey() %></td><td><%= b.getSearchCount() %></td><td><%= b.getSearchMonth() %></td></tr>
<% } %></table></body></html>
