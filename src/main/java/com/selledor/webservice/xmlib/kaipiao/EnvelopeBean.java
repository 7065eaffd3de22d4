/*
 * Holds one invoice request as plain string fields and turns it into a single XML string. Callers
 * fill the fields through the setters in any order, then call getXmlString. Each field starts as
 * an empty string, so a field that is never set still appears as an empty element. Credentials and
 * timestamp go in the authen block and the bill data in the body, each passed through tag for
 * escaping.
 */
package com.selledor.webservice.xmlib.kaipiao;

/**
 * 开票报文：WebServiceServlet 填入押金缴费记录，getXmlString 生成发给开票服务的 xml 报文。
 */
public class EnvelopeBean {

	private String usr = "";
	private String logonname = "";
	private String password = "";
	private String kj = "";
	private String timestamp = "";
	private String jkrq = "";
	private String jl = "";
	private String sequence = "";
	private String hjzje = "";
	private String jsd = "";
	private String skr = "";

	public void setUsr(String usr) {
		this.usr = usr;
	}

	public void setLogonname(String logonname) {
		this.logonname = logonname;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setKj(String kj) {
		this.kj = kj;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setJkrq(String jkrq) {
		this.jkrq = jkrq;
	}

	public void setJl(String jl) {
		this.jl = jl;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public void setHjzje(String hjzje) {
		this.hjzje = hjzje;
	}

	public void setJsd(String jsd) {
		this.jsd = jsd;
	}

	public void setSkr(String skr) {
		this.skr = skr;
	}

	/**
	 * Element order is fixed here, not by the order of the setters. It is usr, logonname,
	 * password, timestamp inside authen, then kj, sequence, jkrq, jsd, jl, hjzje, skr inside body.
	 */
	public String getXmlString() {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><envelope><authen>");
		tag(sb, "usr", usr);
		tag(sb, "logonname", logonname);
		tag(sb, "password", password);
		tag(sb, "timestamp", timestamp);
		sb.append("</authen><body>");
		tag(sb, "kj", kj);
		tag(sb, "sequence", sequence);
		tag(sb, "jkrq", jkrq);
		tag(sb, "jsd", jsd);
		tag(sb, "jl", jl);
		tag(sb, "hjzje", hjzje);
		tag(sb, "skr", skr);
		sb.append("</body></envelope>");
		return sb.toString();
	}

	private static void tag(StringBuffer sb, String name, String value) {
		// '&' is escaped first so the '&' of the later "&lt;" and "&gt;" is not escaped again; a
		// null value gives an empty element, as the default "" does.
		String v = value == null ? "" : value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		sb.append('<').append(name).append('>').append(v).append("</").append(name).append('>');
	}
}
