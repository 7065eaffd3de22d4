/*
 * Turns the current row of a JDBC ResultSet into an ordered map from column name to display
 * string, one entry per column in the caller's set. Each value goes through getOppositeName, which
 * swaps branch, location, state, cycle-code and data-type codes for names from the Hashtables read
 * when the instance is created. Other values pass through as text. When orderlocal is set, COPIES
 * (and COMBFIELD in the first setAllAttr) come from the row's LIBLOCAL string for that one
 * location instead. The second setAllAttr fills qkcallno through marcUtil. Callers set orderlocal,
 * fill, read with getAttr, and use setMapEmpty before reusing the instance.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DynaBean {
    /**
     * Location code that drives the COPIES and COMBFIELD handling in setAllAttr; the empty string
     * turns that handling off, so those columns are read like any other.
     */
    private String orderlocal ="";
    /**
     * LinkedHashMap keeps attributes in the order they were set, which for setAllAttr is the
     * iteration order of the column set passed in.
     */
    private Map map = new LinkedHashMap();
    FieldOppositeName fon = new  FieldOppositeName();
    /**
     * Code-to-name tables read once per instance; getOppositeName picks one by column name and
     * falls back to the raw code when a key is absent.
     */
    Hashtable libName = fon.getLibcodeName();
    Hashtable locName = fon.getLocalName();
    Hashtable holdSta = fon.getHoldState();
    Hashtable cycCodeName = fon.getCyclecodeName();
    Hashtable datatypeName = fon.getDataTypeName();
    
    public void OneAccountDynaBean() {

    }
    
    /**
     * 设置为空
     */
    public void setMapEmpty(){
        // Drops every stored attribute; getAttr then returns null for each name until it is set
        // again.
        map=new LinkedHashMap();
    }

    /**
     * 按列设置属性
     * @param columns
     * @param rs
     * @throws SQLException
     */
    public void setAllAttr(Set columns, ResultSet rs) throws SQLException {
        Iterator it = columns.iterator();
        // num carries the copy count within this row from whichever of COPIES and COMBFIELD is
        // handled first to the other; it stays 0 when no LIBLOCAL entry matches.
        int num=0;
        while (it.hasNext()) {
            Object obj = null;
            String name = "";
            String value = "";
            try {
                // If the element is not a TableColumnBean, the exception is swallowed and the
                // column is handled under the empty name.
                name = ((TableColumnBean) it.next()).getColumnName();
            } catch (Exception e) {
            }
            // 设置了订购馆时，副本册数默认只显示该馆的册数
            try {
                if(!orderlocal .equals(""))
                {
                    if(name.toUpperCase().equals("COPIES")){
                        // Skipped when COMBFIELD already set num earlier in this row; value then
                        // stays empty and COPIES is stored as an empty string.
                        if(num==0)
                        {
                            // LIBLOCAL holds ';'-separated entries of ':'-separated fields; the
                            // first field is the copy count and the third is the location code.
                            // Example: with orderlocal "B02", "3:x:A01;2:y:B02" gives value "2".
                            // An entry with fewer than three fields throws, the outer catch
                            // absorbs it, and the column is stored as an empty string.
                            String str = rs.getString("LIBLOCAL");
                            if (str!=null&&!str.equals("")) {
                                String[] locals=str.split(";");
                                for(int i=0;i<locals.length;i++)
                                {
                                    if(!locals[i].equals("")){
                                        String[] liblocals=locals[i].split(":");
                                        if(liblocals[2].equals(this.orderlocal))
                                        {
                                            value=liblocals[0];
                                            break;
                                        }
                                    }
                                }
                                try {
                                    // A non-numeric count leaves num at 0, but the text in value
                                    // is still stored as COPIES.
                                    if(!value.equals(""))
                                        num=Integer.parseInt(value);
                                } catch (Exception e) {
                                }
                            }
                        }
                        
                        this.setAttr_All(name,value);
                        continue;
                    }else if(name.toUpperCase().equals("COMBFIELD")){
                        // Same LIBLOCAL lookup as COPIES, run only when COPIES has not already set
                        // num.
                        if(num==0)
                        {
                            String str = rs.getString("LIBLOCAL");
                            if (str!=null&&!str.equals("")) {
                                String[] locals=str.split(";");
                                for(int i=0;i<locals.length;i++)
                                {
                                    if(!locals[i].equals("")){
                                        String[] liblocals=locals[i].split(":");
                                        if(liblocals[2].equals(this.orderlocal))
                                        {
                                            value=liblocals[0];
                                            break;
                                        }
                                    }
                                }
                                try {
                                    if(!value.equals(""))
                                        num=Integer.parseInt(value);
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Total price is unit price times the copy count. Example: price 12.5 and
                        // num 2 store "25.0"; with no matching location num is 0 and "0.0" is
                        // stored.
                        double d_price=rs.getDouble("price");
                        double d_totalprice=d_price*num;
                        this.setAttr_All(name,Double.toString(d_totalprice));
                        continue;
                    }
                }
                
                // A missing column or any other failure leaves obj null, which getOppositeName
                // turns into an empty string.
                obj = rs.getObject(name);
                
            } catch (Exception e) {
            }
            
            value = getOppositeName(obj, name);
            this.setAttr_All(name, value);
        }
    }
    
    /**
     * 按列设置属性，qkcallno字段从marc取当前分馆的索书号。
     * @param columns
     * @param rs
     * @param libcode
     * @param conn
     * @throws SQLException
     */
    public void setAllAttr(Set columns, ResultSet rs,String libcode,Connection conn) throws SQLException {
        Iterator it = columns.iterator();
        Object bookrecno=null;
        while (it.hasNext()) {
            Object obj = null;
            String name = "";
            String value = "";
            marcUtil marc=null;
            try {
                name = ((TableColumnBean) it.next()).getColumnName();
            } catch (Exception e) {
            }
            try {
                //订购馆不为空
                if(!orderlocal .equals(""))
                {
                    // No count is shared between columns here and COMBFIELD has no special case;
                    // when LIBLOCAL is empty, COPIES falls through to the plain read below.
                    if(name.toUpperCase().equals("COPIES")){
                        String str = rs.getString("LIBLOCAL");
                        if (str!=null&&!str.equals("")) {
                            String[] locals=str.split(";");
                            for(int i=0;i<locals.length;i++)
                            {
                                if(!locals[i].equals("")){
                                    String[] liblocals=locals[i].split(":");
                                    if(liblocals[2].equals(this.orderlocal))
                                    {
                                        value=liblocals[0];
                                        break;
                                    }
                                }
                            }
                            // The matched count, or an empty string when no entry's location
                            // equals orderlocal, is stored without name lookup.
                            this.setAttr_All(name,value);
                            continue;
                        }
                    }
                }
                
                //字段qkcallno：实时反查marc获取当前分馆的索书号
                if(name.toLowerCase().equals("qkcallno")){
                    // bookrecno reaches marcUtil as text, so a SQL NULL becomes "null". If
                    // marcUtil returns null, replaceStr throws, the catch prints the trace, and an
                    // empty string is stored.
                    bookrecno=rs.getObject("bookrecno");
                    marc=new marcUtil(conn,String.valueOf(bookrecno),"biblios");
                    value=marc.getCallnoThisLibGetFirst(libcode);
                    value=this.replaceStr(value);
                    this.setAttr_All(name,value);
                    continue;
                }
                
                obj = rs.getObject(name);
                
            } catch (Exception e) {
                // Failures are printed here; obj stays null and an empty value is stored for the
                // column.
                e.printStackTrace();
            }
            
            value = getOppositeName(obj, name);
            this.setAttr_All(name, value);
        }
    }
    
    public static String replaceStr(String in){
        // '&' must be replaced first, or the '&' of "&lt;" and "&gt;" would be escaped again.
        // Example: "a<b&c" becomes "a&lt;b&amp;c". A null argument throws NullPointerException.
        in=in.replaceAll("&", "&amp;");
        in=in.replaceAll("<", "&lt;");
        in=in.replaceAll(">", "&gt;");
        return in;
    }

    //设置特定字段
    public void setOneAttr(String colname, ResultSet rs) throws SQLException {
        Object obj = null;
        String value = "";
        try {
            obj = rs.getObject(colname);
        } catch (Exception e) {
        }
        value = getOppositeName(obj, colname);
        try {
            // If put throws, the whole map is replaced by an empty one, so every earlier attribute
            // is lost too.
            map.put(colname, value);
        } catch (Exception e) {
            map = new LinkedHashMap();
        }
    }

    public String getAttr(String attrname) {
        // Returns null for a name never set; all the setters store strings, so the cast holds.
        return (String)map.get(attrname);
    }

    /**
     * Stores val as given, with no code-to-name lookup and no removal of control characters.
     */
    public void setAttr_All(String attrname, String val) {
        try {

            map.put(attrname, val);
        } catch (Exception e) {
            map = new LinkedHashMap();
        }
    }

    public void setAttr(String attrname, String val) {
        try {
            // Arguments go in as (name, value), so val is translated by the column name and has
            // CR, LF and tab removed; a null or blank val is stored as an empty string.
            String value = getOppositeName(attrname, val);
            map.put(attrname, value);

        } catch (Exception e) {
            map = new LinkedHashMap();
        }
    }
   
    /**
     * 分馆、领域、馆藏当前位置、状态、次刊代码、书目类型（装订表）进行名称反查
     * 
     * @param obj
     * @param name
     *            字段名称
     * @return
     */
    private String getOppositeName(Object obj, String name) {
        // A null obj becomes the text "null" through String.valueOf, so, like blank text or a
        // stored "null", it yields an empty string. Column names match case-insensitively, but the
        // code is looked up untrimmed and case-sensitively. Example: CURLIB with a code absent
        // from libName returns the code unchanged.
        String valueStr = "", retStr = "";
        if (obj instanceof String) {
            valueStr = (String)obj;
        } else {
            valueStr = String.valueOf(obj);
        }
        if (valueStr != null && !valueStr.trim().equals("") &&!valueStr.equals("null")) {
            if (name.toUpperCase().equals("ORGLIB") || name.toUpperCase().equals("CURLIB")
                    || name.toUpperCase().equals("LIBCODE")) {
                if (libName.containsKey(valueStr)) {
                    retStr = (String)libName.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            } else if (name.toUpperCase().equals("ORGLOCAL") || name.toUpperCase().equals("CURLOCAL")
                    || name.toUpperCase().equals("SERLOCAL") || name.toUpperCase().equals("LIBLOCAL")) {
                if (locName.containsKey(valueStr)) {
                    retStr = (String)locName.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            } else if (name.toUpperCase().equals("STATE")) {
                if (holdSta.containsKey(valueStr)) {
                    retStr = (String)holdSta.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            } else if (name.toUpperCase().equals("CYCLECODE")) {
                if (cycCodeName.containsKey(valueStr)) {
                    retStr = (String)cycCodeName.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            }  else if (name.toUpperCase().equals("DATATYPEID")) {//装订表
                if (datatypeName.containsKey(valueStr)) {
                    retStr = (String)datatypeName.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            }
            else {
                retStr = valueStr;
            }
        }
        return retStr;
    }

    /**
     * 名称反查（分馆、领域、馆藏当前位置、状态、次刊代码、书目类型（装订表）），并去掉回车、换行和制表符
     * @param name
     * @param rsStr
     * @return
     */
    public String getOppositeName(String name, String rsStr) {
        String valueStr = "", retStr = "";
        valueStr = rsStr;
        if (valueStr != null && !valueStr.trim().equals("") &&!valueStr.equals("null")) {
            if (name.toUpperCase().equals("ORGLIB") || name.toUpperCase().equals("CURLIB")
                    || name.toUpperCase().equals("LIBCODE")) {
                if (libName.containsKey(valueStr)) {
                    retStr = (String)libName.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            } else if (name.toUpperCase().equals("ORGLOCAL") || name.toUpperCase().equals("CURLOCAL")
                    || name.toUpperCase().equals("SERLOCAL") || name.toUpperCase().equals("LIBLOCAL")) {
                if (locName.containsKey(valueStr)) {
                    retStr = (String)locName.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            } else if (name.toUpperCase().equals("STATE")) {
                if (holdSta.containsKey(valueStr)) {
                    retStr = (String)holdSta.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            } else if (name.toUpperCase().equals("CYCLECODE")) {
                if (cycCodeName.containsKey(valueStr)) {
                    retStr = (String)cycCodeName.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            }  else if (name.toUpperCase().equals("DATATYPEID")) {
                if (datatypeName.containsKey(valueStr)) {
                    retStr = (String)datatypeName.get(valueStr);
                } else {
                    retStr = valueStr;
                }
            }
            else {
                retStr = valueStr;
            }
        }
        
        //把非法字符去掉
        if(retStr.indexOf("\r\n")!=-1||retStr.indexOf("\r")!=-1||retStr.indexOf("\n")!=-1||retStr.indexOf("\t")!=-1){
            retStr=retStr.replaceAll("\r", "");
            retStr=retStr.replaceAll("\n", "");
            retStr=retStr.replaceAll("\t", "");
        }
        
        return retStr;
    }
    /**
     * @return 返回 orderlocal。
     */
    public String getOrderlocal() {
        return orderlocal;
    }
    /**
     * @param orderlocal 要设置的 orderlocal。
     */
    public void setOrderlocal(String orderlocal) {
        // Takes effect on the next setAllAttr call. A null argument makes orderlocal.equals throw
        // inside setAllAttr, where the exception is caught and every column is stored empty.
        this.orderlocal = orderlocal;
    }
}
