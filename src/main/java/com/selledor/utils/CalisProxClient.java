/*
 * Sends pipe-separated text commands to a proxy over a socket and turns the replies into MARC
 * record strings and an XML summary. connect() reads host, port and timeout from a classpath
 * resource bundle, while initZ3950p() loads the remote server, port, database, login and charset
 * from a database row into props. init(), getXMLString() and getCharset() read props. Each command
 * method writes one line and then blocks in flush(), which reads reply lines through waitResult()
 * and fills records, totalnum, result and status. The expected order is initZ3950p, connect, init,
 * then search, present, download or the upload commands.
 */
package com.selledor.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/*
 * 类CalisProxClient
 * CALIS_Proxy 客户端类
 */
public class CalisProxClient {
	private final static Logger logger = Logger.getLogger(CalisProxClient.class);	//日志记录
	/**
	 * Socket opened by connect(); null until then, and waitResult() treats null or closed as not
	 * connected.
	 */
	Socket server;
	BufferedReader in;
	PrintWriter out;
	String result;
	/**
	 * MARC strings from the most recent reply only, because flush() clears this list before each
	 * read.
	 */
	Vector records;
	/**
	 * Error code from the last reply's "[CODE=" line, or 0 when the reply had none.
	 */
	int status;

	/**
	 * Set to 1 by every command so that waitResult() keeps reading; cleared when the end marker
	 * arrives, on connect and on disconnect.
	 */
	int iwait=0;
	/**
	 * Hit count parsed from the last "命中:" line; a later reply without such a line leaves the old
	 * count in place.
	 */
	int totalnum=0;

	BulkTable uniBT;
	String mType;
	String bType;
	/**
	 * Filled by initZ3950p(); init(), getXMLString() and getCharset() read from it, so they need
	 * that call to have returned true first.
	 */
	Properties props=null;
	String z3950add=null;

	/**
	 * Most recent MARC string seen by flush(); the console commands upbib and uphld send it back
	 * to the proxy.
	 */
	String marc=null;

	public CalisProxClient(BulkTable uniBT,String type,String bType) {
		status=0;
		records=new Vector();
		this.uniBT=uniBT;
		this.mType=type;
		this.bType=bType;
	}

