package com.selledor.utils;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 读者流通功能实现单个类
 * 读者流通业务所有sql的处理、增删改查放该类下
 */
public final class circUtil {
	
	/**
	 * 按流通类型统计读者的在借图书，返回计数图书和不计数图书的提示信息
	 * @param con
	 * @param rdbarno
	 * @return
	 */
    public String getReaderLoanedMessageByCirtype(Connection con, String rdbarno) {
        String message = "";
        
        PreparedStatement state = null;
        ResultSet rs = null;
        // 证号作为查询参数绑定
        String rdid = rdbarno == null ? "null" : rdbarno;
        // A null card number is bound as the text "null", so every query below compares rdid with
        // that string and not with SQL NULL.
        try {
            // m1 collects the counted loans, keyed by circulation type: loannumsign 0 and 1, both
            // local and cluster. m2 collects the uncounted ones (loannumsign 2). A type that shows
            // up in more than one query is summed into one entry.
            Map<String, Integer> m1 = new HashMap<String, Integer>();
            Map<String, Integer> m2 = new HashMap<String, Integer>();
            //根据证号查询出loannumsign=0的在借图书，按流通类型统计
            String sql = "select cirtype, count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?)";
            sql += " and cirtype in (select CIRTYPE from p_bctype where loannumsign=0) group by cirtype";
            state = con.prepareStatement(sql);
            state.setString(1, rdid);
            rs = state.executeQuery();
            while(rs.next()){
            	m1.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
            }
            // 不计数的在借图书(loannumsign=2)
            sql = "select cirtype, count(*) as num from holding where barcode in(select barcode from loan_work where rdid=?)";
            sql += " and cirtype in (select CIRTYPE from p_bctype where loannumsign=2) group by cirtype";
            // The previous cursor and statement are closed before each new prepare. The finally
            // block can only reach the last pair, so each earlier pair has to be released here.
            rs.close();
            state.close();
            state = con.prepareStatement(sql);
            state.setString(1, rdid);
            rs = state.executeQuery();
            while(rs.next()){
            	m2.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
            }
            
            // loannumsign=1的在借图书按书目记录号计数
            sql = "select cirtype,count(distinct bookrecno) as num from holding where barcode in(select barcode from loan_work where rdid=?)";
            sql += " and cirtype in (select CIRTYPE from p_bctype where loannumsign=1) group by cirtype";
            rs.close();
            state.close();
            state = con.prepareStatement(sql);
            state.setString(1, rdid);
            // For loannumsign 1, copies that share a bookrecno count once. Three copies of one
            // record plus one copy of another give 2.
            rs = state.executeQuery();
            int i = 0;
            while(rs.next()){
                // The type may already be in m1 from the loannumsign 0 query, so its count is
                // added to the existing value rather than replacing it.
                if(m1.containsKey(getUtil.getString(rs, "cirtype"))){
            		m1.put(getUtil.getString(rs, "cirtype"), m1.get(getUtil.getString(rs, "cirtype")) + getUtil.getInt(rs, "num"));
            	}else{
            		m1.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
            	}
            }
            if(ClusterLoanClientUtil.isClusterLoan){
	            //启用群集跨馆借阅时，再查询一次本馆读者在外馆的在借信息
	            sql = "select cirtype,count(n.barcode) as num from rdclusterloan n,reader r where r.rdid=? and r.rdid=n.rdid and loannumsign=0 group by cirtype";
	            rs.close();
	            state.close();
	            state = con.prepareStatement(sql);
	            state.setString(1, rdid);
	            rs = state.executeQuery();
	            while(rs.next()){
	                if(m1.containsKey(getUtil.getString(rs, "cirtype"))){
	            		m1.put(getUtil.getString(rs, "cirtype"), m1.get(getUtil.getString(rs, "cirtype")) + getUtil.getInt(rs, "num"));
	            	}else{
	            		m1.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
	            	}
	            }
	            // 外馆不计数的在借图书(loannumsign=2)
	            sql = "select cirtype,count(n.barcode) as num from rdclusterloan n,reader r where r.rdid=? and r.rdid=n.rdid and loannumsign=2 group by cirtype";
	            rs.close();
	            state.close();
	            state = con.prepareStatement(sql);
	            state.setString(1, rdid);
	            rs = state.executeQuery();
	            while(rs.next()){
	                if(m2.containsKey(getUtil.getString(rs, "cirtype"))){
	            		m2.put(getUtil.getString(rs, "cirtype"), m2.get(getUtil.getString(rs, "cirtype")) + getUtil.getInt(rs, "num"));
	            	}else{
	            		m2.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
	            	}
	            }
	            // 外馆loannumsign=1的在借图书按书目记录号计数
	            sql = "select cirtype,count(bookrecno)as num from (select distinct n.bookrecno,n.orglib,n.cirtype from rdclusterloan n,reader r where r.rdid=? and r.rdid=n.rdid and loannumsign=1) group by cirtype";
	            // Cluster loans are made distinct on bookrecno together with orglib. The same
	            // record borrowed from two different libraries therefore counts 2, not 1.
	            rs.close();
	            state.close();
	            state = con.prepareStatement(sql);
	            state.setString(1, rdid);
	            rs = state.executeQuery();
	            while(rs.next()){
	                if(m1.containsKey(getUtil.getString(rs, "cirtype"))){
	            		m1.put(getUtil.getString(rs, "cirtype"), m1.get(getUtil.getString(rs, "cirtype")) + getUtil.getInt(rs, "num"));
	            	}else{
	            		m1.put(getUtil.getString(rs, "cirtype"), getUtil.getInt(rs, "num"));
	            	}
	            }
            }
            // At this point i is still 0. The m1 loop leaves it equal to the number of counted
            // types, and the label choice below depends on it.
            i= 0;
            //合并计数图书的信息
            String mes = "";
            // HashMap gives no fixed iteration order, so the order of types in the message can
            // vary between calls.
            Iterator<Map.Entry<String, Integer>> iter = m1.entrySet().iterator();
            while(iter.hasNext()){
            	
            	Map.Entry<String, Integer> m = iter.next();
            	String val = m.getKey();
            	//根据流通类型代码取名称，取不到时用代码
            	String Name = getCirtypeName(con, val);
            	// getCirtypeName is called once for each type. When the name is empty, the type
            	// code is shown instead.
            	if(Name.equals("")){
            		Name = val;
            	}

            	if(message.equals("")){
            		message += Name + "【" + m.getValue() + "】";
            	}else{
            		message += "," + Name + "【" + m.getValue() + "】";
            	}
            	i ++;
            }
            // 合并不计数图书的信息
			iter = m2.entrySet().iterator();
            
            while(iter.hasNext()){
            	
            	Map.Entry<String, Integer> m = iter.next();
            	String val = m.getKey();
            	//根据流通类型代码取名称，取不到时用代码
            	String Name = getCirtypeName(con, val);
            	if(Name.equals("")){
            		Name = val;
            	}
            		
            	if(mes.equals("")){
            		mes += Name + "【" + m.getValue() + "】";
            	}else{
            		mes += "," + Name + "【" + m.getValue() + "】";
            	}
            }

            
            // Counted {A:2} and uncounted {B:1} give " 计数图书：A【2】 不计数图书：B【1】". With no counted
            // types, only the uncounted section appears. With no uncounted types, the result is
            // the counted list with a leading space and no label. With neither, the result is "".
            if(!mes.equals("")){
            	if(i == 0){
            		message = " 不计数图书："+mes;
            	}else{
            		message = " 计数图书："+message + " 不计数图书："+mes;
            	}
            }else{
            	if(!message.equals("")){
            		message = " " +message;
            	}
            }
            
        }catch (SQLException sqe) {
        	// A database error also returns "", so a caller cannot tell it apart from a reader
        	// with no loans.
        	return "";
		} finally {
			try {
    			if (rs != null) rs.close();
    			if (state != null) state.close();
			} catch (Exception ee) {  }				
		}
        return message;
	}
	/**
	 * 测试代码
	 */
	public static void main(String[] args) throws Exception{

			String xml = "<RETURN><RDCULSTERCODE>YGSW_CLUSTER</RDCULSTERCODE><SUCCESS>0</SUCCESS><FOCUS>barcode</FOCUS><CURFUN>3</CURFUN><PAY>0</PAY><MESSAGE><ROW><CODE>301</CODE><MESSAGE>图书条码号[10001692]续借处理成功！</MESSAGE></ROW></MESSAGE><READER><RDID>8000000</RDID><RDNAME>测试读者</RDNAME><LIBRARYNAME>产品研发部</LIBRARYNAME><RDTYPE>999_GJ</RDTYPE><LOANEDNUM>0</LOANEDNUM><MAXLOANNUM>50</MAXLOANNUM><LIBLOANEDNUM>1</LIBLOANEDNUM><RDLIBTYPE>群际读者类型1</RDLIBTYPE><LIBMAXLOANNUM>100</LIBMAXLOANNUM><RDSTARTDATE>2016-04-10</RDSTARTDATE><RDENDDATE>2019-04-18</RDENDDATE><RDGLOBAL>1</RDGLOBAL><RDCFSTATE>1</RDCFSTATE><MONEY>0.0</MONEY><PHOTO>ShowPhoto?RDID=8000000</PHOTO><RDPASSWD>PLACEHOLDER</RDPASSWD><LOANNUMBER>1</LOANNUMBER><LOANEDBARCODE>10001692</LOANEDBARCODE><RDLOGINID>12345</RDLOGINID><RDCERTIFY>110101199001010011</RDCERTIFY><RDBORNDATE>1993-08-05</RDBORNDATE><RDSEX>1</RDSEX><RDLIB>CPB</RDLIB><RDADDRESS>地址</RDADDRESS><RDPOSTCODE>邮编</RDPOSTCODE><RDEMAIL>reader@mail.example</RDEMAIL><RDPHONE>1</RDPHONE><RDUNIT>单位</RDUNIT><RDREMARK>110101199001010022;该证已经退还 2016-7-21 9:52:29 operator;该证已经退还 2016-7-21 10:6:43 operator;该证已经退还 2016-7-21 10:22:19 operator;该证已经退还 2016-7-21 11:5:14 operator此读者证已经换证为8000000P 2016-10-19 14:40:10 operator;该证已恢复 2016-10-19 15:17:42 operator此读者证已经换证为8000000P 2016-11-16 12:51:40 operator;该证已恢复 2016-11-16 12:59:5 operator此读者证已经换证为8000000P 2016-11-16 12:59:34 operator;该证已恢复 2016-11-16 13:0:35 operator此读者证已经换证为8000000P 2016-11-16 13:1:9 operator;该证已恢复 2016-11-16 13:45:21 operator此读者证已经补办为8000000P 2016-11-16 13:45:33 operator此读者证已经补办为8000000P1 2016-11-16 13:46:48 operator;该证已恢复 2016-11-16 13:47:35 operator此读者证已经换证为8000000P 2016-11-16 16:31:13 operator此读者证已经补办为800000011 2016-11-16 16:31:45 operator;该证已恢复 2016-11-16 16:32:17 operator此读者证已经换证为8000000P 2017-2-15 14:35:1 operator此读者证已经换证为8000000A 2017-2-20 11:46:38 operator;该证已恢复 2017-3-6 9:4:6 operator</RDREMARK><RDINTEREST>兴趣</RDINTEREST><RDSPECIALTY>24</RDSPECIALTY><RDSORT1>其它</RDSORT1><RDSORT2>其它</RDSORT2><RDSORT3>其它</RDSORT3><RDSORT4>教授</RDSORT4><RDSORT5>其它</RDSORT5><RDNATION>民族</RDNATION><RDNATIVE>籍贯</RDNATIVE><RDINTIME>2016-04-10</RDINTIME><RDSCORE>1012</RDSCORE><TOTALLOANNUM>244</TOTALLOANNUM><TOTALRESNUM>14</TOTALRESNUM><TOTALRENEWNUM>15</TOTALRENEWNUM><TOTALINTERLIBNUM>216</TOTALINTERLIBNUM><TOTALPECCANCY>0</TOTALPECCANCY><OPERATOR></OPERATOR><DUETIME>2017-10-16</DUETIME><SPRULE>YL_01:2017-6-7;</SPRULE><LOANEDMONEY>88.0</LOANEDMONEY><DEPOSIT>100</DEPOSIT><SPDEPOSIT>100</SPDEPOSIT></READER><BOOK><BARCODE>10001692</BARCODE><TITLE>三侠五义（上下册）</TITLE><ISBN>978-7-5008-5698-6</ISBN><PUBLISH></PUBLISH><PUBDATE></PUBDATE><AUTHOR></AUTHOR><ATTACHMENT></ATTACHMENT><LIBRARYNAME>示例图书馆</LIBRARYNAME><LIBLOCAL>TH</LIBLOCAL><CALLNO>I247.5/3</CALLNO><PRICE>88/88</PRICE><STATE>3</STATE></BOOK><LOANLIST><ROW><BARCODE>10001692</BARCODE><TITLE>三侠五义（上下册）</TITLE><LIBRARYNAME>示例图书馆</LIBRARYNAME><PRICE>88.0/88.0</PRICE><LOANDATE>2017-10-20</LOANDATE><RETURNDATE>2018-07-17</RETURNDATE><ORGLIB>EXAMPLE_LIB</ORGLIB><ORGLOCAL>TH</ORGLOCAL><CIRTYPE>999_CN01</CIRTYPE><VOLINFO>1</VOLINFO><CALLNO>I247.5/3</CALLNO><LOANCOUNT>8</LOANCOUNT><ATTACHMENT>0</ATTACHMENT></ROW></LOANLIST></RETURN>";
			
			String msg = "";
			DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();  
			DocumentBuilder builder = null;  
			try {  
			  builder = factory.newDocumentBuilder();  
			} catch (ParserConfigurationException e) {  
			  e.printStackTrace();  
			 } 
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			// getElementsByTagName matches ROW at any depth, so this picks up both the MESSAGE
			// rows and the LOANLIST rows.
			NodeList msgRow = doc.getElementsByTagName("ROW"); 
			for(int i=0; i < msgRow.getLength();i++){
				// The filter tests the text that Node.toString produces for the element, not the
				// element's child nodes.
				String rowText = msgRow.item(i).toString();
				if((rowText.indexOf("<ROW><BARCODE>")) == -1){
					msg += msgRow.item(i);
				}
				
			}
			System.out.println(msg);
			
		}

