<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.selledor.utils.*" %><%
Set columnBeans = (Set) request.getAttribute("columnBeans");
Set beans = (Set) request.getAttribute("beans");
ReportCodeBean reportBean = (ReportCodeBean) request.getAttribute("reportBean");
%><html><head><meta charset="UTF-8"><title><%= DynaBean.replaceStr(String.valueOf(reportBean.getReportName())) %></title></head>
<body>
<h3><%= DynaBean.replaceStr(String.valueOf(reportBean.getReportName())) %></h3>
<table border="1" cellspacing="0">
<tr><% for (Iterator it = columnBeans.iterator(); it.hasNext();) { %><th><%= DynaBean.replaceStr(String.valueOf(((TableColumnBean) it.next()).getColumnDesc())) %></th><% } %></tr>
<% for (Iterator b = beans.iterator(); b.hasNext();) { DynaBean bean = (DynaBean) b.next(); %><tr><% for (Iterator it = columnBeans.iterator(); it.hasNext();) { String v = bean.getAttr(((TableColumnBean) it.next()).getColumnName()); %><td><%= v == null ? "" : v %></td><% } %></tr>
<% } %></table>
<p>共 <%= request.getAttribute("count") %> 条</p>
</body></html>
