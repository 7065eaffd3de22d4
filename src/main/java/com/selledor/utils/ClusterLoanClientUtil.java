/*
 * Forwards a library branch's circulation requests to its cluster center and reads back XML
 * replies, and also runs local database checks on readers, holdings and loans. loadParaments must
 * run first: it fills the static clusterCenterBt from p_cluster_center. Nearly every send method
 * then builds one MyUrlEncode per row of that table, runs them in parallel through
 * getInfoMoreAddress, and picks one reply by its own rule. loadAllClusterParameter asks the center
 * for the full cluster list and sets the static feature flags. All this state is static and shared
 * by every instance; only orglocal belongs to an instance, and it shapes the worksite value some
 * requests send.
 */
package com.selledor.utils;

import com.selledor.clusterloan.MyUrlEncode;
import com.selledor.clusterloan.RemoteGetCenter;
import com.selledor.clusterloan.SendThread;
import com.selledor.clusterloan.StoreCenter;
import com.selledor.clusterloan.XMLTools;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public class ClusterLoanClientUtil {
    /**
     * Circulation rules shared by every caller. Null until loadCircRules succeeds, and cleared
     * again when a load fails or resetCircRules_store is called.
     */
    private static circRules circRules_store = null;  
    /**
     * Location code for one instance. When it is non-empty and appears as a whole entry of the
     * user's worksite list, several requests append it to the worksite they send.
     */
    private String orglocal="";

    /**
     * Call this before renewFromCenterUs, requestSendDirectedForOffline or the six-argument
     * requestSendDirected, because they read orglocal when building the worksite. The value stays
     * on the instance for later calls.
     */
    public void setOrglocal(String local){
    	this.orglocal = local;
    }

    /**
     * Returns true only when the circRules object built in this call reports a successful load. A
     * full load runs when nothing is stored yet or any stored rule table is null, and only then is
     * the new object kept. Otherwise a partial load runs on a fresh object that serves only to
     * test the database, and the stored rules stay in place. A SQLException or any other exception
     * gives false.
     */
    public static boolean loadCircRules(Connection con){      
      try{      
       circRules rules = new circRules();    
       if (circRules_store == null || circRules_store.cRule == null || circRules_store.cCirType == null || circRules_store.cLocal == null || circRules_store.cRdrType == null) {
           rules.circLoadParametersAll(con);      
           circRules_store = rules;      
       }
       else{        
         rules.circLoadParameters(con);   
       }
      if(rules != null && rules.isLoadSuccess())
           return true;
      else{
          // Dropping the store on a failed load sends the next call into the full-load branch.
          circRules_store = null;
          System.out.println("取流通参数失败!请关闭该窗口然后重新登录!");
          return false;
      }
      }catch(SQLException sqle){
          return false;
      }  catch(Exception e){
          return false;
      }
    }

    /**
     * Makes the next loadCircRules call do a full load instead of the partial one.
     */
    public static void resetCircRules_store(){
        circRules_store = null;
    }
    /**
     * Each call returns a new circUtil wired to the shared rules. Those rules are null if
     * loadCircRules has not succeeded since the last reset.
     */
    public static circUtil getCircUtil(Connection con){
      circUtil clusterCircUtil = new circUtil();       
        clusterCircUtil.setCircRules(circRules_store); 
        return clusterCircUtil;
    }

  /**
   * Works like getCircUtil but for the remote variant. Both kinds of object share the one stored
   * circRules instance.
   */
  public static circUtilRemote getCircUtilRemote(Connection con){
          circUtilRemote clusterCircUtil = new circUtilRemote();
        clusterCircUtil.setCircRules(circRules_store);
        return clusterCircUtil;
    }



  /**
   * Rebuilds the forwarding user from the cluster_* request parameters that the
   * requestSendDirected family sends. Returns null unless login id, IP and library code are all
   * non-empty after trimming; worksite and opretsite may be empty.
   */
  public static UserSession getLoginUser(HttpServletRequest req){
      UserSession us = new UserSession();

      String loginid = XMLTools.trimString(req.getParameter("cluster_loginid"));
      String ipaddress=XMLTools.trimString(req.getParameter("cluster_ip"));
      String libcode=XMLTools.trimString(req.getParameter("cluster_libcode"));
      String worksite= XMLTools.trimString(req.getParameter("cluster_worksite"));

      if (!loginid.equals("") && !ipaddress.equals("") && !libcode.equals("")) {
          us.setLoginID(loginid);
          us.setIP(ipaddress);
          us.setLibcode(libcode);
          us.setWorkSite(worksite);
          String opretsite = XMLTools.trimString(req.getParameter("opretsite"));
          us.setOpretsite(opretsite);
          return us;
      }
      else
          return null;

  }

  /**
   * Becomes true once p_cluster_center has at least one row. loadAllClusterParameter later sets it
   * false if the center's cluster list names no other branch or the center gives no reply.
   */
  public static boolean isClusterLoan = false;
  /**
   * Rows of p_cluster_center. Every multi-center send method issues one request per row, calling
   * getRow with i + 1 and getValue with the zero-based i.
   */
  public static BulkTable clusterCenterBt = new BulkTable();
  /**
   * Code of this branch, taken from the first row's localcentercode. It separates this branch from
   * the others in the center's cluster list.
   */
  public static String localClusterCode = "";
  //论证下是否采用静态变量
  public static boolean loadParaments(Connection con){
    // Must run before the send methods, because they size their request arrays from
    // clusterCenterBt. On a SQLException it returns false and leaves the previous static values
    // unchanged, since the assignment never happens.
    String sql = "select clustercode,clustername,protocol,ipaddress,port,rootdir,localcentercode from p_cluster_center";
    try{
      clusterCenterBt = DbUtil.btQuery(con,0,0,sql);
      //只取第一行
      for(int i=0;i<clusterCenterBt.getRowCounts();i++){
        // Because of the break that follows, only the first row's localcentercode counts, however
        // many rows exist.
        localClusterCode = (String)clusterCenterBt.getValue(i,"localcentercode");
        isClusterLoan = true;
        break;
      }
      // An empty table turns cluster lending off, but the method still returns true because the
      // query itself worked.
      if (clusterCenterBt.getRowCounts() == 0)
        isClusterLoan = false;
      return true;
    }catch(SQLException e1){
      System.out.println("估计是没有建立p_cluster_center表。The method loadParaments for class ClusterLoanClientUtil Throws SQLException:"+e1);
      return false;
    }
  }


  /**
   * These flags are set from this branch's own row of the center's cluster list by
   * getOtherCluserInfoBt, and 1 means on. All four are reset to 0 when no other cluster is listed.
   */
  public static int isStaticIp = 0;
  public static int isRemoteClusterLoan = 0;
  public static int isRemoteClusterReturn = 0;
  public static int isUnionWebopac = 0;
  public static BulkTable allClusterCenterBt = new BulkTable();//所有的集群
  public static BulkTable otherClusterCenterBt = new BulkTable();//远程集群的部分

  /**
   * Reloads without asking the center to check clusters.
   */
  public void loadAllClusterParameter() {
    this.loadAllClusterParameter(0);
  }

  /**
   * Sends one getAllClusterCenter request to the first configured center only, then rebuilds the
   * static cluster tables from the reply. It returns at once and changes nothing when
   * p_cluster_center was empty. An empty reply turns off cluster lending and static IP but keeps
   * the previous cluster tables. A non-empty reply replaces allClusterCenterBt and
   * otherClusterCenterBt. A check value of 1 adds checkcluster=1 to the request.
   */
  public void loadAllClusterParameter(int check) {

    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    if (totalCenter == 0){
      return;
    }
    String tmpName = "";
    String tmpValue = "";
    MyUrlEncode myurlArr = new MyUrlEncode();
    //只取第一行
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr = new MyUrlEncode(clusterInfo, relativeStr);
      myurlArr.addParameter("cmdACT", "getAllClusterCenter");
      if (check == 1)
        myurlArr.addParameter("checkcluster", "1");

      myurlArr.addParameter("localcentercode", (String) this.clusterCenterBt.getValue(i, "localcentercode"));
      // Leaving the loop after the first row means only one center is asked, even when several
      // rows exist.
      break;
    }


    MyUrlEncode[] myurlArr2 = new MyUrlEncode[1];
    myurlArr2[0] = myurlArr;
    // A one-element array lets the parallel sender handle this single request.
    String[] xmlStrArr = getInfoMoreAddress(myurlArr2);

    // Only one element exists, so the reply of the one center asked decides everything below.
    String returnXmlString = xmlStrArr[0];
    if (returnXmlString.equals("")) {
      this.isClusterLoan = false;
      this.isStaticIp= 0;
    }
    else {
      this.isClusterLoan = true;
      // Parsing and splitting happen before the flag checks because getOtherCluserInfoBt sets the
      // four flags from this branch's own row as a side effect.
      this.allClusterCenterBt = allClusterInfoToBulkTable(returnXmlString);
      this.otherClusterCenterBt =
          getOtherCluserInfoBt(this.allClusterCenterBt, this.localClusterCode);
      // With no other branch listed, every flag is forced to 0, overriding the values just taken
      // from the local row.
      if (this.otherClusterCenterBt.getRowCounts() < 1) {
        this.isClusterLoan = false;
        this.isStaticIp= 0;
        this.isRemoteClusterLoan = 0;
        this.isRemoteClusterReturn = 0;
        this.isUnionWebopac = 0;
      }
    }

  }

  //读者在集群中已借的所有条码
  public String[] getAllBarcodes(String rdid) {
    // Asks the first configured center for every barcode the reader has on loan across the
    // cluster. The reply is a plain list joined by " [[ ", so "B1 [[ B2" gives {"B1", "B2"}. A
    // null, missing or blank reply gives null rather than an empty array, so callers must check
    // for null.
    String[] barcodes = null;
    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    MyUrlEncode myurlArr = new MyUrlEncode();
    //只取第一行
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr = new MyUrlEncode(clusterInfo, relativeStr);
      myurlArr.addParameter("cmdACT", "getCenterAllLoanedBarcodes");
      myurlArr.addParameter("rdid", rdid);
      myurlArr.addParameter("localcentercode", (String) this.clusterCenterBt.getValue(i, "localcentercode"));
      break;
    }


    MyUrlEncode[] myurlArr2 = new MyUrlEncode[1];
    myurlArr2[0] = myurlArr;
    String[] xmlStrArr = getInfoMoreAddress(myurlArr2);

    if (xmlStrArr != null && xmlStrArr[0]!=null && !xmlStrArr[0].trim().equals("")){
      // split takes a regex, which is why the brackets are escaped. The surrounding spaces are
      // part of the delimiter, so "B1[[B2" stays one item.
      barcodes = xmlStrArr[0].split(" \\[\\[ ");
    }
    else{
      barcodes = null;
    }
    return barcodes;
  }

  /**
   * Splits a full cluster list in two. The rows of other branches are returned in their order. The
   * row whose clustercode equals localclustercode is not returned; it sets the static isStaticIp
   * and isRemote* flags instead. A missing isstaticip defaults to "0" and the other three to "1",
   * and XMLTools.getInt then turns each into an int with "0" as its fallback. If several rows
   * match, the last one decides the flags. If none match, the flags keep their old values.
   */
  public static BulkTable getOtherCluserInfoBt(BulkTable bt,
                                               String localclustercode) {
    BulkTable returnBt = new BulkTable();
    RowHash tmpRow = new RowHash();
    for (int i = 0; i < bt.getRowCounts(); i++) {
      // getRow takes i + 1 here because the table's rows are counted from one.
      tmpRow = bt.getRow(i + 1);
      if (tmpRow.get("clustercode").equals(localclustercode)) {
        String clustercode = (String) tmpRow.get("clustercode");
        if (clustercode == null) {
          clustercode = "";
        }
        String clustername = (String) tmpRow.get("clustername");
        if (clustername == null) {
          clustername = "";
        }
        String protocol = (String) tmpRow.get("protocol");
        if (protocol == null) {
          protocol = "";
        }
        String ipaddress = (String) tmpRow.get("ipaddress");
        if (ipaddress == null) {
          ipaddress = "";
        }
        String port = (String) tmpRow.get("port");
        if (port == null) {
          port = "";
        }
        String rootdir = (String) tmpRow.get("rootdir");
        if (rootdir == null) {
          rootdir = "";
        }

        String isstaticip = (String) tmpRow.get("isstaticip");
        if (isstaticip == null) {
          isstaticip = "0";
        }
        String isclusterloan = (String) tmpRow.get("isclusterloan");
        if (isclusterloan == null) {
          isclusterloan = "1";
        }
        String isclusterreturn = (String) tmpRow.get("isclusterreturn");
        if (isclusterreturn == null) {
          isclusterreturn = "1";
        }
        String isunionopac = (String) tmpRow.get("isunionopac");
        if (isunionopac == null) {
          isunionopac = "1";
        }
        isStaticIp = XMLTools.getInt(isstaticip, "0");
        isRemoteClusterLoan = XMLTools.getInt(isclusterloan, "0");
        isRemoteClusterReturn = XMLTools.getInt(isclusterreturn, "0");
        isUnionWebopac = XMLTools.getInt(isunionopac, "0");
      }
      else {
        returnBt.putValueByRow(tmpRow);
      }
    }
    return returnBt;
  }


  /**
   * Turns the center's cluster list XML into a table, one row per "</ROW>"-terminated chunk inside
   * ROWSET. The keys are lower-case, which is how getOtherCluserInfoBt and getOneClusterInfoRow
   * read them. For example, two ROW blocks with CLUSTERCODE A and B give two rows whose
   * clustercode is A and B. Each tag is looked up on its own, so a missing tag leaves whatever
   * getValueFromXMLString returns for an absent tag.
   */
  public static BulkTable allClusterInfoToBulkTable(String xmlstring) {
    BulkTable returnBt = new BulkTable();
    RowHash tmpRow = new RowHash();
    xmlstring = XMLTools.getValueFromXMLString(xmlstring, "ROWSET");
    // String.split drops trailing empty strings, so a ROWSET ending exactly on "</ROW>" yields no
    // blank row. Any other text after the last "</ROW>" becomes a row of its own.
    String [] strArr = xmlstring.split("</ROW>");
    String tmpRowStr = "";
    String tmpStr = "";
    for(int i=0;i< strArr.length;i++){
       tmpRowStr = strArr[i];
       tmpRow = new RowHash();
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"CLUSTERCODE");
       tmpRow.put("clustercode",tmpStr);
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"CLUSTERNAME");
       tmpRow.put("clustername",tmpStr);
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"PROTOCOL");
       tmpRow.put("protocol",tmpStr);
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"IPADDRESS");
       tmpRow.put("ipaddress",tmpStr);
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"PORT");
       tmpRow.put("port",tmpStr);
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"ROOTDIR");
       tmpRow.put("rootdir",tmpStr);

       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"ISSTATICIP");
       tmpRow.put("isstaticip",tmpStr);
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"ISCLUSTERLOAN");
       tmpRow.put("isclusterloan",tmpStr);
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"ISCLUSTERRETURN");
       tmpRow.put("isclusterreturn",tmpStr);
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"ISUNIONOPAC");
       tmpRow.put("isunionopac",tmpStr);
       tmpStr = XMLTools.getValueFromXMLString(tmpRowStr,"ISCANNOTCONNECT");
       tmpRow.put("iscannotconnect",tmpStr);

       returnBt.putValueByRow(tmpRow);
    }
    return returnBt;
  }

  /**
   * Scans allClusterCenterBt, so it only finds codes loaded by the last successful
   * loadAllClusterParameter. If a code occurs more than once, the last match wins. If it is
   * absent, an empty RowHash is returned, never null.
   */
  public static RowHash getOneClusterInfoRow(String clusterCode) {
    RowHash returnRow = new RowHash();
    for (int i = 0; i < allClusterCenterBt.getRowCounts(); i++) {
      if (allClusterCenterBt.getValue(i, "clustercode").equals(clusterCode)) {
        returnRow = allClusterCenterBt.getRow(i + 1);
      }
    }
    return returnRow;
  }

  //转义SQL字符串常量中的单引号
  private static String escapeSql(String value) {
    // Doubles each single quote so the value stays inside the quoted SQL literal, so ab'c becomes
    // ab''c. A null input stays null, which string concatenation then writes as the text null
    // inside the quotes.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Counts reader rows with this rdid. DbUtil.sqlSELECT returns the count as text, so only exactly
   * "1" gives true; a count of 0 and a count of 2 both give false. Being static synchronized, it
   * shares one class-wide lock with the other synchronized static checks here, so these queries
   * run one at a time. On a SQLException it logs and returns false.
   */
  public static synchronized boolean isReaderInCenter(Connection con,String rdid){
    //本中心是否有本读者
    String sql = "select count(*) from reader where rdid='"+escapeSql(rdid)+"'";
    try{
      // The query text is overwritten with the result. When an exception occurs the assignment
      // never happens, so the log still shows the SQL.
      sql = DbUtil.sqlSELECT(con,sql);
      if (sql!=null && sql.equals("1"))
          return true;
      else
          return false;
    }catch(SQLException e){
        System.out.println("The method isReaderInCenter from class ClusterLoanClientUtil throws SQLException:" + e+"\n"+sql);
        return false;
    }
  }


  /**
   * Follows the same pattern as isReaderInCenter against holding by barcode: true only when the
   * count text is exactly "1".
   */
  public static synchronized boolean isBookInCenter(Connection con,String barcode){
    //本中心是否有本图书
    String sql = "select count(*) from holding where barcode='"+escapeSql(barcode)+"'";
    try{
      sql = DbUtil.sqlSELECT(con,sql);
      if ((sql!=null)&&(sql.equals("1")))
          return true;
      else
          return false;
    }catch(SQLException e){
        System.out.println("The method isReaderInCenter from class ClusterLoanClientUtil throws SQLException:" + e+"\n"+sql);
        return false;
    }
  }
  //根据条码查出此条码的orglocal
  public static String getOrgLocal(Connection con,String barcode){
    // Returns the holding's orglocal. It returns "" when the barcode is unknown, the value is
    // blank, sqlSELECT returns "-1", or the query throws. Unlike the count checks it is not
    // synchronized, so it does not wait on their lock.
    String sql = "select orglocal from holding where barcode='"+escapeSql(barcode)+"'";
    String tmp="";
    try{
      tmp = DbUtil.sqlSELECT(con,sql);
      if ((tmp!=null)&&(!tmp.trim().equals(""))&&(!tmp.equals("-1")))
          return tmp;
      else
          return "";
    }catch(SQLException e){
        System.out.println("The method getOrgLocal from class ClusterLoanClientUtil throws SQLException:" + e+"\n"+sql);
        return "";
    }
  }

  /**
   * True only when exactly one loan_work row carries this barcode; a SQLException gives false.
   */
  public static synchronized boolean isBookInLoanWork(Connection con,String barcode){
    //本中心是否有此图书在loan_work表中
    String sql = "select count(*) from loan_work where barcode='"+escapeSql(barcode)+"'";
    try{
      sql = DbUtil.sqlSELECT(con,sql);
      if (sql!=null && sql.equals("1"))
          return true;
      else
          return false;
    }catch(SQLException e){
        System.out.println("The method isReaderInCenter from class ClusterLoanClientUtil throws SQLException:" + e);
        return false;
    }
  }

  /**
   * True only when exactly one loan_work row matches both rdid and barcode. Any other count, or a
   * SQLException, gives false.
   */
  public static synchronized boolean isBookAndReaderInLoanWork(Connection con,String rdid,String barcode){
    //本中心loan_work表中是否有此读者借此图书的记录
    String sql = "select count(*) from loan_work where rdid='"+escapeSql(rdid)+"' and barcode='"+escapeSql(barcode)+"'";
    try{
      sql = DbUtil.sqlSELECT(con,sql);
      if (sql!=null && sql.equals("1"))
          return true;
      else
          return false;
    }catch(SQLException e){
        System.out.println("The method isReaderInCenter from class ClusterLoanClientUtil throws SQLException:" + e);
        return false;
    }
  }

  //直借直还多线程处理所有的XML的方法---------------------------------------------------------
  private String[] getInfoMoreAddress(MyUrlEncode[] myurlArr) {
    // Runs each request on its own SendThread in UTF-8 and returns the replies in input order, so
    // element i of the result always belongs to myurlArr[i]. All threads start before any join, so
    // the requests overlap. Each join waits at most 60 000 ms, but the joins run one after
    // another, so stalled threads can hold the caller for up to 60 seconds per thread. An
    // interrupt is logged and the loop moves on to the next thread.
    SendThread[] stes=new SendThread[myurlArr.length];
    String[] xmlString=new String[stes.length];
    for(int i=0;i<stes.length;i++){
      SendThread st=new SendThread(myurlArr[i],"utf-8");
      stes[i] = st;
    }
    for(int i=0;i<stes.length;i++){
      stes[i].start();
    }
    for(int i=0;i<stes.length;i++){
      try{
              stes[i].join(60*1000);
      }catch(InterruptedException e){
         System.out.println("The method getInfoMoreAddress for class ClusterLoanClientUtil Throws InterruptedException:"+e);
      }
    }
    for(int i=0; i<stes.length;i++){
      // The result is read once the wait ends, whether or not that thread has finished. stop is
      // then called on every thread, including any that ran past its timeout.
      xmlString[i] = "";
      xmlString[i] = stes[i].getResult();
      stes[i].stop();
    }
    for(int i=0; i<stes.length;i++){
        stes[i] = null;
    }
    return xmlString;
  }

  /**
   * Shorthand for the six-argument form that sends both handle flags as "0".
   */
  public String requestSendDirected(BulkTable requestParaBt, UserSession us,
                                    String rdid, String barcode) {
    return requestSendDirected(requestParaBt, us,
                                    rdid,barcode,"0","0");
  }
  //增加2个是否需要处理条码
  public String requestSendDirected(BulkTable requestParaBt, UserSession us,
                                    String rdid, String barcode,String isRdidNeedHandle,String isBarcodeNeedHandle) {

    // Forwards one circulation request to every configured center and returns the first non-empty
    // reply. Explicit rdid and barcode always win, because rows of requestParaBt with those names
    // are skipped; every other key and value row is copied onto each request. A cmdACT of
    // listClusterInfoCheck sets isCheck. That flag tags the chosen reply with the center's code,
    // name and URL, or produces a MESSAGE false stub for a center that answered empty.
    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    boolean isCheck = false;
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);

      //add userinfo now---------------
      myurlArr[i].addParameter("usXML", "");
      myurlArr[i].addParameter("cluster_loginid", us.getLoginID());
      myurlArr[i].addParameter("cluster_libcode", us.getLibcode());
      String sWorkSite = us.getWorkSite();
      String userDefaultSite = sWorkSite;
      // The worksite list is shortened only when it has more than 100 ";"-separated entries. It
      // then becomes the first entry, plus orglocal if orglocal is one of the entries. Otherwise
      // the whole worksite string is sent unchanged.
      if(sWorkSite!=null){
          String[] s1 = sWorkSite.split(";");
          if(s1.length>100){
              userDefaultSite = s1[0];
              if(!orglocal.equals(""))
              {
            	  // Wrapping both strings in ";" makes this a whole-entry match. With orglocal
            	  // "A2", a list "A1;A2;…" matches and is sent as "A1;A2", while a list "A1;A21;…"
            	  // does not match and is sent as "A1".
            	  String tmpWorkSite = ";"+sWorkSite+";";
            	  String stmp = ";"+orglocal+";";
            	  if(tmpWorkSite.indexOf(stmp)>=0)
            	  {
                	  userDefaultSite = userDefaultSite + ";"+orglocal;
            	  }
              }
          }
      }
      myurlArr[i].addParameter("cluster_worksite", userDefaultSite);

      myurlArr[i].addParameter("cluster_ip", us.getIP());
      // localcentercode comes from each center's own row, so every center receives the branch code
      // configured alongside it.
      myurlArr[i].addParameter("localcentercode", (String) this.clusterCenterBt.getValue(i, "localcentercode"));

      System.out.println("转发请求到远程分中心去了!!" + (String) this.clusterCenterBt.getValue(i, "localcentercode"));
      //add rdid and barcode now---------------
      myurlArr[i].addParameter("rdid", rdid);
      myurlArr[i].addParameter("barcode", barcode);
      //add rdid and barcode now---------------

      String object = "";

      for (int j = 0; j < requestParaBt.getRowCounts(); j++) {

        tmpName = (String) requestParaBt.getValue(j, "key");
        tmpValue = (String) requestParaBt.getValue(j, "value");
        //判断不加入rdid和barcode
        if ( !(tmpName != null && tmpName.equals("rdid")) && !(tmpName != null && tmpName.equals("barcode")) ) {
          // isCheck is never reset, so once a parameter row sets it, it stays set for the
          // remaining centers and for reply handling.
          if ( (tmpName!=null)&&(tmpName.equals("cmdACT"))&&(tmpValue!=null)&&(tmpValue.equals("listClusterInfoCheck")) )
            isCheck = true;
          myurlArr[i].addParameter(tmpName, tmpValue);
        if(tmpName.equals("object"))
        {
            object = tmpValue;
        }
        }
      }
      // Narrows the flags by object: a reader flag survives only when object is "reader", and a
      // barcode flag only when object is "book". Because this reassigns the method parameters, the
      // narrowed values carry over to later centers in the loop. With no object row, both flags go
      // out as passed.
      if(!object.equals("")){
         if(isRdidNeedHandle.equals("1") && !object.equals("reader")){
             isRdidNeedHandle = "0";
         }
         if(isBarcodeNeedHandle.equals("1") && !object.equals("book")){
            isBarcodeNeedHandle = "0";
         }
      }
      myurlArr[i].addParameter("isRdidNeedHandle", isRdidNeedHandle);
      myurlArr[i].addParameter("isBarcodeNeedHandle", isBarcodeNeedHandle);
      myurlArr[i].addParameter("opretsite", us.getOpretsite());
      myurlArr[i].addParameter("tmpSiteLocal", us.getTmpSiteLocal());
      myurlArr[i].addParameter("innerlibreturnlocalway",
                               String.valueOf(us.getInnerlibreturnlocalway()));
      myurlArr[i].addParameter("outterlibreturnlocalway",
                               String.valueOf(us.getOutterlibreturnlocalway()));
      myurlArr[i].addParameter("inholdbyorglocallist",
                               us.getInholdbyorglocallist());

      // The return-location entries are sent only when the session has a map. Otherwise these keys
      // are left out of the request entirely.
      if(us.getReturnLocalMap()!=null){
        myurlArr[i].addParameter("isLogout", us.getReturnLocalMap().get("isLogout"));
        myurlArr[i].addParameter("isSelfLib", us.getReturnLocalMap().get("isSelfLib"));
        myurlArr[i].addParameter("isRefuse", us.getReturnLocalMap().get("isRefuse"));
        myurlArr[i].addParameter("validate_rdintime", us.getReturnLocalMap().get("validate_rdintime"));
        myurlArr[i].addParameter("certify",us.getReturnLocalMap().get("certify"));

        myurlArr[i].addParameter("rdtype",us.getReturnLocalMap().get("rdtype"));
        myurlArr[i].addParameter("isGZLib",us.getReturnLocalMap().get("isGZLib"));
        myurlArr[i].addParameter("lib", us.getReturnLocalMap().get("lib"));
      }
    }





    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);

    // The first non-empty reply, in center order, ends the loop. An empty reply with isCheck
    // leaves a stub naming that center, so when every center is silent the stub for the last
    // center is returned. Without isCheck, silence from every center gives "".
    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
      if (!returnXmlString.equals("")) {
          System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);
          if( isCheck && returnXmlString.indexOf("</RETURN>") !=-1)
          {
                String rootPath=myurlArr[i].getRootPath();
                String code = myurlArr[i].clustercode;
                String codename = myurlArr[i].clustername;
                // Text after the first "</RETURN>" is dropped, and the new elements go just before
                // it. For example, "<RETURN><M>x</M></RETURN>" from center C1 becomes
                // "<RETURN><M>x</M><CODE>C1</CODE><CODENAME>…</CODENAME><URL>…</URL></RETURN>",
                // with the URL passed through xmlUtils.changeXMLToValue.
                returnXmlString = returnXmlString.substring(0,returnXmlString.indexOf("</RETURN>"))
                        +"<CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL>"+"</RETURN>";
          }
        return returnXmlString;
      }
      if (isCheck ) {
         String rootPath=myurlArr[i].getRootPath();
         String code = myurlArr[i].clustercode;
         String codename = myurlArr[i].clustername;
         returnXmlString = "<RETURN><CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL><MESSAGE>false</MESSAGE></RETURN>";

      }
    }
    System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);

    return returnXmlString;

  }

