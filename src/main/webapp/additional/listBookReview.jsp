<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.selledor.utils.BookReviewBean" %>
<html><head><title>书评管理</title></head><body>
<p>共 <%= request.getAttribute("TotalRows") %> 条 (审核状态 <%= request.getAttribute("Checkup") %>)</p>
<table border="1">
<tr><th>ID</th><th>书目</th><th>题名</th><th>读者</th><th>标题</th><th>评分</th><th>时间</th><th>审核</th><th>内容</th></tr>
<% for (Iterator it = ((Collection) request.getAttribute("BookReviewBeans")).iterator(); it.hasNext();) {
	BookReviewBean b = (BookReviewBean) it.next(); %>
<tr><td><%= b.getId() %></td><td><%= b.getBookrecno() %></td><td><%= b.getBookName() %></td><td><%= b.getRdid() %></td>
<td><%= b.getTitle() %></td><td><%= b.getRate() %></td><td><%= b.getCreateTime() %></td><td><%= b.getCheckup() %></td><td><%= b.getContent() %></td></tr>
<% } %>
</table></body></html>