	/*-----------------------------------------------------------------------
	* 功能：关闭与 CALIS_Proxy 的 Socket 连接
	* 参数： NONE
	* 返回：NONE
	* 改变：无
	 -----------------------------------------------------------------------*/
	public void destroy() {
		try {
			server.close();
		} catch (IOException e) {
			logger.error("destroy()",e);
		}
	}
	/**
	 * Console driver: each input line is split on "|", so "s|title|java" runs
	 * search("title","java") and "p|1|10" runs present(1,10); "end" disconnects and closes the
	 * connection and the pool.
	 */
	public static void main(String[] args) throws UnknownHostException, IOException,SQLException  {
		if (logger.isDebugEnabled()) {
			logger.debug("main() - "+InetAddress.getLocalHost());
		}


		DbConnectionCache cp = null;
		try {
			cp = DbConnectionCache.getInstance();
		} catch (Exception e1) {
			logger.error("main(String[])", e1);
			return;
		}
		 //获取连接
		Connection con = null;
		try {
			con = cp.getConnection();
		} catch (SQLException e) {
			logger.error("run() - 获取数据库连接失败!请检查数据库设置.");
			return;
		}
		try{
		// The same MARC type and book type go to the table and to the client, so that
		// getXMLString() formats records against that table.
		BulkTable uniBT = marcUtil.initUniBT(con, "CNMARC", "1");
		logger.debug("main() - unibt: "+uniBT.getRowCounts());

		CalisProxClient calis = new CalisProxClient(uniBT, "CNMARC", "1");
		if(!calis.initZ3950p(con,"calis_cn")){
			logger.error("main() - get Z3950 Address failed.");
			con.close();
			cp.close();
			return;
		}

		BufferedReader wt=new BufferedReader(new InputStreamReader( System.in));
		while(true){
				System.out.print("main() - #>");
				String str=wt.readLine();
				if(str.equalsIgnoreCase("end")){
					calis.disconnect();
					try {
						con.close();
					} catch (SQLException e1) {
						logger.error("main(String[])", e1);
					}
					try {
						cp.close();
					} catch (SQLException e2) {
						logger.error("main(String[])", e2);
					}
					break;
				}else{
					// The bar is escaped because split() takes a regular expression, and a bare
					// "|" would split between every character.
					String[] cmds =str.split("\\|");
					if ( cmds[0].equalsIgnoreCase("connect") || cmds[0].equalsIgnoreCase("c")){
						if(calis.connect()!=0){
							logger.debug("连接失败");
						}
					}else if ( cmds[0].equalsIgnoreCase("init") || cmds[0].equalsIgnoreCase("i")){
						calis.init();
						if(calis.getStatus()!=0){
							logger.debug("init失败");
						}
					}else if ( cmds[0].equalsIgnoreCase("search") || cmds[0].equalsIgnoreCase("s")){
						if(cmds.length == 3){
							calis.search(cmds[1],cmds[2]);
							if(calis.getStatus()!=0){
								logger.debug("search失败");
							}
						}
					}else if ( cmds[0].equalsIgnoreCase("present") || cmds[0].equalsIgnoreCase("p")){
						if(cmds.length == 3){
							calis.present(Integer.parseInt(cmds[1]), Integer.parseInt(cmds[2]));
							if(calis.getStatus()!=0){
								logger.debug("提取失败");
							}
							logger.debug("calis.getXMLString() : "+ calis.getXMLString());
						}
					}else if ( cmds[0].equalsIgnoreCase("download") || cmds[0].equalsIgnoreCase("d")){
						if(cmds.length == 2){
							calis.download(Integer.parseInt(cmds[1]));
							if(calis.getStatus()!=0){
								logger.debug("download失败");
							}
							logger.debug("calis.getDetail() : "+ calis.getDetail());
						}
					}else if ( cmds[0].equalsIgnoreCase("upload") || cmds[0].equalsIgnoreCase("u")){
					}else if ( cmds[0].equalsIgnoreCase("upbib") ){
						if(cmds.length == 2){
							// Exactly two fields are required, but the second is not read; the
							// record sent is the last MARC text from an earlier download or
							// present.
							calis.upbib(calis.marc);
							if(calis.getStatus()!=0){
								logger.debug("upbib失败");
							}
							logger.debug("calis.getDetail() : "+ calis.getDetail());
						}

					}else if ( cmds[0].equalsIgnoreCase("uphld") ){
						if(cmds.length == 2){
							calis.uphld(calis.marc);
							if(calis.getStatus()!=0){
								logger.debug("uphld失败");
							}
							logger.debug("calis.getDetail() : "+ calis.getDetail());
						}
					}else if ( cmds[0].equalsIgnoreCase("uphld2") ){
						if(cmds.length == 4){
							// Needs four fields: the second is not read, the third becomes libcode
							// and the fourth becomes cirstat.
							calis.uphld(calis.marc,cmds[2],cmds[3]);
							if(calis.getStatus()!=0){
								logger.debug("uphld2失败");
							}
							logger.debug("calis.getDetail() : "+ calis.getDetail());
						}

					}
					// Runs after every non-"end" command, unknown ones included, and logs whatever
					// records the last reply left.
					calis.display();
				}

		}
		}catch(Exception e){

		}finally{
			try {
				if ( con != null ){
					if(!con.isClosed()) con.close();
				}
			} catch (SQLException e2) {
				System.out.println("关闭连接出错："+e2.toString());
			}
		}

	}

	/*-----------------------------------------------------------------------
	* 功能：与 Socket Server连接
	* 参数： NONE
	* 返回：成功：0
	*		失败：-1
	* 改变：无
	 -----------------------------------------------------------------------*/
	public int connect()
	{
		Properties props=null;
		try {
			// Reads its own local copy from the CALIS_Proxy bundle, keyed HostName, Port and
			// timeout; the props field from the database is not used here.
			props=loadParams("CALIS_Proxy");
		} catch (IOException e1) {
			logger.error("connect()",e1);
		}

		try{
	    server = new Socket(props.getProperty("HostName"),Integer.parseInt(props.getProperty("Port")));	//连接到 CALIS_Proxy
		// The timeout setting is in seconds and is turned into milliseconds, so timeout=30 gives a
		// 30000 ms read timeout that waitResult() reports as -1.
		server.setSoTimeout(1000*Integer.parseInt(props.getProperty("timeout")));
	    in = new BufferedReader(new InputStreamReader(server.getInputStream()));
	    out = new PrintWriter(server.getOutputStream());
			}catch (Exception  e){
				logger.error("connect():检查Calis_proxy是否正常工作");
				return -1;
			}
		// A new connection starts with no reply pending.
		iwait=0;
		return 0;
	}
	/*-----------------------------------------------------------------------
	* 功能：与 Socket Server断开连接
	* 参数： NONE
	* 返回：NONE
	* 改变：无
	 -----------------------------------------------------------------------*/
	public void disconnect()
	{
		if(server==null || server.isClosed()){
			return ;
		}
		try {
			server.close();
		} catch (IOException e) {
		}
		iwait=0;
	}