//with rdCULSTERCODE
  public String requestSendDirected(BulkTable requestParaBt, UserSession us,
                                    String rdid, String barcode,String rdculstercode) {

    // Variant that also sends rdculstercode and sends the user's worksite unchanged; there is no
    // object-based narrowing of handle flags here. A non-empty reply that contains "</RETURN>"
    // gets an RDCULSTERCODE element inserted before that tag and is returned at once. When isCheck
    // is set, CODE, CODENAME and URL are added as well.
    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    boolean isCheck = false;
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);

      //add userinfo now---------------
      myurlArr[i].addParameter("usXML", "");
      myurlArr[i].addParameter("cluster_loginid", us.getLoginID());
      myurlArr[i].addParameter("cluster_libcode", us.getLibcode());
      myurlArr[i].addParameter("cluster_worksite", us.getWorkSite());
      myurlArr[i].addParameter("cluster_ip", us.getIP());
      myurlArr[i].addParameter("localcentercode", (String) this.clusterCenterBt.getValue(i, "localcentercode"));

      System.out.println("转发请求到远程分中心去了!!" + (String) this.clusterCenterBt.getValue(i, "localcentercode"));
      //add rdid and barcode now---------------
      myurlArr[i].addParameter("rdid", rdid);
      myurlArr[i].addParameter("barcode", barcode);
      //add rdid and barcode now---------------
      myurlArr[i].addParameter("rdculstercode", rdculstercode);

      for (int j = 0; j < requestParaBt.getRowCounts(); j++) {

        tmpName = (String) requestParaBt.getValue(j, "key");
        tmpValue = (String) requestParaBt.getValue(j, "value");
        //判断不加入rdid和barcode
        if ( !(tmpName != null && tmpName.equals("rdid")) && !(tmpName != null && tmpName.equals("barcode")) ) {
          if ( (tmpName!=null)&&(tmpName.equals("cmdACT"))&&(tmpValue!=null)&&(tmpValue.equals("listClusterInfoCheck")) )
            isCheck = true;
          myurlArr[i].addParameter(tmpName, tmpValue);
        }
      }
    }



    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);

    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
      // A reply lacking "</RETURN>", including an empty one, goes to the else branch and gets
      // "<RETURN></RETURN>" appended. So a single silent center yields "<RETURN></RETURN>" rather
      // than "". With several centers, the value built for the last one is returned, and isCheck
      // replaces it with the MESSAGE false stub.
      if (!returnXmlString.equals("") && returnXmlString.indexOf("</RETURN>") !=-1) {
          returnXmlString = returnXmlString.substring(0,returnXmlString.indexOf("</RETURN>"))
       +"<RDCULSTERCODE>"+rdculstercode+"</RDCULSTERCODE>"+"</RETURN>";
          System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);

         if( isCheck && returnXmlString.indexOf("</RETURN>") !=-1)
         {

                String rootPath=myurlArr[i].getRootPath();
                String code = myurlArr[i].clustercode;
                String codename = myurlArr[i].clustername;
                returnXmlString = returnXmlString.substring(0,returnXmlString.indexOf("</RETURN>"))
       +"<CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL>"+"</RETURN>";
         }

        return returnXmlString;
      }
      else{
        returnXmlString+="<RETURN></RETURN>";
      }
      if (isCheck ) {
         String rootPath=myurlArr[i].getRootPath();
         String code = myurlArr[i].clustercode;
         String codename = myurlArr[i].clustername;
         returnXmlString = "<RETURN><CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL><MESSAGE>false</MESSAGE></RETURN>";

      }
    }
    System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);

    return returnXmlString;

  }
  //ADD WITH rows & money
  public String requestSendDirected(BulkTable requestParaBt, UserSession us,
                                    String rdid, String barcode,String rows,String money,String rdculstercode) {

    // Variant that also sends rows and money and the unmodified worksite, with no object-based
    // flag narrowing. Replies are handled as in the six-argument form: the first non-empty reply
    // is returned, tagged with CODE, CODENAME and URL when isCheck is set. rdculstercode is sent
    // but not added to the reply.
    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    boolean isCheck = false;
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);

      //add userinfo now---------------
      myurlArr[i].addParameter("usXML", "");
      myurlArr[i].addParameter("rows", rows);
      myurlArr[i].addParameter("money", money);

      myurlArr[i].addParameter("cluster_loginid", us.getLoginID());
      myurlArr[i].addParameter("cluster_libcode", us.getLibcode());
      myurlArr[i].addParameter("cluster_worksite", us.getWorkSite());
      myurlArr[i].addParameter("cluster_ip", us.getIP());
      myurlArr[i].addParameter("localcentercode", (String) this.clusterCenterBt.getValue(i, "localcentercode"));

      System.out.println("转发请求到远程分中心去了!!" + (String) this.clusterCenterBt.getValue(i, "localcentercode"));
      //add rdid and barcode now---------------
      myurlArr[i].addParameter("rdid", rdid);
      myurlArr[i].addParameter("barcode", barcode);
      //add rdid and barcode now---------------
      myurlArr[i].addParameter("rdculstercode", rdculstercode);

      for (int j = 0; j < requestParaBt.getRowCounts(); j++) {

        tmpName = (String) requestParaBt.getValue(j, "key");
        tmpValue = (String) requestParaBt.getValue(j, "value");
        //判断不加入rdid和barcode
        if ( !(tmpName != null && tmpName.equals("rdid")) && !(tmpName != null && tmpName.equals("barcode")) ) {
          if ( (tmpName!=null)&&(tmpName.equals("cmdACT"))&&(tmpValue!=null)&&(tmpValue.equals("listClusterInfoCheck")) )
            isCheck = true;
          myurlArr[i].addParameter(tmpName, tmpValue);
        }
      }
    }



    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);

    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
      if (!returnXmlString.equals("")) {
        System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);

         if( isCheck && returnXmlString.indexOf("</RETURN>") !=-1)
         {

                String rootPath=myurlArr[i].getRootPath();
                String code = myurlArr[i].clustercode;
                String codename = myurlArr[i].clustername;
                returnXmlString = returnXmlString.substring(0,returnXmlString.indexOf("</RETURN>"))
       +"<CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL>"+"</RETURN>";
         }
        return returnXmlString;
      }
      if (isCheck ) {
         String rootPath=myurlArr[i].getRootPath();
         String code = myurlArr[i].clustercode;
         String codename = myurlArr[i].clustername;
         returnXmlString = "<RETURN><CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL><MESSAGE>false</MESSAGE></RETURN>";

      }
    }
    System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);

    return returnXmlString;

  }
  /**
   * Sends the rows of requestParaBt to every center with blank user fields and blank rdid and
   * barcode, so it needs no session. Returns the first non-empty reply, or "" when all are empty
   * or there are no centers.
   */
  public String requestSendDirected(BulkTable requestParaBt) {

    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);

      //add userinfo now---------------
      myurlArr[i].addParameter("cluster_loginid", "");
      myurlArr[i].addParameter("cluster_libcode", "");
      myurlArr[i].addParameter("cluster_worksite", "");
      myurlArr[i].addParameter("cluster_ip", "");

      myurlArr[i].addParameter("localcentercode", (String) this.clusterCenterBt.getValue(i, "localcentercode"));

      System.out.println("转发请求到远程分中心去了!!" + (String) this.clusterCenterBt.getValue(i, "localcentercode"));
      //add rdid and barcode now---------------
      myurlArr[i].addParameter("rdid", "");
      myurlArr[i].addParameter("barcode", "");
      //add rdid and barcode now---------------

      for (int j = 0; j < requestParaBt.getRowCounts(); j++) {

        tmpName = (String) requestParaBt.getValue(j, "key");
        tmpValue = (String) requestParaBt.getValue(j, "value");
        //判断不加入rdid和barcode
        if ( !(tmpName != null && tmpName.equals("rdid")) && !(tmpName != null && tmpName.equals("barcode")) )
          myurlArr[i].addParameter(tmpName, tmpValue);
      }
    }

    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);

    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
      if (!returnXmlString.equals("")) {
        return returnXmlString;
      }
    }
    System.out.println("最终的xmlString"+returnXmlString);
    return returnXmlString;
  }
  /**
   * Password check sent to every center with cmdACT checkReaderPasswdReceive and the caller's IP;
   * the login, library and worksite fields go out blank.
   */
  public String requestSendDirected(String rdid, String rdpasswd, String ip,String isIDCard) {
    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);
      myurlArr[i].addParameter("cmdACT", "checkReaderPasswdReceive");
      myurlArr[i].addParameter("rdid", rdid);
      myurlArr[i].addParameter("rdpasswd", rdpasswd);
      myurlArr[i].addParameter("isIDCard", isIDCard);

      //add userinfo now---------------
      myurlArr[i].addParameter("cluster_loginid", "");
      myurlArr[i].addParameter("cluster_libcode", "");
      myurlArr[i].addParameter("cluster_worksite", "");
      myurlArr[i].addParameter("cluster_ip", ip);
      myurlArr[i].addParameter("localcentercode", (String)this.clusterCenterBt.getValue(i,"localcentercode"));
      // Besides localcentercode, this sends the row's clustercode, so the center receives both
      // codes configured for the branch.
      myurlArr[i].addParameter("clustercode", (String)this.clusterCenterBt.getValue(i,"clustercode"));

      System.out.println("验证密码转发请求到远程分中心去了!!"+(String)this.clusterCenterBt.getValue(i,"localcentercode"));
    }

    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);
    String temXML = "";
    // Only replies with a non-empty RDID are candidates. The first whose SIGN is 1 or 2 wins at
    // once; otherwise the last candidate is kept. When no reply has an RDID, the last reply
    // overall is returned, or "" when there are no centers. For example, replies [no RDID, RDID
    // with SIGN 0, RDID with SIGN 2] give the third, and [RDID with SIGN 0, no RDID] give the
    // first.
    for (int i = 0; i < xmlStrArr.length; i++) {
      temXML = xmlStrArr[i];
      if (!XMLTools.getValueFromXMLString(xmlStrArr[i], "RDID").equals("")) {
          String sign = XMLTools.getValueFromXMLString(xmlStrArr[i], "SIGN");
          if (sign.equals("1")||sign.equals("2")) {
                  returnXmlString = temXML;
                  break;
          } else
                  returnXmlString = temXML;

      }
    }
    if (returnXmlString.equals(""))
      returnXmlString = temXML;

    System.out.println("经过集群中心处理以后验证密码获得xmlString："+ returnXmlString);
    return returnXmlString;
  }

