<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.selledor.utils.*" %><%
Set columnBeans = (Set) request.getAttribute("columnBeans");
Set beans = (Set) request.getAttribute("beans");
ReportCodeBean reportBean = (ReportCodeBean) request.getAttribute("reportBean");
String rdidsOut = String.valueOf(request.getAttribute("isOutPreRdids"));
%><html><head><meta charset="UTF-8"><title><%= DynaBean.replaceStr(String.valueOf(reportBean.getReportName())) %></title></head>
<body>
<h3><%= DynaBean.replaceStr(String.valueOf(reportBean.getReportName())) %></h3>
<p>批次：<%= DynaBean.replaceStr(String.valueOf(request.getAttribute("batchno"))) %></p>
<table border="1" cellspacing="0">
<tr><% for (Iterator it = columnBeans.iterator(); it.hasNext();) { %><th><%= DynaBean.replaceStr(String.valueOf(((TableColumnBean) it.next()).getColumnDesc())) %></th><% } %><% if (!"false".equals(rdidsOut)) { %><th>预约读者</th><% } %></tr>
<% for (Iterator b = beans.iterator(); b.hasNext();) { DynaBean bean = (DynaBean) b.next(); %><tr><% for (Iterator it = columnBeans.iterator(); it.hasNext();) { String v = bean.getAttr(((TableColumnBean) it.next()).getColumnName()); %><td><%= v == null ? "" : DynaBean.replaceStr(v) %></td><% } %><% if (!"false".equals(rdidsOut)) { String r = bean.getAttr("rdids"); %><td><%= r == null ? "" : DynaBean.replaceStr(r) %></td><% } %></tr>
<% } %></table>
<p>共 <%= beans.size() %> 条</p>
</body></html>