	/*-----------------------------------------------------------------------
	* 功能：从数据库读取 CALIS_Proxy 的连接服务器参数
	* 参数： connection  数据库连接
	*        z3950add    Z3950地址名称
	* 返回：成功：true
	*       失败：false
	* 改变：无
	 -----------------------------------------------------------------------*/

	public boolean initZ3950p(Connection connection,String z3950add) throws SQLException, IOException{
		if(z3950add==null)
			return false;
		this.z3950add=z3950add;
		// Single quotes in the name are doubled, so O'Brien is matched as the literal 'O''Brien'
		// inside the SQL string.
		String s=" select * from z3950add where name='"+z3950add.replace("'","''")+"'";
		BulkTable bulktable=DbUtil.btQuery(connection,0,0, s);
		// With no matching row, props is left as it was and false tells the caller to stop.
		if(bulktable.getRowCounts()<1)
			return false;
		props=new Properties();
		props.put("server",(String)bulktable.getValue(0,"server"));
		props.put("port",(String)bulktable.getValue(0,"port"));
		props.put("database",(String)bulktable.getValue(0,"database"));
		props.put("username",(String)bulktable.getValue(0,"username"));
		props.put("password",(String)bulktable.getValue(0,"password"));
		String charset=(String)bulktable.getValue(0,"charset");
		// A blank or missing charset column falls back to GBK, which marcUtil later uses to decode
		// records.
		if(charset==null || charset.trim().equals("")){
			charset="GBK";
		}
		props.put("charset",charset);
		return true;
	}

	public void init()
	{
		// This login line is sent to the proxy with the placeholders replaced by values from
		// props.
		String str="c|{server}|{port}|{database}|{username}|{password}";
		// quoteReplacement makes any "$" or "\" in a value be inserted as literal text and not
		// read as a group reference.
		str=str.replaceAll("\\{server\\}",Matcher.quoteReplacement(props.getProperty("server")));
		str=str.replaceAll("\\{port\\}",Matcher.quoteReplacement(props.getProperty("port")));
		str=str.replaceAll("\\{database\\}",Matcher.quoteReplacement(props.getProperty("database")));
		str=str.replaceAll("\\{username\\}",Matcher.quoteReplacement(props.getProperty("username")));
		// The masked copy is made before the real password is put in, so the logged text never
		// holds it.
		String logStr=str.replaceAll("\\{password\\}","******");	//日志中不输出密码
		str=str.replaceAll("\\{password\\}",Matcher.quoteReplacement(props.getProperty("password")));
		logger.debug("init() -  : String str="+logStr);
		iwait=1;
		sendCommand(str);
	}
	/*-----------------------------------------------------------------------
	* 功能：向 CALIS_Proxy 发送检索命令
	* 参数： index    String   检索字段
	*        key      String   检索词
	* 返回：NONE
	* 改变：无
	 -----------------------------------------------------------------------*/
	public void search(String index,String key) throws IOException
	{
		String str="search|";
		str+=index;
		str+="|"+key;
		iwait=1;
		sendCommand(str);
	}
	/*-----------------------------------------------------------------------
	* 功能：向 CALIS_Proxy 抓取MARC记录的命令
	* 参数： ResultSetStartPoint        int     记录起始位置
	*        NumberOfRecordsRequested   int     要提取MARC的数量
	* 返回：NONE
	* 改变：无
	 -----------------------------------------------------------------------*/
	public void present(int ResultSetStartPoint,int NumberOfRecordsRequested)
	{
		String str="present|";
		str+=ResultSetStartPoint+"|"+NumberOfRecordsRequested;
		iwait=1;
		sendCommand(str);
	}
	/*-----------------------------------------------------------------------
	* 功能：向 CALIS_Proxy 发送获取MARC记录的命令
	* 参数： pos      int     MARC在结果集中的位置
	* 返回：NONE
	* 改变：无
	 -----------------------------------------------------------------------*/
	public void download(int pos)
	{
		String str="download|";
		str+=pos;
		logger.debug("download(int) -  : String str="+str);
		iwait=1;
		sendCommand(str);
	}
	/*-----------------------------------------------------------------------
	* 功能：向 CALIS_Proxy 发送上载命令
	* 参数： ResultSetStartPoint        int     记录起始位置
	*        NumberOfRecordsRequested   int     记录数量
	* 返回：NONE
	* 改变：无
	 -----------------------------------------------------------------------*/
	public void upload(int ResultSetStartPoint,int NumberOfRecordsRequested)
	{
		String str="upload|";
		str+=ResultSetStartPoint+"|"+NumberOfRecordsRequested;
		iwait=1;
		sendCommand(str);
	}
	/*-----------------------------------------------------------------------
	* 功能：向 CALIS_Proxy 发送上载采编中文书目的命令
	* 参数： marc      字符串
	* 返回：NONE
	 -----------------------------------------------------------------------*/
	public void upbib(String marc)
	{
		String str="upbib|";
		str+=marc;
		iwait=1;
		sendCommand(str);
	}
	/*-----------------------------------------------------------------------
	* 功能：向 CALIS_Proxy 发送上载CALIS采编馆藏信息的命令
	* 参数： marc      字符串
	* 返回：NONE
	 -----------------------------------------------------------------------*/
	public void uphld(String marc)
	{
		String str="uphld|";
		str+=marc;
		iwait=1;
		sendCommand(str);
	}
	/*-----------------------------------------------------------------------
	* 功能：向 CALIS_Proxy 发送上载CALIS采编馆藏信息的命令
	* 参数： marc       字符串
	*        libcode    掌书图书馆代码
	*        cirstat    状态代码
	* 返回：NONE
	 -----------------------------------------------------------------------*/
	public void uphld(String marc,String libcode,String cirstat)
	{
		String str="uphld2|";
		str+=marc+"|"+libcode+"|"+cirstat;
		iwait=1;
		sendCommand(str);
	}

