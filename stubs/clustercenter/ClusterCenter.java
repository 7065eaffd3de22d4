package clustercenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the cluster center, an outside server (not in this tree) that the branches reach at
 * p_cluster_center (protocol://ipaddress:port/rootdir) + /loan/ReceiveRequestFromClient (any rootdir).
 * A plain relay on loopback: it knows the members (code = root url of an instance of this application)
 * and hands each request to the branch that owns the reader or the item: to its circServiceRemote when
 * one branch holds both the reader and the item (or the local loan), else it carries the cluster loan,
 * return, renewal, lost or damaged item out through the ClusterLoanClient of the reader's branch and of
 * the item's branch, undoing the reader's side when the item's side fails. Loan period, overdue fine a
 * day and the cluster's reader types are settings (loanDays, overRate, readerTypes).
 * By hand: java -cp target/classes clustercenter.ClusterCenter 8111 A=http://127.0.0.1:8109/interlib B=http://127.0.0.1:8110/interlib
 */
public class ClusterCenter {

	final Map<String, String> members = new LinkedHashMap<String, String>();
	public int loanDays = 30;
	public double overRate = 0.1;
	/** 集群的读者类型（类型=名称），clusterGetReaderType 列出 */
	public final Map<String, String> readerTypes = new LinkedHashMap<String, String>();
	private final HttpServer server;

	public ClusterCenter(int port, Map<String, String> members) throws IOException {
		this.members.putAll(members);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			m.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		ClusterCenter c = new ClusterCenter(Integer.parseInt(args[0]), m);
		// 集群的读者类型：-DreaderTypes=类型=名称,类型=名称
		for (String t : System.getProperty("readerTypes", "").split(",")) {
			if (t.indexOf('=') > 0) {
				c.readerTypes.put(t.substring(0, t.indexOf('=')), t.substring(t.indexOf('=') + 1));
			}
		}
		c.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		String answer;
		try {
			if (!ex.getRequestURI().getPath().endsWith("/loan/ReceiveRequestFromClient")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
			InputStream in = ex.getRequestBody();
			p.putAll(parse(new String(in.readAllBytes(), "ISO-8859-1")));
			answer = answer(p);
			System.out.println("ClusterCenter " + p.get("cmdACT") + " " + p.get("localcentercode") + ": " + answer);
		} catch (Exception e) {
			answer = "<RETURN><SUCCESS>1</SUCCESS><MESSAGE><ROW><CODE>900</CODE><MESSAGE>" + e + "</MESSAGE></ROW></MESSAGE></RETURN>";
		}
		byte[] b = answer.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	String answer(Map<String, String> p) throws IOException {
		String cmd = v(p, "cmdACT");
		if (cmd.equals("getAllClusterCenter")) {
			return members(false);
		}
		// 集群成员馆及其连接状态、集群的馆和读者类型
		if (cmd.equals("listClusterInfoCheck")) {
			return "<RETURN><MESSAGE>true</MESSAGE>" + members(true) + "</RETURN>";
		}
		if (cmd.equals("clusterGetLib")) {
			return "<RETURN>" + members(false) + "</RETURN>";
		}
		if (cmd.equals("clusterGetReaderType")) {
			StringBuilder b = new StringBuilder("<RETURN><ROWSET>");
			for (Map.Entry<String, String> e : readerTypes.entrySet()) {
				b.append("<ROW><READERTYPE>").append(e.getKey()).append("</READERTYPE><DESCRIPE>").append(e.getValue()).append("</DESCRIPE></ROW>");
			}
			return b.append("</ROWSET></RETURN>").toString();
		}
		if (cmd.equals("checkReaderPasswdReceive")) {
			String found = "", last = "";
			for (String code : members.keySet()) {
				String r = last = client(code, p, "cmdACT", "checkReaderPasswd");
				if (!tag(r, "RDID").equals("") && (found.equals("") || tag(r, "SIGN").equals("1"))) {
					found = r;
				}
			}
			// 各馆都没有这个读者：答以分馆的“读者不存在”
			return found.equals("") ? last : found;
		}
		if (cmd.equals("culsterReaderPay")) {
			return client(v(p, "rdculstercode"), p);
		}
		// 集群读者的罚款：交给读者所在的分馆
		String rdCluster = v(p, "rdculstercode");
		if (cmd.equals("list") || cmd.equals("colonyCancel") || cmd.equals("getClusterFinJson") || cmd.equals("updateClusterCirFinSerialNo")) {
			String to = cmd.equals("list") ? "getFinList" : cmd.equals("colonyCancel") ? "cancelColonyMoney" : cmd;
			return client(rdCluster, p, "cmdACT", to, "rdclustercode", rdCluster);
		}
		// 借还：找读者、图书、借阅记录所在的分馆；还、续借、丢失、污损时读者是借阅记录上的读者
		String reader = "", book = "", loan = "";
		boolean loanCmd = cmd.equals("loan");
		boolean byLoan = !loanCmd && !v(p, "barcode").equals("") && !v(p, "object").equals("reader");
		Map<String, String> info = new LinkedHashMap<String, String>();
		for (String code : members.keySet()) {
			String r = client(code, p, "cmdACT", "getRemoteInfo_XML", "isIDCard", "", "rdid", byLoan ? "" : v(p, "rdid"));
			info.put(code, r);
			if (!v(p, "rdid").equals("") && !tag(tag(r, "REMOTEREADERINFO"), "RDID").equals("")) {
				reader = code;
			}
			if (!tag(tag(r, "REMOTEBOOKINFO"), "BARCODE").equals("")) {
				book = code;
			}
			if (!tag(tag(r, "REMOTEBOOKINFO"), "LOANED_RDID").equals("")) {
				loan = code;
			}
		}
		if (cmd.equals("webRenewBook")) {
			// 读者在OPAC续借：读者本人即操作员（同分馆本地的网上续借）
			String r = tag(info.get(loan), "REMOTEREADERINFO");
			p.put("rdid", tag(r, "RDID"));
			p.put("cluster_loginid", tag(r, "RDID"));
			p.put("cluster_libcode", tag(r, "RDLIB"));
		}
		if (v(p, "barcode").equals("") || v(p, "object").equals("reader")) {
			return reader.equals("") ? fail(cmd, "101", "集群中找不到读者！") : remote(reader, p);
		}
		if (loanCmd ? reader.equals(book) : loan.equals(book)) {
			return book.equals("") ? fail(cmd, "101", "集群中找不到读者或图书！") : remote(book, p);
		}
		String owner = loanCmd ? reader : loan;
		if (owner.equals("") || book.equals("")) {
			return fail(cmd, "101", "集群中找不到读者或图书！");
		}
		String r = tag(tag(info.get(owner), "REMOTEREADERINFO"), "RETURN");
		String b = tag(info.get(book), "REMOTEBOOKINFO");
		// 借期取自借阅记录所在的分馆
		String l = tag(info.get(owner), "REMOTEBOOKINFO");
		b = b.replace("<LOANDATE></LOANDATE>", "<LOANDATE>" + tag(l, "LOANDATE") + "</LOANDATE>")
				.replace("<RETURNDATE></RETURNDATE>", "<RETURNDATE>" + tag(l, "RETURNDATE") + "</RETURNDATE>");
		return crossBranch(cmd.equals("webRenewBook") ? "renew" : cmd, p, owner, book, r, b);
	}

	/** 读者、图书分属两个分馆：先改读者一方，再改图书一方，图书一方失败时撤回读者一方 */
	private String crossBranch(String cmd, Map<String, String> p, String rb, String bb, String r, String b) throws IOException {
		String rdid = tag(r, "RDID"), barcode = tag(b, "BARCODE");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		String[] bookPara = { "rdid", rdid, "barcode", barcode, "rdlib", tag(r, "RDLIB"), "orglib", tag(b, "ORGLIB"),
				"orglocal", tag(b, "ORGLOCAL"), "bookrecno", tag(b, "BOOKRECNO"), "cirtype", tag(b, "CIRTYPE"),
				"singleprice", tag(b, "SINGLEPRICE"), "totalprice", tag(b, "TOTALPRICE"), "title", tag(b, "TITLE"),
				"libname", tag(b, "LIBRARYNAME"), "volinfo", tag(b, "VOLINFO"), "callno", tag(b, "CALLNO"),
				"regman", v(p, "cluster_loginid"), "reglib", v(p, "cluster_libcode"), "sLibCode", v(p, "cluster_libcode"),
				"sWorkSite", v(p, "cluster_worksite"), "m_bInterlib", "1" };
		int curfun;
		String readerCmd, bookCmd, money = "0", done;
		if (cmd.equals("loan")) {
			if (!tag(r, "RDCFSTATE").equals("1")) {
				return fail(cmd, "102", "读者证状态不正常，不能借书！");
			}
			if (!tag(b, "STATE").equals("2")) {
				return fail(cmd, "103", "图书[" + barcode + "]不在馆，不能借出！");
			}
			curfun = 1; readerCmd = "updateReaderLoanedInfo"; bookCmd = "updateBookLoanedInfo"; done = "借书处理成功！";
			p.put("loandate", f.format(new Date()));
			p.put("returndate", f.format(new Date(System.currentTimeMillis() + loanDays * 86400000L)));
		} else if (cmd.equals("renew")) {
			curfun = 3; readerCmd = "updateReaderRenewInfo"; bookCmd = "updateBookRenewInfo"; done = "续借处理成功！";
			p.put("days", String.valueOf(loanDays));
		} else if (cmd.equals("lost")) {
			double rate = v(p, "damage").equals("") ? 1 : Double.parseDouble(v(p, "damage"));
			money = String.valueOf(rate * Double.parseDouble(tag(b, "SINGLEPRICE").equals("") ? "0" : tag(b, "SINGLEPRICE")));
			curfun = 4; readerCmd = "updateReaderLostInfo"; bookCmd = "updateBookLostInfo"; done = "丢失处理成功！";
			p.put("feememo", "集群丢失赔款");
		} else if (cmd.equals("damage")) {
			p.put("damagemoney", v(p, "damage").equals("") ? "0" : v(p, "damage"));
			p.put("damagemoneyFeeMemo", "集群污损赔款");
			curfun = 5; readerCmd = "updateReaderDamageInfo"; bookCmd = "updateBookDamageInfo"; done = "污损处理成功！";
		} else {
			long over = tag(b, "RETURNDATE").equals("") ? 0 : (System.currentTimeMillis() - parse(f, tag(b, "RETURNDATE"))) / 86400000L;
			money = String.valueOf(over > 0 ? Math.round(over * overRate * 100) / 100.0 : 0);
			curfun = cmd.equals("closereturn") ? 6 : 2; readerCmd = "updateReaderReturnInfo"; bookCmd = "updateBookReturnInfo";
			done = "还书处理成功！";
			p.put("feememo", "集群逾期罚款");
		}
		for (int i = 0; i < bookPara.length; i += 2) {
			p.put(bookPara[i], bookPara[i + 1]);
		}
		p.put("money", money);
		p.put("loandate", p.containsKey("loandate") ? p.get("loandate") : tag(b, "LOANDATE"));
		p.put("returndate", p.containsKey("returndate") && cmd.equals("loan") ? p.get("returndate") : tag(b, "RETURNDATE"));
		if (!client(rb, p, "cmdACT", readerCmd).contains("<MESSAGE>true</MESSAGE>")) {
			return fail(cmd, "201", "读者所在分馆处理失败！");
		}
		String bookAnswer = client(bb, p, "cmdACT", bookCmd);
		if (!bookAnswer.contains("<MESSAGE>true</MESSAGE>") && !cmd.equals("renew")) {
			client(rb, p, "cmdACT", readerCmd + "_rollback");
			return fail(cmd, "202", "图书所在分馆处理失败，读者一方已撤回！");
		}
		// 污损时所收的是污损赔款
		String fee = cmd.equals("damage") ? String.valueOf(Double.parseDouble(p.get("damagemoney"))) : money;
		return "<RETURN><SUCCESS>0</SUCCESS><FOCUS>barcode</FOCUS><CURFUN>" + curfun + "</CURFUN><PAY>" + (Double.parseDouble(fee) > 0 ? 1 : 0)
				+ "</PAY><MESSAGE><ROW><CODE>" + (curfun * 100 + 1) + "</CODE><MESSAGE>图书条码号[" + barcode + "]" + done
				+ "</MESSAGE></ROW></MESSAGE><READER>" + r.replace("<RETURN>", "").replace("</RETURN>", "") + "</READER><BOOK>" + b
				+ "</BOOK><LOSTMONEY>" + fee + "</LOSTMONEY></RETURN>";
	}

	/** 集群成员馆（check 时各馆的连接状态由其 isConnect 得出） */
	private String members(boolean check) throws IOException {
		StringBuilder b = new StringBuilder("<ROWSET>");
		for (Map.Entry<String, String> e : members.entrySet()) {
			URL u = new URL(e.getValue());
			String down = check && !client(e.getKey(), new LinkedHashMap<String, String>(), "cmdACT", "isConnect").contains("true") ? "1" : "0";
			b.append("<ROW><CLUSTERCODE>").append(e.getKey()).append("</CLUSTERCODE><CLUSTERNAME>").append(e.getKey())
					.append("</CLUSTERNAME><PROTOCOL>").append(u.getProtocol()).append("</PROTOCOL><IPADDRESS>").append(u.getHost())
					.append("</IPADDRESS><PORT>").append(u.getPort()).append("</PORT><ROOTDIR>").append(u.getPath())
					.append("</ROOTDIR><ISSTATICIP>1</ISSTATICIP><ISCLUSTERLOAN>1</ISCLUSTERLOAN><ISCLUSTERRETURN>1</ISCLUSTERRETURN>")
					.append("<ISUNIONOPAC>1</ISUNIONOPAC><ISCANNOTCONNECT>").append(down).append("</ISCANNOTCONNECT></ROW>");
		}
		return b.append("</ROWSET>").toString();
	}

	private static long parse(SimpleDateFormat f, String d) {
		try {
			return f.parse(d).getTime();
		} catch (Exception e) {
			return System.currentTimeMillis();
		}
	}

	private static String fail(String cmd, String code, String msg) {
		return "<RETURN><SUCCESS>1</SUCCESS><FOCUS>barcode</FOCUS><MESSAGE><ROW><CODE>" + code + "</CODE><MESSAGE>" + msg
				+ "</MESSAGE></ROW></MESSAGE></RETURN>";
	}

	private String remote(String code, Map<String, String> p) throws IOException {
		return post(members.get(code) + "/loan/circServiceRemote", p);
	}

	private String client(String code, Map<String, String> p, String... more) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>(p);
		for (int i = 0; i + 1 < more.length; i += 2) {
			q.put(more[i], more[i + 1]);
		}
		return members.containsKey(code) ? post(members.get(code) + "/loan/ClusterLoanClient", q) : "";
	}

	static String post(String url, Map<String, String> p) throws IOException {
		StringBuilder q = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setConnectTimeout(10000);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			c.getOutputStream().write(q.toString().getBytes("UTF-8"));
			InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(out);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			System.out.println("ClusterCenter " + url + ": " + e);
			return "";
		}
	}

	static Map<String, String> parse(String form) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	static String v(Map<String, String> p, String name) {
		return p.get(name) == null ? "" : p.get(name).trim();
	}

	static String tag(String xml, String tag) {
		int s = xml == null ? -1 : xml.indexOf("<" + tag + ">");
		int e = s < 0 ? -1 : xml.indexOf("</" + tag + ">", s);
		return e < 0 ? "" : xml.substring(s + tag.length() + 2, e);
	}
}
