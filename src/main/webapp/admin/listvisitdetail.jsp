<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.selledor.utils.VisitDetailBean" %>
<html><head><title>访问明细</title></head><body>
<p>共 <%= request.getAttribute("TotalBeans") %> 条, 从 <%= request.getAttribute("offset") %> 起 (<%= request.getAttribute("StartDate") %> - <%= request.getAttribute("EndDate") %>)</p>
<table border="1"><tr><th>用户</th><th>IP</th><th>地区</th><th>系统</th><th>浏览器</th><th>时间</th><th>页面类型</th></tr>
<% Collection c = (Collection) request.getAttribute("VisitDetailBeans");
if (c != null) for (Iterator it = c.iterator(); it.hasNext();) { VisitDetailBean b = (VisitDetailBean) it.next(); %>
<tr><td><%= b.getMemberName() %></td><td><%= b.getIp() %></td><td><%= b.getArea() %></td><td><%= b.getOs() %></td><td><%= b.getBrowserName() %></td><td><%= b.getVisitTime() %></td><td><%= b.getVisitPageType() %></td></tr>
<% } %></table></body></html>