	/**
	 * Writes the command and then reads the whole reply synchronously, so each command method
	 * returns only after flush() has processed its reply.
	 */
	protected void sendCommand(String str){
		out.println(str);
		out.flush();
		flush();
	}

	/*-----------------------------------------------------------------------
	* 功能：等待操作结果
	* 参数： NONE
	* 返回：
	*           1:成功，读到了一条有效数据
	*           0：成功，读到了结束标志，命令成功结束
	*           -1：操作超时
	*           -2:网络读操作，IO错误
	*   注意  在调用后需要及时取回操作结果。再次调用会读到新的数据块造成混乱
	 -----------------------------------------------------------------------*/

	public int waitResult()
	{
		if (iwait==0) {
			result="";		//没有任何操作，也就不需要等待
			return 0;
		}

		if(server==null || server.isClosed() ){
			result="未连接代理服务器!";
			iwait=0;
			return 0;
		}

		String str;
		try {
			// skip(1) throws away one character after each line, the character that follows the
			// line terminator in the reply stream.
			str=in.readLine();
			in.skip(1);
		} catch  (SocketTimeoutException e){
			// iwait stays at 1 here, so the reply is still treated as pending.
			result="网络操作超时!";
			return -1;
		}catch (IOException e) {
			result="网络读数据错误!";
			return -2;
		}

		result=str;
		// A line reading exactly "end", or the end of the stream, closes the reply and clears the wait flag.
		if(str==null || str.equals("end")){
			iwait=0;
			return 0;
		}else{
			return 1;
		}
	}


