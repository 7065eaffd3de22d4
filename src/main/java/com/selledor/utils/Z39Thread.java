/*
 * Queries several Z39.50 servers in parallel and merges their brief MARC results into one XML
 * string. getResult starts one thread per queued address, and all threads run the same Runnable.
 * Each run takes the next address from z39add through the synchronized getAddress. It then loads
 * that server's connection parameters from the z3950add table into the shared field p, queries
 * through z3950Util and appends a Z39RESULT block to xmlString. Servers that return records are
 * also stored in zendBt. Addresses must be set with setz39add before getResult is called.
 */
package com.selledor.utils;

import com.k_int.IR.PresentException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;


public class Z39Thread {
    private Vector z39add;
    BulkTable zendBt;

    Connection con;
    Properties p;
    String IRQuery;
    String marcformat;
    String booktype;
    BulkTable uniBT;
    private String xmlString;//返回给调用者的xml
    /**
     * pageNum is a zero-based page index and rowNum the page size; doZ39 starts at record
     * 1+pageNum*rowNum, so pageNum 2 with rowNum 10 starts at record 21.
     */
    private int pageNum;
    private int rowNum;
    public Z39Thread (Connection con_in,String IRQuery_in,String mType,String bType ,BulkTable uniBT_in,int pageNum_tmp,int rowNum_tmp)
    {
        z39add=new Vector();
        zendBt=new BulkTable();
        con=con_in;
        p=null;
        IRQuery=IRQuery_in;
        marcformat=mType;
        booktype=bType;
        uniBT=uniBT_in;
        xmlString="";
        pageNum=pageNum_tmp;
        rowNum =rowNum_tmp;
    }
    public void setz39add(Vector in)
    {
         z39add=in;
    }
    /**
     * StringTokenizer treats each character of separator as a delimiter and skips empty tokens, so
     * "a;;b" with ";" yields two addresses.
     */
    public void setz39add(String in,String separator)
    {
         Vector vt=new Vector();
         // 按分隔符切分出各个Z39.50地址
         StringTokenizer st=new StringTokenizer(in, separator);
         while(st.hasMoreTokens())
            vt.add(st.nextToken());
         z39add= vt;
    }

    public BulkTable  getzendBt()
    {
         return zendBt;
    }

    public String getXMlString(){
    	return xmlString;
    }
    public Vector getz39add()
    {
         return z39add;
    }

  /**
	* getaddress()
	*
	* 返回一个带同步的 z39.50 地址数值，供调用信息使用。
	*
	**/

    public synchronized String getAddress() {

        try
        {
                // An empty queue gives null, which doZ39 treats as nothing to do.
                if(z39add.size()<=0)
                return null;

                // Removing the head under the object lock gives each thread a different address.
                String address=z39add.get(0)+"";
                z39add.removeElementAt(0);
                return address;

        }catch(Exception e)
        {
                System.out.println(e.toString());
                return null;
        }
    }

    /**
     * One shared Runnable for all threads; each run consumes exactly one address from the queue.
     */
    Runnable runnable = new Runnable()
    {
        public void run(){
            try
            {
                doZ39(getAddress());
            }catch(Exception e)
            {
                System.out.println(e.toString());
            }
        }
        private void doZ39(String address) throws SQLException, IOException, PresentException
        {
            if (address ==null || address.equals(""))
            {
                return;
            }
            String xml_marc="";
            int z39err = 0;
            z3950Util zend_this = new z3950Util();
            try
            {
                // 初始化Z39参数
                Properties zp;
                // initZ3950p writes the shared field p, so loading and copying it happen under the
                // same lock; otherwise another thread could replace p in between.
                synchronized(Z39Thread.this){
                if(!initZ3950p(con,address)){
      return;
                   }
                zp = p;
                }

                zend_this.setProperties(zp);

                zend_this.setQuery(IRQuery);

                // Passes the first record number and the page size, and gets back a status code.
                z39err = zend_this.init(1+pageNum*rowNum,rowNum);
                // Only code 8 counts as success and lets records be read; codes other than -2,
                // -16, -1 and -100 get the generic connection-error message.
                if (z39err == -2)  			xml_marc = "<MESSAGE>连接超时</MESSAGE>";
                else if (z39err == -16||z39err == -1) xml_marc = "<MESSAGE>Z3950服务器联接错误</MESSAGE>";
                else if (z39err == -100) 		xml_marc = "<MESSAGE>Z3950查询结果越界！</MESSAGE>";

                else if(z39err!=8) 			xml_marc = "<MESSAGE>Z3950服务器联接错误</MESSAGE>";

				//查询记录为零
                if (zend_this.getTotal()== 0)  xml_marc = "<MESSAGE>Z3950没有查到符合条件的书目记录</MESSAGE>";

                 // Counts the records that marcUtil reports as right; this goes into RIGHTNUM.
                 int rightNUM = 0;
                 if(z39err==8&&zend_this.getTotal()>0)
                 {
                //取出记录
                        RowHash onerow=new RowHash();
                        // Keeps one row per server that returned records, holding the address and
                        // its live z3950Util object, for callers of getzendBt.
                        onerow.put("zendName",address);
                        onerow.put("zend",zend_this);
                        zendBt.putValueByRow(onerow);

                //结果的marc
                        Vector datV =zend_this.getMarcdat();
                        String tmpS="";

                        for(int i=0;i<datV.size();i++)
                        {
                                // 把z39.50数据传递到 marcUtil 类进行处理，返回xml 数据。
                                tmpS=(String)datV.get(i);
                                // Each raw record is converted with the charset taken from this
                                // server's parameters.
                                marcUtil marc =new marcUtil(marcformat,booktype,tmpS,"30","31","29",zp.getProperty("charset"));
                                marc.setUniBT(uniBT);
                                marc.setCharsetOldZ3950(zp.getProperty("charsetOld"));
                                // The record's position within the page is passed to BriefXml.
                                xml_marc+=marc.BriefXml(i);
                                if(marc.isRight()) rightNUM++;
                        }
						datV=null;
                 }

				//marc信息

                    synchronized(Z39Thread.this){
                    // Threads append under the lock, so blocks follow the order in which servers
                    // finish, not the address order. ZENDNUM carries the raw status code.
                    xmlString+="<Z39RESULT>"
                        +"<Z39ADDRESS>"+address+"</Z39ADDRESS>\n"
                        +"<TOTAL>"+zend_this.getTotal()+"</TOTAL>\n"
                        +"<MARCTYPE>"+marcformat+"</MARCTYPE>"
                        +"\n<BOOKTYPE>"+booktype+"</BOOKTYPE>"
                        +"\n<RIGHTNUM>"+rightNUM+"</RIGHTNUM>"
                        +"\n<ZENDNUM>"+z39err+"</ZENDNUM>"
                        +xml_marc+
                        "</Z39RESULT>";
                    }
            }catch(Exception e)
            {
                System.out.println(e.toString());
            }
            finally{
                    if(zend_this != null)
                    zend_this = null;
              }
       }
   };