		/**
		 * Builds a SERLOANLIST fragment with one ROW for each SER_LOANWORK record of the reader.
		 * With no records, the result is an empty <SERLOANLIST></SERLOANLIST>.
		 */
		public String getSerLoanList(Connection con,String rdid){
			StringBuffer  serLoanList = new StringBuffer();
			serLoanList.append("<SERLOANLIST>");
			String sql = "select rdid,bookrecno,title,year,serno,memoinfo,loancount,loandate,RETURNDATE,DUEDATE,RULENO,LIBLOCAL,BARCODE,RECNO from SER_LOANWORK where rdid=?";
			PreparedStatement state = null;
			ResultSet rs = null;  
			try {
				state = con.prepareStatement(sql);
				// A null rdid is bound as the text "null", which gives the same behaviour as
				// getReaderLoanedMessageByCirtype.
				state.setString(1, rdid == null ? "null" : rdid);
				rs = state.executeQuery();
				while(rs.next()){
					serLoanList.append("<ROW>");
					// Null string and timestamp columns appear as the text "null". Null numeric
					// columns become 0 through getLong and getInt, per JDBC.
					serLoanList.append("<RDID>"+rs.getString("rdid")+"</RDID>");
					serLoanList.append("<BOOKRECNO>"+rs.getLong("bookrecno")+"</BOOKRECNO>");
					serLoanList.append("<TITLE>"+rs.getString("title") +"</TITLE>");
					serLoanList.append("<YEAR>"+rs.getString("year")+"</YEAR>");
					serLoanList.append("<SERNO>"+rs.getString("serno") +"</SERNO>");
					serLoanList.append("<MEMOINFO>"+rs.getString("memoinfo")+"</MEMOINFO>");
					serLoanList.append("<LOANCOUNT>"+rs.getInt("loancount")+"</LOANCOUNT>");
					serLoanList.append("<LOANDATE>"+rs.getTimestamp("loandate")+"</LOANDATE>");
					serLoanList.append("<RETURNDATE>"+rs.getTimestamp("RETURNDATE")+"</RETURNDATE>");
					serLoanList.append("<DUEDATE>"+rs.getTimestamp("DUEDATE")+"</DUEDATE>");
					serLoanList.append("<RULENO>"+rs.getString("RULENO")+"</RULENO>");
					serLoanList.append("<LIBLOCAL>"+rs.getString("LIBLOCAL")+"</LIBLOCAL>");
					serLoanList.append("<RECNO>"+rs.getInt("RECNO")+"</RECNO>");
					serLoanList.append("</ROW>");
				}
			} catch (SQLException e) {
				// After an error the closing tag is still added below. The caller receives
				// whatever rows were appended before the failure, inside a complete wrapper.
				System.out.println("sql:"+sql);
				e.printStackTrace();
			}finally{
				if(rs != null){
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if(state != null){
					try {
						state.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			serLoanList.append("</SERLOANLIST>");
			return serLoanList.toString();
		}
}