	/*-----------------------------------------------------------------------
	* 功能：取得 CALIS_Proxy 通讯服务器的返回信息
	* 参数： NONE
	* 返回：字符串:CALIS_Proxy返回的结果
	*   注意  读取数据后，客户机应及时读完结果。否则再次调用会读到新的数据，造成混乱
	 -----------------------------------------------------------------------*/
	public String getResult(){
		return result;
	}
	/**
	 * Builds one brief XML entry per stored record with a zero-based index, then wraps them with
	 * the address, hit count, the count of records in hand and fixed type values.
	 */
	public String getXMLString(){
		String xml_marc="";
		int idx=0;
		for(Iterator iter=records.iterator();iter.hasNext();){
			String s=(String)iter.next();
			marcUtil marc=null;
			try {
				// The decoding charset is the one initZ3950p() stored, so that call must have
				// succeeded before this method runs.
				marc = new marcUtil(mType,bType, s, "30","31","29",props.getProperty("charset") );
			} catch (IOException e) {
				logger.error("getXMLString()",e);
			}
			marc.setUniBT(uniBT);
			xml_marc+=marc.BriefXml(idx);
			idx++;
		}
		String address=z3950add;
		int total=getTotalnum();
		String xmlString="";
		xmlString += "<Z39RESULT>";
				xmlString += "<Z39ADDRESS>"+address+"</Z39ADDRESS>\n";
				xmlString += "<TOTAL>"+total+"</TOTAL>\n";
				xmlString += "<MARCTYPE>"+"CNMARC"+"</MARCTYPE>";
				xmlString += "\n<BOOKTYPE>"+"1"+"</BOOKTYPE>";
				xmlString += "\n<RIGHTNUM>"+records.size()+"</RIGHTNUM>";
				xmlString += "\n<ZENDNUM>"+8+"</ZENDNUM>";
				xmlString += xml_marc;
		xmlString += "</Z39RESULT>";

		return xmlString;
	}

	/**
	 * Returns the first stored record, which after download(pos) is the single requested MARC, or
	 * "" when the reply held none.
	 */
	public String getDetail(){
		String marc="";
		if(records.size()<=0){
			return marc;
		}
		marc=(String)records.get(0);
		return marc;
	}

	/*-----------------------------------------------------------------------
	* 功能：刷新 CALIS_Proxy 的通讯数据缓冲区
	* 参数： NONE
	* 返回：  NONE
	* 改变：记录数目改变，所有MARC和错误信息抛弃
	 -----------------------------------------------------------------------*/
	public void flush() {
		// Old records are dropped first, so after a command the list holds only that command's
		// records.
		records.clear();
		int r=0;
		// Stops when waitResult() returns 0 (end marker or closed stream) or a negative timeout or
		// read error; in those cases status keeps any code already read, or 0.
		while (waitResult()>0)
		{
			String ret=getResult();

			String mark="[MARC]";
			logger.debug("flush() - "+ret);
			// Lines must begin with the exact prefix; text after "[MARC]" is stored as one record.
			if (ret.indexOf(mark)==0)
			{
				String smarc=ret.substring(mark.length());
				records.add(smarc);//放到记录表里
				marc=smarc;
			}	else
			{
				result=ret;
				String hits="命中:";
				// The rest of the line must be a bare integer, so "命中:25" sets totalnum to 25.
				if (ret.indexOf(hits)==0)
					totalnum=Integer.parseInt(ret.substring(hits.length()));		//记录命中数
			}
			String code="[CODE=";
			if (ret.indexOf(code)==0)		//有错误代码返回
			{
				String s=ret.substring(code.length());
				// Only the first character after "[CODE=" is read, so "[CODE=3]" gives status 3
				// and "[CODE=12]" gives 1.
				s=s.substring(0,1);
				r=Integer.parseInt(s);
			}
		}
		status=r;			//保存返回状态
	}

	public void display(){
		for(Iterator iter=records.iterator();iter.hasNext();){
			String s=(String)iter.next();
			logger.debug("display() - "+s);
		}
	}

	/**
	 * Copies every key of the named resource bundle into a Properties, so CALIS_Proxy resolves to
	 * a CALIS_Proxy.properties found on the classpath.
	 */
	private static Properties loadParams(String rourceName) throws IOException
	{
		Properties fileProperties = new Properties();

		String key;
		ResourceBundle bundle;
		Object obj;
		Enumeration e;

		bundle = ResourceBundle.getBundle(rourceName);
		e = bundle.getKeys();

		obj = null;
		while (e.hasMoreElements())
		{
			key = (String) e.nextElement();
			obj = bundle.getObject(key);
			fileProperties.put(key,obj);
		}  //while

		return fileProperties;
	}

	/**
	 * @return 返回 totalnum。
	 */
	public int getTotalnum() {
		return totalnum;
	}
	/**
	 * @return 返回 status。
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * @return 返回 charset。
	 */
	public String getCharset() {
		// Reads the charset stored by initZ3950p(), either the database value or the GBK default.
		return props.getProperty("charset");
	}
}
