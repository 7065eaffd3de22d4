/*
 * Runs Z39.50 searches through the k_int IR client and keeps the hits of the last search for
 * paging. All connection settings live in the Properties p. init opens a fresh origin, evaluates
 * the prefix query, copies a window of records into recV, and tears the task and origin down
 * before it returns; getMarcdat, getTotal and getMarcType then read those results. getDetail picks
 * one record and may call init again to fetch it. doBefore followed by inits is a second path that
 * keeps the origin open and only counts hits, so the query and properties must be set before
 * either path runs.
 */
package com.selledor.utils;

import com.k_int.IR.IRQuery;
import com.k_int.IR.PresentException;
import com.k_int.IR.QueryModels.PrefixString;
import com.k_int.IR.SearchException;
import com.k_int.IR.TimeoutExceededException;
import com.k_int.gen.Z39_50_APDU_1995.Records_type;
import com.k_int.z3950.IRClient.Z3950Origin;
import com.k_int.z3950.IRClient.Z3950SearchTask;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class z3950Util {
    /**
     * Hit count from the last evaluate; init and inits both overwrite it, and getDetail compares
     * against it.
     */
    private int total = 0;
    private String marctype = null;
    private String query = null;
    private Records_type recT = null;
    /**
     * Records of the current page as returned by Recs2Vec; getDetail indexes into it from 0.
     */
    private Vector recV = null;
    /**
     * Shared by every search; the keys read here are database, charset, charsetOld and
     * default_element_set_name, and the whole object goes to the origin's init.
     */
    private Properties p = new Properties();
    private Z3950SearchTask st = null;
    private Z3950Origin s = null;
    /**
     * Query object built by doBefore and reused by inits, which only swaps its query.
     */
    private IRQuery e_re = null;


    /**
     * Fills p with a fixed default server, the usmarc syntax, brief element set "B", gbk charset
     * and one database.
     */
    public void setProperties() {
        p.put("ServiceHost", "203.0.113.10");
        p.put("ServicePort", "210");
        p.put("service_short_name", "demo");
        p.put("service_long_name", "demo");
        p.put("default_record_syntax", "usmarc");
        p.put("default_element_set_name", "B");
        p.put("charset", "gbk");
        p.put("database", "uacn_bib");

    }

    /**
     * Replaces the map rather than copying it, so later setElement or getDetail writes land in the
     * caller's object.
     */
    public void setProperties(Properties z3590p) {
        this.p = z3590p;
    }

    /**
     * getDetail treats "B" as brief and re-fetches full records in that case.
     */
    public void setElement(String setname) {
        p.put("default_element_set_name", setname);
    }

    public void setQuery(String queryString) {
        query = queryString;
    }

    /**
     * @title: init
     * @description: 连接服务器，执行查询并取出记录
     *
     * @param start
     *            起始记录序号
     * @param count
     *            取出记录的条数
     * @throws PresentException
     * @throws IOException
     * @return int 成功返回8；命中数为0或-1时返回该命中数；起始序号超出命中数返回-100；
     *         查询出错返回-16；超时返回-2
     */
    public int init(int start, int count) throws PresentException, IOException {
        int temp;
        // Destroys any origin left open, e.g. by doBefore, before a new one replaces it.
        this.destory();
        this.s = new Z3950Origin();
        s.init(this.p);
        IRQuery e = new IRQuery();

        String databases = (String) p.get("database");
        // Each comma-separated name becomes one collection: "a,b" searches both a and b.
        String[] db = databases.split(",");
        if (db.length > 0) {
            for (int x = 0; x < db.length; x++) {
                e.collections.add(db[x]);
            }
        } else {
            e.collections.add(databases);
        }

        e.hints.put("record_syntax", "usmarc");

        e.query = new PrefixString(query);

        this.st = s.createTask1(e, null, null);
        // The charset comes from p (see getCharset).
        st.setCharset(getCharset());
        if (this.p.getProperty("charsetOld") != null
                && this.p.getProperty("charsetOld").equals("MARC-8")) {
            st.setCharsetOld("MARC-8");
        }
        try {
            // recV is reset before evaluating, so an early return leaves an empty page rather than
            // the previous one.
            this.recV = new Vector();
            this.st.evaluate(60000);
            this.total = st.getFragmentCount();

            // 0 and -1 hit counts are returned to the caller unchanged.
            if (this.total != -1 && this.total != 0) {
                if (start > this.total)
                    return -100;
                if (this.total > 0) {
                    // Clamps the window to the hit count: with total 20, start 16 and count 10,
                    // 16+10-1 = 25 exceeds 20, so 20-16+1 = 5 records are fetched.
                    if (this.total >= start + count - 1)
                        this.recT = this.st.getRecords(start, count);
                    else
                        this.recT = this.st.getRecords(start, this.total - start + 1);
                    this.recV = this.st.Recs2Vec(this.recT);
                    this.marctype = this.st.get_marctype();
                }
            } else {
                temp = this.total;
                return temp;
            }

        } catch (SearchException se) {
            temp = -16;
            se.printStackTrace();
            return temp;

        } catch (TimeoutExceededException tee) {
            temp = -2;
            tee.printStackTrace();
            return temp;

        } finally {
            // Runs on every return path, including the error codes, so no task or origin outlives
            // init.
            if (this.st != null) {
                try {
                    this.st.destroyTask();
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }
            }
            try {
                if (this.s != null)
                    this.s.destroy();
            } catch (Exception ee) {
                System.out.println(ee.toString());
            } finally {
                // s is nulled, but st still references the destroyed task.
                this.s = null;
            }

        }
        return 8;
    }

    public Vector getMarcdat() {
        return (this.recV);
    }

    /**
     * @title: getTotal
     * @description: 返回命中总数
     *
     * @return int
     */
    public int getTotal() {
        return (this.total);
    }

    public String getMarcType() {
        return (this.marctype);
    }

    public String getDetail(int idx, int pageNum, int rowNum)
            throws PresentException, IOException {
        // Snapshot taken before any re-fetch, so the caller's page survives the init calls below.
        Vector beforeRecV = this.recV == null ? null : (Vector) this.recV.clone();
        String tmpMarcStr = "";
        // With idx 0, pageNum 2 and rowNum 15, idx becomes 1 and any re-fetch asks for record 1 +
        // 30 = 31.
        idx += 1; // 转换为从1开始的序号
        if (this.recV == null)
            return ("-1");
        else if (idx > this.total)
            return ("-2");
        else {
            boolean isAuth = false;
            if (this.p.getProperty("default_element_set_name").equals("B")) {
                isAuth = true;
            }
            if (isAuth) {
                Vector tmpVt = new Vector();
                tmpVt = this.recV;
                // Switches to the full element set "F" for the single-record fetch, then switches
                // back to "B".
                this.p.put("default_element_set_name", "F");
                // 临时修改配制文件,转换成全记录
                this.setProperties(this.p);
                // This overwrites total and marctype with the values from the one-record search;
                // only recV is restored.
                this.init(idx + pageNum * rowNum, 1);
                // 恢复配制文件
                this.p.put("default_element_set_name", "B");
                if (this.recV != null && this.recV.size() > 0) {
                    tmpMarcStr = this.recV.get(0) + "";
                    this.recV = beforeRecV;
                } else {
                    // Falls back to the brief record; tmpVt still points at the old page because
                    // init assigned a new Vector to recV.
                    tmpMarcStr = tmpVt.get(idx - 1) + "";
                    this.recV = beforeRecV;
                }
            } else {
                if (this.recV != null && idx - 1 < this.recV.size()) {
                    // Records already on the page are returned without contacting the server.
                    tmpMarcStr = (String) this.recV.get(idx - 1);
                } else {
                    // If this fetch returns no record, an empty string is returned.
                    this.init(idx + pageNum * rowNum, 1);
                    if (this.recV != null && this.recV.size() > 0)
                        tmpMarcStr = this.recV.get(0) + "";
                    this.recV = beforeRecV;
                }
            }
        }
        return tmpMarcStr;

    }

    /**
     * @title: destory
     * @description: 关闭连接
     *
     * @return void
     */
    public void destory() {
        // Does not null s; init and finalize rely on their own cleanup to drop the reference.
        if (this.s != null) {
            this.s.destroy();
        }
    }

    /**
     * @title: finalize
     * @description: 释放查询任务和连接
     *
     * @return void
     */
    @Override
    protected void finalize() {
        try {
            // 释放字段引用，便于垃圾回收
            this.p = null;
            this.e_re = null;
            // The task is destroyed before the origin, the same order init uses.
            if (this.st != null)
                this.st.destroyTask();
            this.st = null;
        } finally {
            try {
                if (this.s != null)
                    this.s.destroy();
            } catch (Exception e) {
                System.out.println(e.toString());
            } finally {
                this.s = null;
            }
        }

    }

    /**
     * This opens a connection that stays open after return; only destory, finalize or a later init
     * closes it. It
     * also replaces query with a fixed ISBN probe (Bib-1 use attribute 7), so set the query again
     * before calling init.
     */
    public int doBefore() {
        int temp;
        this.s = new Z3950Origin();
        this.s.init(this.p);
        this.e_re = new IRQuery();

        // Same collection setup as init, but stored in e_re for inits to reuse.
        String databases = (String) p.get("database");
        String[] db = databases.split(",");
        if (db.length > 0) {
            for (int x = 0; x < db.length; x++) {
                e_re.collections.add(db[x]);
            }
        } else {
            e_re.collections.add(databases);
        }
        e_re.hints.put("record_syntax", "usmarc");

        try {
            this.setQuery("@attrset bib-1 @attr 1=7 \"7-111-02532-6\"");
            return this.inits(1, 2);
        } catch (PresentException se) {
            // PresentException maps to -6 and IOException to -5, distinct from the -16 and -2
            // codes that inits returns.
            temp = -6;
            return temp;
        } catch (IOException se) {
            temp = -5;
            return temp;
        }
    }

    // 单纯的查询，不做初始化
    public int inits(int start, int count) throws PresentException,
            IOException {
        int status;
        // Needs s and e_re from doBefore; without them this throws NullPointerException.
        this.e_re.query = new PrefixString(this.query);
        this.st = this.s.createTask1(this.e_re, null, null);
        try {

            status = this.st.evaluate(60000);
            // Only counts hits; no records are fetched, so recV is left as it was.
            total = st.getFragmentCount();

        } catch (SearchException se) {

            return -16;
        } catch (TimeoutExceededException tee) {

            return -2;
        } finally {
            if (this.st != null) {
                try {
                    this.st.destroyTask();
                } catch (Exception ste) {
                    System.out.println(ste.toString());
                } finally {
                    this.st = null;
                }
            }
        }
        // Returns evaluate's own status, not the hit count; read getTotal for that.
        return status;
    }

    /**
     * Passed to the search task by init.
     */
    public String getCharset() {
        return p.getProperty("charset");
    }

    public String getCharsetOld() {
        return p.getProperty("charsetOld");

    }

    public static void main(String[] args) throws PresentException,
            SearchException, TimeoutExceededException, IOException {
        Properties p = new Properties();
        p.put("ServiceHost", "140.147.249.38");
        p.put("ServicePort", "7090");
        p.put("service_short_name", "demo");
        p.put("service_long_name", "demo");
        p.put("default_record_syntax", "usmarc");
        p.put("default_element_set_name", "B");
        p.put("charset", "utf-8");
        p.put("database", "Voyager");

        z3950Util zend = new z3950Util();
        zend.setProperties(p);
        zend.setQuery("@attrset bib-1 @attr 1=7 \"9788926831205\"");

        int pageRow = 15;
        int pageNum = 0;
        int recnoNum = 0;
        // Page 0 of 15 rows maps to init(1, 15); the first record is then converted with marcUtil
        // using tables loaded over a pooled connection.
        zend.init(pageNum * pageRow + 1, pageRow);
        Vector v = zend.getMarcdat();
        String marcCont = (String) v.get(recnoNum);
        System.out.println(marcCont);
        Connection con = null;
        BulkTable uniBT = null;
        try {
            DbConnectionCache cp = DbConnectionCache.getInstance();
            con = cp.getConnection();
            uniBT = marcUtil.initUniBT(con, "USMARC", "1");

            marcUtil marc = new marcUtil("USMARC", "1", marcCont, "30", "31",
                    "29", "UTF-8");
            marc.setUniBT(uniBT);
            System.out.println(marc.getMarcContent());

            marcCont.length();

            System.out.println("length" + marcCont.length() + "size"
                    + marcCont.getBytes("GBK").length + "pp");

            System.out.println(System.getProperty("file.encoding"));

        } catch (Exception e) {

        } finally {
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }

            } catch (SQLException e) {
                System.out.println("关闭连接出错：" + e.toString());
            }
        }
        // Forces the JVM to exit.
        System.exit(0);
    }

}
