package com.selledor.servlets;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 读者统计类
 */
public class readerSta extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        processRequest(request, response);
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        processRequest(request, response);
    }
    
    /**
     * Builds display labels by rise: "1" monthly "yyyy-MM", "2" by quarter, "3" by year. Null
     * input or any other rise gives an empty list.
     */
    public ArrayList timeStr(Date date1,Date date2,String rise){
        ArrayList timeStrList = new ArrayList();
        if(date1 == null || date2 == null || rise == null){
            return timeStrList;
        }
        Calendar c1 =  Calendar.getInstance();;  
        Calendar c2 =  Calendar.getInstance();;  
        c1.setTime(date1);  
        c2.setTime(date2);  
        
        if(rise.equals("1")){
            // The bound is compared as a full date and time, so a start on day 15 and an end of
            // 2020-03-01 yield only 2020-01 and 2020-02.
            while(c1.compareTo(c2)<=0){  
                String month = (c1.get(Calendar.MONTH) + 1) < 10 ? "0"+(c1.get(Calendar.MONTH) + 1) : ((c1.get(Calendar.MONTH) + 1))+"";
                timeStrList.add(c1.get(Calendar.YEAR) + "-" + month);
                c1.add(Calendar.MONTH,1);  
            } 
            return timeStrList;
        }else if(rise.equals("2")){
            while(c1.compareTo(c2)<=0){ 
                // Only months 1, 4, 7 and 10 get a label; any other start month leaves it empty,
                // and each 3-month step keeps that same offset.
                String quarter = "";
                if(c1.get(Calendar.MONTH) + 1 == 1){
                    quarter = "第一季度";
                }else if(c1.get(Calendar.MONTH) + 1 == 4){
                    quarter = "第二季度";
                }else if(c1.get(Calendar.MONTH) + 1 == 7){
                    quarter = "第三季度";
                }else if(c1.get(Calendar.MONTH) + 1 == 10){
                    quarter = "第四季度";
                }
                timeStrList.add(c1.get(Calendar.YEAR) + "年" + quarter);
                c1.add(Calendar.MONTH,3);  
            }
            return timeStrList;
        }else if(rise.equals("3")){
            while(c1.compareTo(c2)<=0){ 
                timeStrList.add(c1.get(Calendar.YEAR) + "");
                c1.add(Calendar.YEAR,1);  
            }
            return timeStrList;
        }
        
        return timeStrList; 
    }
    
    /**
     * Builds one Oracle rdstartdate range condition per period, using the same rise codes and
     * stepping as timeStr.
     */
    public ArrayList timeStrForSql(Date date1,Date date2,String rise){
        ArrayList timeStrList = new ArrayList();
        if(date1 == null || date2 == null || rise == null){
            return timeStrList;
        }
        Calendar c1 =  Calendar.getInstance();;  
        Calendar c2 =  Calendar.getInstance();;  
        c1.setTime(date1);  
        c2.setTime(date2);  
        
        if(rise.equals("1")){
            while(c1.compareTo(c2)<=0){  
                String month = (c1.get(Calendar.MONTH) + 1) < 10 ? "0"+(c1.get(Calendar.MONTH) + 1) : ((c1.get(Calendar.MONTH) + 1))+"";
                String month2 = (c1.get(Calendar.MONTH) + 2) < 10 ? "0"+(c1.get(Calendar.MONTH) + 2) : ((c1.get(Calendar.MONTH) + 2))+"";
                String str1 = c1.get(Calendar.YEAR) + "-" + month + "-01";
                String str2 = c1.get(Calendar.YEAR) + "-" + month2 + "-01";
                // For December month2 comes out as "13", so the end date is replaced by January 1
                // of the next year, e.g. 2020-12-01 to 2021-01-01.
                if(month.equals("12")){
                    str2 = c1.get(Calendar.YEAR)+1 + "-01-01";
                }
                // TO_DATE(...)-1 steps back one day, so BETWEEN ends on the month's last day. For
                // 2020-02 the range is 2020-02-01 to 2020-02-29.
                String str = "rdstartdate between TO_DATE('"+ str1 + "','YYYY-MM-DD') and TO_DATE('" + str2 + "','YYYY-MM-DD')-1";
                timeStrList.add(str);
                c1.add(Calendar.MONTH,1);  
            } 
            return timeStrList;
        }else if(rise.equals("2")){
            while(c1.compareTo(c2)<=0){ 
                int year = c1.get(Calendar.YEAR);  
                String str = "";
                if(c1.get(Calendar.MONTH) + 1 == 1){
                    str = "rdstartdate between TO_DATE('"+ year + "-01-01','YYYY-MM-DD') and TO_DATE('" + year + "-04-01','YYYY-MM-DD')-1";
                }else if(c1.get(Calendar.MONTH) + 1 == 4){
                    str = "rdstartdate between TO_DATE('"+ year + "-04-01','YYYY-MM-DD') and TO_DATE('" + year + "-07-01','YYYY-MM-DD')-1";
                }else if(c1.get(Calendar.MONTH) + 1 == 7){
                    str = "rdstartdate between TO_DATE('"+ year + "-07-01','YYYY-MM-DD') and TO_DATE('" + year + "-10-01','YYYY-MM-DD')-1";
                }else{
                    if(c1.get(Calendar.MONTH) + 1 != 10){
                        // not the first month of a quarter: skip it
                        c1.add(Calendar.MONTH,3);
                        continue;
                    }
                    str = "rdstartdate between TO_DATE('"+ year + "-10-01','YYYY-MM-DD') and TO_DATE('" + (year+1) + "-01-01','YYYY-MM-DD')-1";
                }
                timeStrList.add(str);
                c1.add(Calendar.MONTH,3);  
            }
            return timeStrList;
        }else if(rise.equals("3")){
            while(c1.compareTo(c2)<=0){ 
                int year = c1.get(Calendar.YEAR);  
                String str = "rdstartdate between TO_DATE('"+ year + "-01-01','YYYY-MM-DD') and TO_DATE('" + (year+1) + "-01-01','YYYY-MM-DD')-1";
                timeStrList.add(str);
                c1.add(Calendar.YEAR,1);  
            }
            return timeStrList;
        }
        
       return timeStrList; 
    }

    /**
     * Returns null when the text does not parse as yyyy-MM-dd; the list builders then return an
     * empty list.
     */
    public Date strToDate(String str){
             Date date = null;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");  
        try {  
         date = df.parse(str);
        } catch (ParseException e) {  
         e.printStackTrace(); 
        } 
        return date;
    }

    public String getServletInfo() {
        return "Short description";
    }
}
