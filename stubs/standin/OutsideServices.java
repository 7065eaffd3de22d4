package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringEscapeUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONObject;

/**
 * Stand-in for two outside services the application calls, served on loopback (they are a billing
 * service and a credit-score service of other parties, not rebuilt here):
 * - the invoicing web service (libraryConfig xiamenkaipiao_webservice_url): takes the SOAP call of
 *   WebserviceSoap11BindingStub, keeps the envelope and answers success when it names a sequence
 *   and an amount;
 * - the credit-score API (libraryConfig blfUrl): checks the MD5 signature made with blfAppid /
 *   blfAppkey and answers from the scores a caller has set; an unknown id card is not authorised.
 * Start by hand: java -cp target/classes:... standin.OutsideServices 18090 [idcard=score ...]
 */
public class OutsideServices {

	/** id card -> score; set by a test's own call or by the idcard=score arguments of main. */
	public static final Map<String, Integer> scores = new HashMap<String, Integer>();
	/** The invoicing envelopes received, newest last. */
	public static final List<String> envelopes = new ArrayList<String>();

	private static HttpServer server;

	public static synchronized void start(int port) throws Exception {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/switchagent/services/webservice", OutsideServices::invoice);
		server.createContext("/smBlfH5/serverAction_api", OutsideServices::score);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			scores.put(args[i].substring(0, args[i].indexOf('=')), Integer.valueOf(args[i].substring(args[i].indexOf('=') + 1)));
		}
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
	}

	private static void invoice(HttpExchange ex) throws java.io.IOException {
		String soap = read(ex.getRequestBody());
		int a = soap.indexOf("<xml>"), b = soap.indexOf("</xml>");
		String xml = a < 0 || b < a ? "" : StringEscapeUtils.unescapeXml(soap.substring(a + 5, b));
		envelopes.add(xml);
		boolean ok = !value(xml, "sequence").equals("") && !value(xml, "hjzje").equals("");
		String reply = "<envelope><authen><success>" + ok + "</success><message>" + (ok ? "开票成功" : "报文不完整")
				+ "</message></authen></envelope>";
		send(ex, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<executeResponse><return>" + StringEscapeUtils.escapeXml(reply) + "</return></executeResponse></soapenv:Body></soapenv:Envelope>");
	}

	private static void score(HttpExchange ex) throws java.io.IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
			int i = kv.indexOf('=');
			q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		ResourceBundle cfg = ResourceBundle.getBundle("libraryConfig");
		String sign = DigestUtils.md5Hex((cfg.getString("blfAppkey") + "|" + q.get("appid") + "|" + q.get("api") + "|" + q.get("args")).getBytes("UTF-8"));
		JSONObject reply = new JSONObject();
		if (!cfg.getString("blfAppid").equals(q.get("appid")) || !sign.equals(q.get("sign"))) {
			reply.put("code", "1001");
			reply.put("msg", "签名错误");
		} else {
			Integer blf = scores.get(JSONObject.fromObject(q.get("args")).getString("idcard"));
			JSONObject data = new JSONObject();
			if ("BLF_AUTH00001".equals(q.get("api"))) {
				data.put("isauth", blf == null ? 0 : 1);
			} else if (blf != null) {
				data.put("BLF", blf.intValue());
			}
			reply.put("code", "0000");
			reply.put("data", data);
		}
		send(ex, "application/json;charset=utf-8", reply.toString());
	}

	private static String value(String xml, String tag) {
		int a = xml.indexOf("<" + tag + ">"), b = xml.indexOf("</" + tag + ">");
		return a < 0 || b < a ? "" : xml.substring(a + tag.length() + 2, b);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		return bos.toString("UTF-8");
	}

	private static void send(HttpExchange ex, String type, String body) throws java.io.IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}
}