//收取集群欠款
  public String requestSendPayInfo(String rdid, double money, String rdculstercode,String payType,String strCurfun,UserSession us,String SerialNo) {

    // Sends a cluster fine payment for the reader to every center with cmdACT culsterReaderPay.
    // money goes out as Java's text for a double, so 12.5 becomes "12.5" and 10 becomes "10.0".
    // The last reply with a non-empty RDID is returned; if no reply has one, the last reply
    // overall is returned.
    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);
      myurlArr[i].addParameter("cmdACT", "culsterReaderPay");
      myurlArr[i].addParameter("rdid", rdid);
      myurlArr[i].addParameter("money", money+"");
      myurlArr[i].addParameter("payType", payType);

      myurlArr[i].addParameter("curfun", strCurfun);

      //add userinfo now---------------
      myurlArr[i].addParameter("cluster_loginid", us.getLoginID());
      myurlArr[i].addParameter("cluster_libcode", us.getLibcode());
      myurlArr[i].addParameter("cluster_worksite", us.getWorkSite());
      myurlArr[i].addParameter("cluster_ip", us.getIP());
      myurlArr[i].addParameter("localcentercode", (String)this.clusterCenterBt.getValue(i,"localcentercode"));
      myurlArr[i].addParameter("rdculstercode", rdculstercode);
      //当前机器的集群编号
      myurlArr[i].addParameter("clustercode", (String)this.clusterCenterBt.getValue(i,"clustercode"));
      myurlArr[i].addParameter("SerialNo", SerialNo);

      System.out.println("收取集群欠款转发请求到集群中心去了!!"+(String)this.clusterCenterBt.getValue(i,"localcentercode"));
    }

    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);
    String temXML = "";
    for (int i = 0; i < xmlStrArr.length; i++) {
      temXML = xmlStrArr[i];
      if (!XMLTools.getValueFromXMLString(xmlStrArr[i], "RDID").equals("")) {
        returnXmlString = temXML;

      }
    }
    if (returnXmlString.equals(""))
      returnXmlString = temXML;

    System.out.println("经过集群中心处理以后获得xmlString："+ returnXmlString);
    return returnXmlString;
  }

  /**
   * Checks a password against the other branches rather than the center. The targets come from
   * RemoteGetCenter.getOtherClusterBt, the path is /loan/ClusterLoanClient, and each request's
   * localcentercode is that target's own clustercode.
   */
  public String requestSendDirectedForCheckPasswd(String rdid, String rdpasswd, String ip,String isIDCard,String localcentercode) {
      String relativeStr = "/loan/ClusterLoanClient";
      RemoteGetCenter rgc=new RemoteGetCenter();
      BulkTable otherClusterBt = new BulkTable();
      otherClusterBt = rgc.getOtherClusterBt(localcentercode);
      int totalCenter = otherClusterBt.getRowCounts();
      // When the lookup yields an empty table, no request is sent and the method returns "".
      MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
      for (int j = 0; j < otherClusterBt.getRowCounts(); j++) {
        RowHash clusterInfo = otherClusterBt.getRow(j + 1);
        myurlArr[j] = new MyUrlEncode(clusterInfo, relativeStr);
        myurlArr[j].addParameter("cmdACT", "checkReaderPasswd");
        myurlArr[j].addParameter("rdid", rdid);
        myurlArr[j].addParameter("rdpasswd", rdpasswd);
        myurlArr[j].addParameter("isIDCard", isIDCard);
        //add userinfo now---------------
        myurlArr[j].addParameter("cluster_loginid", "");
        myurlArr[j].addParameter("cluster_libcode", "");
        myurlArr[j].addParameter("cluster_worksite", "");
        myurlArr[j].addParameter("cluster_ip", ip);
        myurlArr[j].addParameter("localcentercode",(String) otherClusterBt.getValue(j, "clustercode"));
      }
      String returnXmlString = "";
      String[] xmlStrArr = getInfoMoreAddress(myurlArr);
      String temXML = "";
      String temXML2 = "";
      // Among replies with an RDID, SIGN 1 wins at once; otherwise the last SIGN 2 reply is used;
      // otherwise the last reply overall. For example, [SIGN 2, SIGN 1] gives the SIGN 1 reply,
      // [SIGN 2, SIGN 0] gives the SIGN 2 reply, and [no RDID, SIGN 0] gives the SIGN 0 reply
      // because it comes last.
      for (int i = 0; i < xmlStrArr.length; i++) {
        temXML = xmlStrArr[i];
        if (XMLTools.getValueFromXMLString(xmlStrArr[i], "RDID").equals(""))
                continue;
        String sign = XMLTools.getValueFromXMLString(xmlStrArr[i], "SIGN");

        if (sign.equals("1")) {
                returnXmlString = temXML;
                break;
        }
        if (sign.equals("2"))
                temXML2 = temXML;

      }      
      if (returnXmlString.equals("")) {
        if (temXML2.equals(""))
                returnXmlString = temXML;
        else
                returnXmlString = temXML2;
      }
      System.out.println("经过各个分集群处理以后验证密码获得xmlString："+ returnXmlString);
      return returnXmlString;
  }

  /**
   * Sends one payment request straight to the reader's home cluster, found by
   * StoreCenter.getOneClusterInfo(rdculstercode). It copies every row of requestParaBt, sets
   * localcentercode to that cluster's code, and returns the single reply as it is.
   */
  public String requestSendCulsterReaderPay(BulkTable requestParaBt, String rdculstercode) {

    String relativeStr = "/loan/ClusterLoanClient";

    MyUrlEncode[] myurlArr = new MyUrlEncode[1];
    RowHash clusterInfo = StoreCenter.getOneClusterInfo(rdculstercode);
    myurlArr[0] = new MyUrlEncode(clusterInfo, relativeStr);

    String tmpName = "";
    String tmpValue = "";
    for (int j = 0; j < requestParaBt.getRowCounts(); j++) {
      tmpName = (String) requestParaBt.getValue(j, "key");
      tmpValue = (String) requestParaBt.getValue(j, "value");
      // Only the first ";"-separated entry of cluster_worksite is forwarded, so "A1;A2" becomes
      // "A1", while an empty value stays empty.
      if (tmpName != null && tmpName.equals("cluster_worksite") && tmpValue != null) {
        String[] s1 = tmpValue.split(";");
        if (s1.length > 0) {
          tmpValue = s1[0];
        }
      }
      myurlArr[0].addParameter(tmpName, tmpValue);
    }
    myurlArr[0].addParameter("localcentercode",
                             (String) clusterInfo.get("clustercode"));
    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);
    // With one target, the loop just takes its single reply, which may be empty.
    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
    }
    System.out.println("经过读者所在分集群处理以后获得xmlString："+ returnXmlString);
    return returnXmlString;
  }

  /**
   * Renews a barcode through every center with cmdACT webRenewBook and no session fields. Returns
   * the first non-empty reply, or "".
   */
  public String webRenewFromCenter(String barcode, String ip) {
    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);
      myurlArr[i].addParameter("cmdACT", "webRenewBook");
      myurlArr[i].addParameter("cluster_ip", ip);
      myurlArr[i].addParameter("localcentercode", (String) this.clusterCenterBt.getValue(i, "localcentercode")) ;

      myurlArr[i].addParameter("barcode", barcode);
    }
    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);
    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
      if (!returnXmlString.equals("")) {
        return returnXmlString;
      }
    }
    return returnXmlString;
  }

  /**
   * Renews a book for a reader through every center with cmdACT renew and object book. The
   * worksite sent is the first entry of the user's list, plus orglocal when orglocal is one of its
   * entries. cluster_ip is the ip argument, not the session's.
   */
  public String renewFromCenterUs(String barcode, String ip, UserSession us,
                                  String rdid) {
    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);
      //add userinfo now---------------
      myurlArr[i].addParameter("cluster_loginid", us.getLoginID());
      myurlArr[i].addParameter("cluster_libcode", us.getLibcode());
      String sWorkSite = us.getWorkSite();

      String userDefaultSite="";
      if(sWorkSite!=null){
          String[] s1 = sWorkSite.split(";");

          // With worksite "A1;A2;A3" and orglocal "A3" this sends "A1;A3"; with orglocal "A9" it
          // sends "A1". A null worksite sends "".
          if(s1.length>0){
              userDefaultSite = s1[0];
              if(!orglocal.equals(""))
              {
            	  String tmpWorkSite = ";"+sWorkSite+";";
            	  String stmp = ";"+orglocal+";";
            	  if(tmpWorkSite.indexOf(stmp)>=0)
            	  {
                	  userDefaultSite = userDefaultSite + ";"+orglocal;
            	  }
              }
          }
      }
      myurlArr[i].addParameter("cluster_worksite", userDefaultSite);
      myurlArr[i].addParameter("cmdACT", "renew");
      myurlArr[i].addParameter("object", "book");
      myurlArr[i].addParameter("cluster_ip", ip);
      myurlArr[i].addParameter("localcentercode", (String)this.clusterCenterBt.getValue(i, "localcentercode"));

      myurlArr[i].addParameter("rdid", rdid);
      myurlArr[i].addParameter("barcode", barcode);
    }
    // Reply choice is the same as in webRenewFromCenter: the first non-empty reply in center
    // order, or "".
    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);
    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
      if (!returnXmlString.equals("")) {
        return returnXmlString;
      }
    }
    return returnXmlString;
  }


  /**
   * Makes a network round trip to the center on every call, refreshing all the static cluster
   * tables and flags, then reports whether isStaticIp came back as 1. An empty reply from the
   * center reads as false.
   */
  public synchronized boolean remoteGetIsStaticIp() {
    loadAllClusterParameter();
    if (isStaticIp == 1)
      return true;
    else
      return false;
  }

  //始终以checkcluster=1重新加载集群参数
  public synchronized boolean remoteGetIsStaticIp(int check) {
    loadAllClusterParameter(1);
    if (isStaticIp == 1)
      return true;
    else
      return false;
  }

  /**
   * Fetches reader information through every center with a fixed cmdACT of loan and object of
   * reader. It sends only the first entry of the user's worksite list, without orglocal. Returns
   * the first non-empty reply, or "" when none arrives.
   */
  public String requestSendDirectedGetClusterRdInfo(UserSession us,String rdid, String barcode,String isRdidNeedHandle,String isBarcodeNeedHandle) {
    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    boolean isCheck = false;
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);

      //add userinfo now---------------
      myurlArr[i].addParameter("usXML", "");
      myurlArr[i].addParameter("cluster_loginid", us.getLoginID());
      myurlArr[i].addParameter("cluster_libcode", us.getLibcode());
      String sWorkSite = us.getWorkSite();
      String userDefaultSite="";
      if(sWorkSite!=null){
          String[] s1 = sWorkSite.split(";");
          if(s1.length>0){
              userDefaultSite = s1[0];
          }
      }
      myurlArr[i].addParameter("cluster_worksite", userDefaultSite);

      myurlArr[i].addParameter("cluster_ip", us.getIP());
      myurlArr[i].addParameter("localcentercode", (String) this.clusterCenterBt.getValue(i, "localcentercode"));

      System.out.println("转发请求到远程分中心去了!!" + (String) this.clusterCenterBt.getValue(i, "localcentercode"));
      //add rdid and barcode now---------------
      myurlArr[i].addParameter("rdid", rdid);
      myurlArr[i].addParameter("barcode", barcode);
      //add rdid and barcode now---------------

          String object = "";
          if(!object.equals("")){
             if(isRdidNeedHandle.equals("1") && !object.equals("reader")){
                 isRdidNeedHandle = "0";
             }
             if(isBarcodeNeedHandle.equals("1") && !object.equals("book")){
                isBarcodeNeedHandle = "0";
             }
          }
          myurlArr[i].addParameter("isRdidNeedHandle", isRdidNeedHandle);
          myurlArr[i].addParameter("isBarcodeNeedHandle", isBarcodeNeedHandle);

      myurlArr[i].addParameter("opretsite", us.getOpretsite());
      myurlArr[i].addParameter("tmpSiteLocal", us.getTmpSiteLocal());

        // These fixed values are added after the session and handle fields, and no rows from
        // requestParaBt take part here.
        myurlArr[i].addParameter("cmdACT", "loan");
        myurlArr[i].addParameter("object", "reader");
    }

    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);

    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
      if (!returnXmlString.equals("")) {
        System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);
         if(isCheck&&returnXmlString.indexOf("</RETURN>") !=-1)
         {
            String rootPath=myurlArr[i].getRootPath();
            String code = myurlArr[i].clustercode;
            String codename = myurlArr[i].clustername;
            returnXmlString = returnXmlString.substring(0,returnXmlString.indexOf("</RETURN>"))
                +"<CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL>"+"</RETURN>";
         }
        return returnXmlString;
      }
      if (isCheck) {
          String rootPath=myurlArr[i].getRootPath();
          String code = myurlArr[i].clustercode;
          String codename = myurlArr[i].clustername;
          returnXmlString = "<RETURN><CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL><MESSAGE>false</MESSAGE></RETURN>";

      }
    }
    System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);
    return returnXmlString;
  }

  /**
   * Sends the rows of requestParaBt unchanged to the reader's home cluster, found by
   * StoreCenter.getOneClusterInfo. It adds localcentercode as that cluster's code and returns the
   * single reply. Unlike requestSendCulsterReaderPay, it does not shorten cluster_worksite.
   */
  public String requestSendGetClusterFinJson(BulkTable requestParaBt, String rdculstercode) {

    String relativeStr = "/loan/ClusterLoanClient";

    MyUrlEncode[] myurlArr = new MyUrlEncode[1];
    RowHash clusterInfo = StoreCenter.getOneClusterInfo(rdculstercode);
    myurlArr[0] = new MyUrlEncode(clusterInfo, relativeStr);

    String tmpName = "";
    String tmpValue = "";
    for (int j = 0; j < requestParaBt.getRowCounts(); j++) {
      tmpName = (String) requestParaBt.getValue(j, "key");
      tmpValue = (String) requestParaBt.getValue(j, "value");
      myurlArr[0].addParameter(tmpName, tmpValue);
    }
    myurlArr[0].addParameter("localcentercode",
                             (String) clusterInfo.get("clustercode"));
    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);
    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
    }
    System.out.println("经过读者所在分集群处理以后获得xmlString："+ returnXmlString);
    return returnXmlString;
  }

  /**
   * Offline-transaction form of the six-argument requestSendDirected, with the same parameter
   * copying, object-based flag narrowing and reply selection. It adds cmdACT, object and offtime
   * from the arguments.
   */
  public String requestSendDirectedForOffline(BulkTable requestParaBt, UserSession us,
                                              String rdid, String barcode,String isRdidNeedHandle,String isBarcodeNeedHandle,String cmdACT,String ob,String offtime) {

    String relativeStr = "/loan/ReceiveRequestFromClient";
    int totalCenter = this.clusterCenterBt.getRowCounts();
    String tmpName = "";
    String tmpValue = "";
    boolean isCheck = false;
    MyUrlEncode[] myurlArr = new MyUrlEncode[totalCenter];
    for (int i = 0; i < totalCenter; i++) {
      RowHash clusterInfo = this.clusterCenterBt.getRow(i + 1);//BULKTABLE FROM ONE
      myurlArr[i] = new MyUrlEncode(clusterInfo, relativeStr);

      //add userinfo now---------------
      myurlArr[i].addParameter("usXML", "");
      myurlArr[i].addParameter("cluster_loginid", us.getLoginID());
      myurlArr[i].addParameter("cluster_libcode", us.getLibcode());

      // Unlike the six-argument requestSendDirected, shortening happens here for any non-empty
      // list, not only above 100 entries: "A1;A2" with orglocal "A2" sends "A1;A2", and with
      // orglocal "" sends "A1".
      String sWorkSite = us.getWorkSite();
      String userDefaultSite="";
      if(sWorkSite!=null){
          String[] s1 = sWorkSite.split(";");
          if(s1.length>0){
              userDefaultSite = s1[0];
              if(!orglocal.equals(""))
              {
            	  String tmpWorkSite = ";"+sWorkSite+";";
            	  String stmp = ";"+orglocal+";";
            	  if(tmpWorkSite.indexOf(stmp)>=0)
            	  {
                	  userDefaultSite = userDefaultSite + ";"+orglocal;
            	  }
              }
          }
      }
      myurlArr[i].addParameter("cluster_worksite", userDefaultSite);
      myurlArr[i].addParameter("cluster_ip", us.getIP());
      myurlArr[i].addParameter("localcentercode", (String) this.clusterCenterBt.getValue(i, "localcentercode"));

      System.out.println("转发请求到远程分中心去了!!" + (String) this.clusterCenterBt.getValue(i, "localcentercode"));
      //add rdid and barcode now---------------
      myurlArr[i].addParameter("rdid", rdid);
      myurlArr[i].addParameter("barcode", barcode);
      //add rdid and barcode now---------------

      String object = "";

      for (int j = 0; j < requestParaBt.getRowCounts(); j++) {

        tmpName = (String) requestParaBt.getValue(j, "key");
        tmpValue = (String) requestParaBt.getValue(j, "value");
        //判断不加入rdid和barcode
        if ( !(tmpName != null && tmpName.equals("rdid")) && !(tmpName != null && tmpName.equals("barcode")) ) {
          if ( (tmpName!=null)&&(tmpName.equals("cmdACT"))&&(tmpValue!=null)&&(tmpValue.equals("listClusterInfoCheck")) )
            isCheck = true;
          myurlArr[i].addParameter(tmpName, tmpValue);
        if(tmpName.equals("object"))
        {
            object = tmpValue;
        }
        }
      }
      if(!object.equals("")){
         if(isRdidNeedHandle.equals("1") && !object.equals("reader")){
             isRdidNeedHandle = "0";
         }
         if(isBarcodeNeedHandle.equals("1") && !object.equals("book")){
            isBarcodeNeedHandle = "0";
         }
      }
      myurlArr[i].addParameter("isRdidNeedHandle", isRdidNeedHandle);
      myurlArr[i].addParameter("isBarcodeNeedHandle", isBarcodeNeedHandle);
      myurlArr[i].addParameter("opretsite", us.getOpretsite());
      myurlArr[i].addParameter("tmpSiteLocal", us.getTmpSiteLocal());
      myurlArr[i].addParameter("innerlibreturnlocalway",
                               String.valueOf(us.getInnerlibreturnlocalway()));
      myurlArr[i].addParameter("outterlibreturnlocalway",
                               String.valueOf(us.getOutterlibreturnlocalway()));
      myurlArr[i].addParameter("inholdbyorglocallist",
                               us.getInholdbyorglocallist());
      // Added after the requestParaBt rows and after the narrowing step, so the ob argument never
      // changes isRdidNeedHandle or isBarcodeNeedHandle; only an object row in requestParaBt does.
      myurlArr[i].addParameter("cmdACT", cmdACT);
      myurlArr[i].addParameter("object", ob);
      myurlArr[i].addParameter("offtime", offtime);
      if(us.getReturnLocalMap()!=null){
        myurlArr[i].addParameter("isLogout", us.getReturnLocalMap().get("isLogout"));
        myurlArr[i].addParameter("isSelfLib", us.getReturnLocalMap().get("isSelfLib"));
        myurlArr[i].addParameter("isRefuse", us.getReturnLocalMap().get("isRefuse"));
        myurlArr[i].addParameter("validate_rdintime", us.getReturnLocalMap().get("validate_rdintime"));
        myurlArr[i].addParameter("certify",us.getReturnLocalMap().get("certify"));

        myurlArr[i].addParameter("rdtype",us.getReturnLocalMap().get("rdtype"));
        myurlArr[i].addParameter("isGZLib",us.getReturnLocalMap().get("isGZLib"));
        myurlArr[i].addParameter("lib", us.getReturnLocalMap().get("lib"));
      }
    }

    String returnXmlString = "";
    String[] xmlStrArr = getInfoMoreAddress(myurlArr);

    // Uses the same selection rule as the six-argument form: the first non-empty reply wins. When
    // every center is silent, the last center's stub is returned if isCheck is set, and ""
    // otherwise.
    for (int i = 0; i < xmlStrArr.length; i++) {
      returnXmlString = xmlStrArr[i];
      if (!returnXmlString.equals("")) {
        System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);
          if(isCheck&&returnXmlString.indexOf("</RETURN>") !=-1)
          {
                String rootPath=myurlArr[i].getRootPath();
                String code = myurlArr[i].clustercode;
                String codename = myurlArr[i].clustername;
                returnXmlString = returnXmlString.substring(0,returnXmlString.indexOf("</RETURN>"))
                        +"<CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL>"+"</RETURN>";
          }
        return returnXmlString;
      }
      if (isCheck) {
          String rootPath=myurlArr[i].getRootPath();
          String code = myurlArr[i].clustercode;
          String codename = myurlArr[i].clustername;
          returnXmlString = "<RETURN><CODE>"+code+"</CODE>"+"<CODENAME>"+codename+"</CODENAME>"+"<URL>"+xmlUtils.changeXMLToValue(rootPath)+"</URL><MESSAGE>false</MESSAGE></RETURN>";

      }
    }
    System.out.println("经过集群中心处理以后显示到分中心的最终的xmlString"+returnXmlString);
    return returnXmlString;
  }
}
