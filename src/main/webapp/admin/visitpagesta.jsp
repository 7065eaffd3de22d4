<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.selledor.utils.VisitPageStaBean" %>
<html><head><title>页面访问统计</title></head><body>
<p>(<%= request.getAttribute("StartDate") %> - <%= request.getAttribute("EndDate") %>) 统计方式 <%= request.getAttribute("StaType") %></p>
<table border="1"><tr><th>页面</th><th>地区</th><th>次数</th></tr>
<% Collection c = (Collection) request.getAttribute("VisitPageStaBeans");
if (c != null) for (Iterator it = c.iterator(); it.hasNext();) { VisitPageStaBean b = (VisitPageStaBean) it.next(); %>
<tr><td><%= b.getPageName() != null ? b.getPageName() : String.valueOf(b.getVisitPageType()) %></td><td><%= b.getArea() %></td><td><%= b.getTotalCount() %></td></tr>
<% } %></table></body></html>
