/*
 * Carries one reader's identity fields plus site-wide visit counters and turns them into a SESSION
 * XML fragment. The setters only store values, while setSessionXML builds the fragment and keeps
 * it in xml. getSessionXML() therefore returns the last built text, which stays stale until
 * setSessionXML runs again. The ServletContext overload first copies the counters and times from
 * application attributes and then rebuilds.
 */
package com.selledor.utils;

import javax.servlet.ServletContext;

public class WebSession {
    String rdlib;
    String rdname;
    String rdid;
    String rdloginid;
    String rdtype;
    String rdscore;   
    int users;
    int guests;
    int maxStat;    
    String begintime;
    String occurtime;
    String ip;
    /**
     * Last fragment built by setSessionXML, which stays empty until the first build.
     */
    String xml;
	

    /**
     * Every field starts as an empty string or zero, so a fresh instance renders empty elements
     * and zero counters rather than null.
     */
    public WebSession(){        
           rdlib="";
           rdname="";
           rdid="";
           rdloginid="";
           rdtype="";
           rdscore="";
           ip="";
           xml="";
           users=0;
           guests=0;
           maxStat=0;
           begintime="";
           occurtime="";
           
    }
    
    public void setRdLib(String in ) {
           rdlib=in;
    }

    public String getRdLib() {
           return rdlib;
    }
    
    public void setRdName(String in) {
           rdname=in;
    }
    public String getRdName() {
           return rdname;
    }
     
    public void setRdId(String in) {
           rdid=in;
    }
    public String getRdId() {
           return rdid;
    }
    
    public void setRdLoginid(String in) {
           rdloginid=in;
    }
    public String getRdLoginid() {
           return rdloginid;
    }
       
    public void setRdType(String in) {
           rdtype=in;
    }
    public String getRdType() {
           return rdtype;
    }

    public void setRdScore(String in) {
           rdscore=in;
    }
    public String getRdScore() {
           return rdscore;
    }
    
    public void setRdIP(String in) {
           ip=in;
    }
    public String getRdIP() {
           return ip;
    }

    public void setMaxStat(int maxStat) {
           this.maxStat=maxStat;
    }
    public int getMaxStat() {
           return maxStat;
    }

    public void setUsers(int users) {
           this.users=users; 
    }
    public int getUsers() {
           return users;
    }


    public void setGuests(int guests) {
           this.guests=guests; 
    }
    public int getGuests() {
           return guests;
    }


    public void setOccurTime(String occurtime) {
           this.occurtime=occurtime; 
    }
    public String getOccurTime() {
           return occurtime;
    }

    public void setBeginTime(String begintime) {
           this.begintime=begintime; 
    }
    public String getBeginTime() {
           return begintime;
    }

    public void setSessionXML(){
           // Values are concatenated without escaping, so a name or ID containing < or & goes into
           // the fragment exactly as stored.
           xml="<SESSION><LIBCODE>" +rdlib +"</LIBCODE>" +
                "<LOGINID>" +rdloginid +"</LOGINID>"+
                 "<NAME>"+rdname +"</NAME>"+
                 "<ID>"+rdid +"</ID>"+
                 "<TYPE>"+rdtype+"</TYPE>"+ 
                 "<SCORE>"+rdscore+"</SCORE>"+
                 "<IP>"+ip +"</IP>"+
                 "<MAXSTAT>" +maxStat +"</MAXSTAT>" +
                 "<USERS>" +users +"</USERS>" +
                 "<GUESTS>" +guests +"</GUESTS>" +
                 "<BEGINTIME>" +begintime +"</BEGINTIME>" +
                 "<OCCURTIME>" +occurtime +"</OCCURTIME>" +
                 "</SESSION>";
    }
    public String getSessionXML(){  
           return xml;
    }
    public String getSessionXML(ServletContext sc){
           // With no context the counters are not refreshed, and the previously built text is
           // returned as is.
           if(sc == null)
              return xml;
              
           int newMaxStat=0;
           int newUsers=0;
           int newGuests=0;
           String newOccurtime="";
           String newBegintime="";
           
           try {
	            // A missing or non-Integer attribute throws on the cast or unboxing, and
	            // newMaxStat then stays 0. Because the field is assigned from it below, maxStat
	            // ends up 0 either way, and the same holds for users and guests.
	            newMaxStat = (Integer)sc.getAttribute("maxStat");
	       }catch (Exception e) {                                   
	          maxStat = 0;
	       }
 
           try {
                newUsers = (Integer)sc.getAttribute("users");
           }catch (Exception e) {                                  
              users = 0;
           }

           try { 
                newGuests = (Integer)sc.getAttribute("guests");
           }catch (Exception e) {                                  
              guests = 0;
           }
           
           try {
              // A missing string attribute yields null here, and the rebuild renders it as the
              // text null.
              newOccurtime = (String)sc.getAttribute("occurtime");
           }catch (Exception e) {                                  
           }
           
           try {
              newBegintime = (String)sc.getAttribute("begintime");
           }catch (Exception e) {                                  
           }
	       
	       
           // Fields are assigned only after all reads, then the fragment is rebuilt so the
           // returned xml reflects them. The reader identity fields keep the values their setters
           // stored.
           maxStat = newMaxStat;
           users = newUsers;
           guests = newGuests;
           occurtime = newOccurtime;
           begintime = newBegintime;
           
           setSessionXML();
           
           return xml;
    }
}