   public void getResult()
   {

        // One thread is created for each address queued at this moment.
        int z39add_length = z39add.size();
        Thread[] threads = new Thread[z39add_length];

        // 创建多个线程对象并启动执行它们
        for (int i = 0 ; i < z39add_length ; i ++)
        {
                threads[i] = new Thread(runnable,"Thread" + (i + 1));
                threads[i].setPriority(Thread.NORM_PRIORITY+1);
                threads[i].start();
        }
        // 等待各子线程结束，每个最多等待65秒

        for (int i = 0 ; i < z39add_length ; i ++)
        {
                try
                {
                        // The joins run one after another, each waiting up to 65 s, so if every
                        // thread hangs the total wait is up to 65 s times the thread count.
                        threads[i].join(65000);
                }
                catch(InterruptedException e)
                {
                        System.out.println("Main thread Interrupted" + e.toString());
                }
        }
        for (int i = 0 ; i < z39add_length ; i ++)
        {
                // Threads still alive after the wait are stopped; a thread stopped before its
                // append adds nothing to xmlString.
                if(threads[i].isAlive())
                threads[i].stop();
        }


        for (int i = 0 ; i < z39add_length ; i ++)
        {
                 threads[i] = null;
        }
        threads = null;
    }

	/**
	 * 从z3950add表读取指定地址的连接参数
	 */

    public boolean initZ3950p(Connection con, String z3950add) throws SQLException, IOException
    {
        // A null address makes doZ39 return without adding a result block.
        if(z3950add==null) return false;

        // Single quotes in the name are doubled before it is placed in the SQL literal.
        String s = " select * from z3950add where name='" + z3950add.replace("'", "''") + "'";

        BulkTable bulktable = DbUtil.btQuery(con, 0 , 0 , s);

        // No matching row means the server contributes nothing to xmlString.
        if (bulktable.getRowCounts() < 1)
        {
        	return false;
        }

        p = new Properties();
        p.put("ServiceHost", (String)bulktable.getValue(0, "server"));
        p.put("ServicePort", (String)bulktable.getValue(0, "port"));
        p.put("service_short_name", "demo");
        p.put("service_long_name", "demo");
        p.put("default_record_syntax", "usmarc");
        p.put("default_element_set_name","F");

        String charset=(String)bulktable.getValue(0, "charset");

        // A blank charset defaults to gbk. MARC-8 is read as ISO-8859-1, and charsetOld records it
        // for marcUtil.setCharsetOldZ3950.
        if(charset==null ||charset.trim().equals("")) charset="gbk";
        if(charset.toUpperCase().equals("MARC-8"))
        {
                p.put("charsetOld","MARC-8");
                charset="ISO-8859-1";
        }
        p.put("charset",charset);

        p.put("database",(String)bulktable.getValue(0, "database"));

        String s1 = (String)bulktable.getValue(0, "authtype");

        // authtype "3" adds a user name and password and switches the element set to B.
        if (s1.trim().equals("3"))
        {
            p.put("service_auth_type", "3");
            p.put("default_element_set_name","B");
            System.out.println(((String) bulktable.getValue(0, "username")));
            p.put("service_user_principal", (String) bulktable.getValue(0, "username"));
            p.put("service_user_credentials", (String) bulktable.getValue(0, "password"));
        }
        return true;
    }

}
