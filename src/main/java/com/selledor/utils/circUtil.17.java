package com.selledor.utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class circUtil {


    public String  prePay(Connection con, String rdid,String price,String libcode,String workSite,String loginid) throws Exception {
        String s_sql="";

        double preFee=getPrepareFee(con, rdid);//预付款
        double servicePrice=Double.parseDouble(price);
        System.out.println(preFee+"||"+servicePrice);
        double downfee=0;
        String cirfinSql="";
        String retXML="";
        String money="";
            if((preFee-servicePrice)<0){
                retXML="<RETRURN><CODE>0</CODE><MSG>预付款不足</MSG></RETRURN>";
                return retXML;
            }
            else{
                downfee=servicePrice;
                money="预付款:"+downfee;
                cirfinSql="insert into cir_fin(rdid,feetype,fee,regtime," +
                        "regman,reglib," +
                        "paysign,LOCALCODE," +
                        "tranid,PAYTYPE)" +
                        " values" +
                        " (?,'"+"103"+"',?,sysdate,?,?,"+
                        "1,?,"+Common.getCirfinTranID()+",'3')";
                s_sql+=cirfinSql+"]] ";
            }
            String updateSql="update rdaccount set PREPAY=(nvl(PREPAY,0)-?) where rdid=? ";
            s_sql+=updateSql+"]] ";

            String cirfinRetSql="insert into cir_fin(rdid,feetype,fee," +
                    "regtime,regman,reglib," +
                    "paysign,LOCALCODE," +
                    "tranid)" +
                    " values" +
                    " (?,'"+"115"+"',?,sysdate,?,?,"+
                    "1,?," + Common.getCirfinTranID()+
                    ")";
            s_sql+=cirfinRetSql+"]] ";
            //log

            String logSql=" insert into log_cir  (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,regtime) values ('30204',?,'','','',?,?,?,SYSDATE)";
            s_sql+=logSql;

            //end log
        String ret="0";
        boolean autoCommit=con.getAutoCommit();
        try{
            con.setAutoCommit(false);
            executeUpdate(con, cirfinSql, rdid, downfee, loginid, libcode, workSite);
            executeUpdate(con, updateSql, downfee, rdid);
            executeUpdate(con, cirfinRetSql, rdid, -downfee, loginid, libcode, workSite);
            executeUpdate(con, logSql, libcode, rdid, workSite, String.valueOf(downfee));
            con.commit();
        }catch(SQLException e){
            con.rollback();
            ret="-1";
        }finally{
            con.setAutoCommit(autoCommit);
        }
        LogForCirUtil.logCirSqlBatch(s_sql);
        if(ret.equals("-1")){
            retXML="<RETRURN><CODE>0</CODE><MSG>扣预付款失败</MSG></RETRURN>";
        }
        else{
            retXML="<RETRURN><CODE>1</CODE><MSG>预付款扣除成功</MSG></RETRURN>";
        }
        return retXML;
    }

    private static void executeUpdate(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
