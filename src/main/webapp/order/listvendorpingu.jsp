<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.selledor.utils.DynaBean" %><%!
static String h(Object o) { return o == null ? "" : DynaBean.replaceStr(String.valueOf(o)); }
%><%
Collection pingus = (Collection) request.getAttribute("VendorPinguBeans");
Collection vendors = (Collection) request.getAttribute("VendorBeans");
%><html><head><meta charset="UTF-8"><title>书商评估列表</title></head>
<body>
<p><%= h(request.getAttribute("Message")) %></p>
<form method="post" action="AskForm">
<input type="hidden" name="cmdACT" value="listVendorPingu">
<input type="text" name="libcode" value="<%= h(request.getAttribute("Libcode")) %>">
<select name="vendorCode"><option value=""></option><% for (Iterator it = vendors.iterator(); it.hasNext();) { Map v = (Map) it.next(); %><option value="<%= h(v.get("vendorno")) %>"<%= String.valueOf(v.get("vendorno")).equals(request.getAttribute("VendorCode")) ? " selected" : "" %>><%= h(v.get("name")) %></option><% } %></select>
<input type="submit" value="查询">
</form>
<form method="post" action="AskForm">
<input type="hidden" name="cmdACT" value="listVendorPingu"><input type="hidden" name="cmd" value="delete">
<input type="hidden" name="libcode" value="<%= h(request.getAttribute("Libcode")) %>"><input type="hidden" name="vendorCode" value="<%= h(request.getAttribute("VendorCode")) %>">
<table border="1" cellspacing="0">
<tr><th></th><th>馆</th><th>书商</th><th>订购数</th><th>验收数</th><th>到书率</th><th>时间范围</th><th>评级</th><th>评语</th><th>评估人</th><th>评估时间</th></tr>
<% for (Iterator it = pingus.iterator(); it.hasNext();) { Map p = (Map) it.next(); %><tr><td><input type="checkbox" name="pinGuID" value="<%= h(p.get("id")) %>"></td><td><%= h(p.get("libcode")) %></td><td><%= h(p.get("vendor_code")) %></td><td><%= h(p.get("order_num")) %></td><td><%= h(p.get("check_num")) %></td><td><%= h(p.get("ratio")) %></td><td><%= h(p.get("time_scope")) %></td><td><%= h(p.get("rating")) %></td><td><%= h(p.get("content")) %></td><td><%= h(p.get("opername")) %></td><td><%= h(p.get("create_time")) %></td></tr>
<% } %></table>
<input type="submit" value="删除">
</form>
</body></html>
