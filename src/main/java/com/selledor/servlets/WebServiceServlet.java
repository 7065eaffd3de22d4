/*
 * Sends a reader's most recent unbilled deposit payment to an external invoicing SOAP service and
 * shows the service's reply. processRequest checks the session user and reads the operator's
 * password, then lets initEnveloeBean fill an EnvelopeBean from the payment, reader and operator
 * rows. initEnveloeBean returns the payment's tranid, which is kept so that when the reply's
 * authen/success is "true", that cir_fin row gets kp_sign=1. A missing session, reader id or
 * eligible payment each ends early with an authen failure XML, as does any exception.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.xmlUtils;
import com.selledor.webservice.xmlib.kaipiao.EnvelopeBean;
import com.selledor.webservice.xmlib.kaipiao.WebserviceSoap11BindingStub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 本servlet将图书馆系统内的数据生成第三方的xml报文，然后进行服务请求，将请求返回结果再返回到界面端。
 *
 */
public class WebServiceServlet extends HttpServlet {

	/**
	 * Pool taken once in init; every request borrows its own Connection from it and closes it
	 * before returning.
	 */
	DbConnectionCache cp;

	public WebServiceServlet() {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			throw new ServletException(e.toString());
		}
	}

	@Override
	public void destroy() {
	}

	protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");

		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);

		String urlStr = "";
		String result = "";
		String cmdACT = req.getParameter("cmdACT");

		HttpSession session = req.getSession(true); // 该参数为true,否则拿不到session对象。

		UserSession us = (UserSession) session.getAttribute("op");

		// Without the "op" attribute no user is logged in; this reply is a bare authen element,
		// while the later failures are wrapped in envelope.
		if (us == null) {
			result = "<authen><success>false</success><message>执行异常：interlib帐号登录超时！</message></authen>";
			xmlUtils.showXML(res, result);
			return;
		}

		// 设置日志表的存取位置为当前馆的日志表。
		us.setLogtab("log_cir");

		Connection con = null;

		try {
			con = cp.getConnection();

			// Only xmlkaipiao is handled; any other cmdACT value skips straight to closing the
			// connection and writes no response body.
			if (cmdACT == null) {
				cmdACT = "xmlkaipiao";
			} // 默认为开票命令
			if (cmdACT.equals("xmlkaipiao")) {
				String rdid = req.getParameter("rdid");

				if (rdid == null) {
					result = "<envelope><authen><success>false</success><message>读者帐号为空！</message></authen></envelope>";
					xmlUtils.showXML(res, result);
					return;
				}

				String loginid = us.getLoginID();
				String password = "";
				String sql = "";
				// The operator's stored passwd is looked up by the session loginid and sent to the
				// service together with that same loginid.
				sql = "select passwd from p_operator where loginid='" + loginid + "'";
				password = DbUtil.sqlSELECT(con, sql);

				// ------------用eBean 获得xml报文
				EnvelopeBean eBean = new EnvelopeBean();
				eBean.setUsr(loginid);
				eBean.setLogonname(loginid);
				eBean.setKj(loginid);
				eBean.setPassword(password);

				// Must run before getXmlString because it fills the payment fields of the bean;
				// null means no qualifying payment row.
				String tranid = this.initEnveloeBean(con, eBean, rdid, us.getLibcode());
				if (tranid == null) {
					result = "<envelope><authen><success>false</success><message>该读者一个小时内没有缴纳押金和补交押金的未开票记录</message></authen></envelope>";
					xmlUtils.showXML(res, result);
					return;
				}
				String strXml = eBean.getXmlString();
				System.out.println(strXml);

				urlStr = WebHeaderCache.getXMKPWebServiceUrl();
				if (urlStr == null || urlStr.equals("")) {
					urlStr = "http://203.0.113.70:8201/switchagent/services/webservice?wsdl";
				}

				System.out.println(urlStr);
				URL url = new URL(urlStr);
				WebserviceSoap11BindingStub stub = new WebserviceSoap11BindingStub(url, null);
				// execute sends the envelope XML and returns the service's reply as a string,
				// which is both parsed here and shown to the caller.
				result = stub.execute(strXml);

				System.out.println(result);

				SAXReader saxReader = new SAXReader();
				// saxReader中需要传入字节流，这样才能解析xml中的中文参数（utf-8）
				try {
					Document document = saxReader.read(new ByteArrayInputStream(result.getBytes("UTF-8")));
					// Only an authen element whose success child reads exactly "true" marks the
					// payment; a reply that fails to parse has its stack trace printed and is
					// still shown unchanged.
					Node n = document.selectSingleNode("//authen");
					if (n != null) {
						Node success = n.selectSingleNode("success");
						if (success != null) {
							String ms = success.getStringValue();
							if (ms.equals("true")) {
								// 更新标志。
								sql = "update cir_fin set kp_sign=1 where tranid='" + tranid + "'";
								String m = DbUtil.sqlDML(con, sql);
								System.out.println("更新sql:" + sql + "结果：" + m);
							}
						}
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				xmlUtils.showXMLPage(res, result);
			}
			con.close();
		} catch (Exception e) {
			result = "<envelope><authen><success>false</success><message>执行异常：" + e.toString() + "</message></authen></envelope>";
			xmlUtils.showXML(res, result);
			return;
		} finally {
			try {
				if (con != null && !con.isClosed())
					con.close();
			} catch (SQLException ignore) {
			}

		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	public String getServletInfo() {
		return "WebServiceServlet";
	}

	// 使用eBean 获得xml报文
	public String initEnveloeBean(Connection con, EnvelopeBean eBean, String rdid, String libcode) {
		// Fills the bean from three queries on the caller's connection: the newest matching
		// cir_fin payment, the reader's name and ID, and the name of the operator who registered
		// the payment; returns that payment's tranid or null.
		PreparedStatement s = null;
		ResultSet res = null;
		String sql = "";
		String flow = null;
		String jkrq = null;
		try {
			// Oracle date arithmetic counts in days, so sysdate-0.042 reaches back about 60.5
			// minutes; the times format gives 17 digits (8 date, 6 time, 3 milliseconds), and
			// descending order makes the single next() pick the latest payment.
			sql = "select to_char(cast(regtime as timestamp),'yyyyMMddHH24missFF3') as times,to_char(regtime,'yyyyMMdd') as jkrq,fee,regman,tranid from cir_fin where rdid=?"
					+ " and feetype in('101','109') and reglib=? and kp_sign is null " + " and (regtime between (sysdate-0.042) and sysdate) order by regtime desc";
			s = con.prepareStatement(sql);
			s.setString(1, rdid);
			s.setString(2, libcode);
			res = s.executeQuery();
			System.out.println(sql);
			String skr = "";

			if (res.next()) {

				String ts = res.getString("times");
				jkrq = res.getString("jkrq");
				// "#.00" always keeps two decimals but forces no leading zero: 12.5 becomes
				// "12.50" and 0.5 becomes ".50".
				String hjzje = new DecimalFormat("#.00").format(res.getDouble("fee"));
				skr = StringUtil.getEmptyStringIfNull(res.getString("regman"));
				String tranid = res.getString("tranid");
				// flow stays null when no payment matched, yet the reader and operator queries
				// below still run.
				flow = tranid;
				eBean.setTimestamp(ts);
				eBean.setJkrq(jkrq);
				eBean.setJl("押金读者证号：" + rdid);
				eBean.setSequence(tranid);
				eBean.setHjzje(hjzje);
			}
			// 释放上一条查询
			res.close();
			s.close();
			sql = "select rdname,rdcertify from reader where rdid=?";
			s = con.prepareStatement(sql);
			s.setString(1, rdid);
			res = s.executeQuery();
			if (res.next()) {
				String jsd = res.getString("rdname");
				String pzh = StringUtil.getEmptyStringIfNull(res.getString("rdcertify"));
				eBean.setJsd(jsd + "  身份证号：" + pzh);
			}
			res.close();
			s.close();
			sql = "select name from p_operator where loginid=?";
			s = con.prepareStatement(sql);
			// skr holds the payment's regman value used as a loginid, or the empty string when no
			// payment row was found; the bean's skr is set only when a matching operator name
			// exists.
			s.setString(1, skr);
			res = s.executeQuery();
			if (res.next()) {
				skr = StringUtil.getEmptyStringIfNull(res.getString("name"));
				eBean.setSkr(skr);
			}
		} catch (SQLException sqe) {
			// A SQLException is only printed; if it happens after the first query, the tranid
			// already read is still returned.
			System.out.println(sqe.toString());
		} finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			} catch (Exception ex) {
			}
		}
		return flow;
	}
}
