package com.selledor.utils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * 这个类是专门用来处理XML和XSL的工具类
 */
public class xmlUtils {

  //这是网页的Contene－type
  public static String CONTENTTYPEHTML = "text/html; charset=UTF-8";
  public static String CONTENTTYPEXML = "text/xml; charset=UTF-8";
  //XML抬头
  public static String XMLHEADER = "<?xml version='1.0' ?>";
  /**
   * chopHeader uses this as a regular expression, hence the escaped question marks. It matches
   * the single-quoted declaration with or without spaces around "=" and before "?>".
   */
  public static String REGXMLHEADER = "<\\?xml version ?= ?'1.0' ?\\?>";
  //HTML的头，尾
  public static String HTMLHEADER = "<HTML><HEAD><TITLE></TITLE><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><META http-equiv=\"Pragma\" content=\"no-cache\"><link rel=\"stylesheet\" href=\"style/css.css\"></HEAD><BODY bgcolor=\"#ffffff\"><CENTER>";
  public static String HTMLFOOTER = "</BODY></html>";

  public xmlUtils() {
  }

  /**
   * 去掉XML中与REGXMLHEADER匹配的XML头
   * @param xml 输入的XML
   * @return String 返回的字符串
   */

  public static String chopHeader(String xml) {
    // replaceAll removes every match, not just a leading one. A null xml throws
    // NullPointerException.
    return xml.replaceAll(REGXMLHEADER, "");
  }

  /**
   * 返回XML所需要附着的XSL的字符串
   * @param xslPage XSL的page名字
   * @return String 需要返回给JSP页面的字符串
   * @throws IOException
   */
  public static String xslStyle(String xslPage) throws IOException{

    // The newlines put the processing instruction on its own line, between the declaration and the
    // body in showXSLPage.
    return "\n<?xml-stylesheet href=\"" +
                    xslPage + "\" type=\"text/xsl\"?>\n";
  }

  /**
   *用给定的warpTag将给定字符串包围起来
   * @param xmlStr 原始的XML字符串
   * @param warpTag 需要warp上的tag
   * @return String warp后的字符串
   */
  public static String xmlWARP(String xmlStr,String warpTag) {
    // There is no newline before the closing tag: xmlWARP("<a/>", "ROOT") gives
    // "<ROOT>\n<a/></ROOT>\n".
    return "<" + warpTag + ">\n" + xmlStr +
                    "</" + warpTag + ">\n";
  }


  /**
     * 将子XML合并到母XML中,其中,母XML一定是由本身生成的XML,
     * <ROWSET>xxx嵌入的地方</ROWSET>
     */

  public static String xmlMerg(String xmlString, String subXML) {

    String retStr;

    // Everything after the last "</ROWSET>" is dropped and replaced by one closing tag. So
    // "<ROWSET><ROW/></ROWSET>\n" merged with "<X/>" gives "<ROWSET><ROW/><X/></ROWSET>", without
    // the newline.
    if (xmlString.lastIndexOf("</ROWSET>") > 0) {
      retStr = xmlString.substring(0, xmlString.lastIndexOf("</ROWSET>")) + subXML +
           "</ROWSET>";
    }else {
      // An empty "<ROWSET/>" is expanded so there is a closing tag to insert before, and the space
      // stays ahead of subXML. With neither form present, lastIndexOf gives -1 and substring
      // throws StringIndexOutOfBoundsException.
      xmlString = xmlString.replaceAll("<ROWSET/>", "<ROWSET> </ROWSET>");
      retStr = xmlString.substring(0, xmlString.lastIndexOf("</ROWSET>")) + subXML +
          "</ROWSET>";
    }
    return retStr;
  }


    /**
     * 这个是输出XML页面到浏览器上
     * @param res HttpServletResponse
     * @param xmlStr  需要输出的XML
     * @throws IOException
     */
  public static void showXMLPage(HttpServletResponse res, String xmlStr) throws IOException{
    // Status and content type are set before getWriter because the writer's character encoding is
    // fixed from the content type when getWriter is called. Closing the writer commits the
    // response, so nothing can be added afterwards.
    res.setStatus(200);
    res.setContentType(CONTENTTYPEXML);
    PrintWriter out = res.getWriter();
    out.print(xmlStr);
    out.close();
  }
    /**
     * 这个是输出XSL的页面到浏览器上面
     * @param res HttpServletResponse
     * @param xmlStr  原生的XML
     * @param xslPage 转换需要的XSL页面
     * @throws IOException
     */
  public static void showXSLPage(HttpServletResponse res, String xmlStr,
                                 String xslPage) throws IOException{
    res.setStatus(200);
    res.setContentType(CONTENTTYPEXML);
    PrintWriter out = res.getWriter();
    // The XML declaration must come first and the stylesheet instruction must precede the root
    // element, so xmlStr must not carry its own declaration.
    xmlStr = XMLHEADER + xslStyle(xslPage) + xmlStr;
    out.print(xmlStr);
    out.close();
  }

  /**
   * 将生成的纯HTML输出到浏览器上
   * @param res HttpServletResponse
   * @param htmlStr 需要输出的HTML字符串
   * @throws IOException
   */
  public static void showHTMLPage(HttpServletResponse res, String htmlStr) throws IOException{
    res.setStatus(200);
    res.setContentType(CONTENTTYPEHTML);
    PrintWriter out = res.getWriter();
    htmlStr = HTMLHEADER + htmlStr + HTMLFOOTER;
    out.print(htmlStr);
    out.close();
  }


  /**
   * 输出错误信息到页面上,此方法一共有三个参数
   * @param res HttpServletResponse
   * @param errorStr 错误信息
   * @param xslPage xsl文件
   * @throws IOException
   */

  public static void errorHTML(HttpServletResponse res, String errorStr,
                               String xslPage) throws IOException {

    // A null or empty xslPage falls back to this relative path, which the browser resolves against
    // the request URL.
    if (xslPage == null || xslPage.equals("") )
       xslPage = "../common/errorHTML.xsl";
    // escapeText keeps markup characters in the message as text. A null errorStr ends up as the
    // literal text "null" through concatenation.
    String xmlString = "<MESSAGE>"+escapeText(errorStr) +"</MESSAGE>\n";
    showXSLPage(res, xmlString, xslPage);

  }

  /**
   * 输出错误信息到页面上,此方法一共有五个参数
   * @param res HttpServletResponse
   * @param errorStr 错误的信息
   * @param xslPage xsl文件
   * @param isSuccess 是否是成功的，true表示成功,false表示失败
   * @param rowid rowid 是生成XML记录的opid
   * @throws IOException
   */
  public static void errorHTML(HttpServletResponse res, String errorStr,
                               String xslPage,boolean isSuccess,
                               String rowid) throws IOException {

    if (xslPage == null || xslPage.equals("") )
       xslPage = "../common/errorHTML.xsl";
    // A null rowid becomes an empty <id> element instead of the text "null".
    if (rowid == null) rowid = "";
    String xmlString = "<MESSAGE success=\""+isSuccess +"\">" +
                           "<field>" +
                           "<id>" + escapeText(rowid) + "</id>\n" +
                           "<msg>" + escapeText(errorStr) + "</msg>" +
                           "</field>" +
                           "</MESSAGE>\n";
    showXSLPage(res, xmlString, xslPage);

  }

  /**
   * 输出错误信息到页面上,此方法一共有四个参数
   * @param res HttpServletResponse
   * @param errorStr 错误的信息
   * @param isSuccess 是否是成功的，true表示成功,false表示失败
   * @param rowid rowid 是生成XML记录的opid
   * @throws IOException
   */
  public static void errorHTML(HttpServletResponse res, String errorStr,
                               boolean isSuccess,
                               String rowid) throws IOException {

    errorHTML(res, errorStr,  null, isSuccess,rowid);

  }


  /**
   * 输出错误信息到页面上,此方法一共有三个参数
   * @param res HttpServletResponse
   * @param errorStr 错误的信息
   * @param isSuccess 是否是成功的，true表示成功,false表示失败
   * @throws IOException
   */
  public static void errorHTML(HttpServletResponse res, String errorStr,
                               boolean isSuccess) throws IOException {

    errorHTML(res, errorStr, null, isSuccess,null);

  }

  /**
   * 输出错误信息到页面上,此方法一共有两个参数
   * 信息中含有“成功”时按成功处理，否则按失败处理
   * @param res HttpServletResponse
   * @param errorStr 错误的信息
   * @throws IOException
   */
  public static void errorHTML(HttpServletResponse res, String errorStr) throws IOException{

    boolean isSuccess = false;
    // This is a substring match, so the word anywhere in the message marks success. A null
    // errorStr throws NullPointerException here.
    if (errorStr.indexOf("成功") > -1)  isSuccess = true;

    errorHTML(res, errorStr, isSuccess);

  }

  /**
   * 关闭窗口的消息提示
   * @param res HttpServletResponse
   * @param errorStr 错误的信息
   * @throws IOException
   */
  public static void mesCloseHTML(HttpServletResponse res, String errorStr) throws IOException{

    res.setStatus(200);
    res.setContentType(CONTENTTYPEHTML);
    PrintWriter out = res.getWriter();

    // This page links "../style/style1.css" while HTMLHEADER links "style/css.css". Both resolve
    // against the request URL.
    String HTMLHEADER1 = "<HTML><HEAD><TITLE>messageHTML</TITLE>" +
        "<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
       "<META http-equiv=\"Pragma\" content=\"no-cache\">" +
       "<link rel=\"stylesheet\" href=\"../style/style1.css\">" +
       "</HEAD>" +
       "<BODY onload=\"javascript:back.focus();\"><CENTER>";
    String errorBody = "<TABLE class=\"tab_message\">" +
        "<TBODY>" +
        "<br><br><br>" +
        "<TR><TD class=\"td_bg_list\">结 果 信 息</TD></TR>" +

        "<TR><TD align=middle><font class=hint>"+escapeText(errorStr)+"</font></TD></TR>" +
        "<TR><TD class=\"td_bg_list\">" +
        "<input type=\"button\" class=\"button\" name=\"cos\" onclick=\"javascript:window.close();\" value=\" 关 闭 \"></input>" +
        "</TD></TR>" +
        "</TBODY></TABLE>";
    String htmlStr = HTMLHEADER1 + errorBody + HTMLFOOTER;
    out.print(htmlStr);
    out.close();
  }

  /**
   * 系统信息提示窗口
   * @param res HttpServletResponse
   * @param msgStr 提示的信息
   * @throws IOException
   */
  public static void sysMsgHTML(HttpServletResponse res, String msgStr) throws IOException{

    res.setStatus(200);
    res.setContentType(CONTENTTYPEHTML);
    PrintWriter out = res.getWriter();



    String HTMLHEADER1 = "<HTML><HEAD><TITLE>messageHTML</TITLE>" +
         "<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
        "<META http-equiv=\"Pragma\" content=\"no-cache\">" +
        "<link rel=\"stylesheet\" href=\"style/css.css\">" +
        "</HEAD>" +
        "<BODY bgcolor=\"#ffffff\" onload=\"javascript:back.focus();\"><CENTER>";

     String errorBody = "<TABLE border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" class=\"table11\" width=\"100%\">" +
        "<TR>" +
        "<TD class=\"td11\" height=\"520\" align=\"center\">" +
        "<TABLE border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" class=\"table11\" align=\"center\" width=\"350\">" +
        "<TR>" +
        "<TD class=\"td11\" height=\"22\" bgcolor=\"#e8ebf5\">&#160;系统信息</TD>" +
        "</TR>" +

        "<TR>" +
        "<TD align=center class=\"td11\">" +
        "<TABLE height=\"130\">" +
        "<TR>" +
        "<TD>" +
        "<font class=\"hint\">"+escapeText(msgStr)+"</font><br/>" +
        "</TD>" +
        "</TR>" +
        "<TR>" +
        "<TD align=\"middle\"><A href=\"javascript:history.back();\" name=\"back\">返 回</a>" +
        "</TD>" +
        "</TR>" +
        "</TABLE>" +
        "</TD>" +
        "</TR>" +
        "</TABLE>" +
        "</TD>" +
        "</TR>" +
        "</TABLE>";

    String htmlStr = HTMLHEADER1 + errorBody + HTMLFOOTER;
    out.print(htmlStr);
    out.close();

  }

  /**
   * 输出权限信息到页面上,此方法一共有三个参数
   * @param res HttpServletResponse
   * @param rightStr 权限信息
   * @param handID 放在信息表格前输出的内容
   * @throws IOException
   */
  public static void rightHTML(HttpServletResponse res, String rightStr,
                               String handID) throws IOException {

    res.setStatus(200);
    res.setContentType(CONTENTTYPEHTML);
    PrintWriter out = res.getWriter();
    // handID is written verbatim between the shared header and the table; only rightStr is
    // escaped.
    String rightBody =  "<TABLE class=tab1><TBODY onload=\"javascript:back.focus();\">" +
      "<TR><TD align=\"middle\">" +
      "<font class=\"title\">结果信息</font> <hr></TD></TR><TR><TD align=\"middle\"><font class=\"hint\">" + escapeText(rightStr) +
      "</font></TD></TR>" +
      "<TR><TD align=\"middle\"><A href=\"javascript:history.back();\" name=\"back\">返回</a>" +
      "</TD></TR></TBODY></TABLE>";

    String htmlStr = HTMLHEADER +  handID + rightBody + HTMLFOOTER;
    out.print(htmlStr);
    out.close();
  }

  /**
   * 输出权限信息到页面上,此方法一共有两个参数
   * @param res HttpServletResponse
   * @param rightStr 权限信息
   * @throws IOException
   */
  public static void rightHTML(HttpServletResponse res, String rightStr
                               ) throws IOException {

    res.setStatus(200);
    res.setContentType(CONTENTTYPEHTML);
    PrintWriter out = res.getWriter();

    String rightBody =  "<TABLE class=tab1><TBODY onload=\"javascript:back.focus();\">" +
      "<TR><TD align=\"middle\">" +
      "<font class=\"title\">结果信息</font> <hr></TD></TR><TR><TD align=\"middle\"><font class=\"hint\">" + escapeText(rightStr) +
      "</font></TD></TR>" +
      "<TR><TD align=\"middle\"><A href=\"javascript:history.back();\" name=\"back\">返回</a>" +
      "</TD></TR></TBODY></TABLE>";

    String htmlStr = HTMLHEADER +  rightBody + HTMLFOOTER;
    out.print(htmlStr);
    out.close();
  }

  /**
   * 字符串编码的转换：按srcCharset取得字节，再按destCharset构造字符串
   * @param inStr 需要转换的字符串
   * @param srcCharset 原始字符的编码
   * @param destCharset 需要转换的编码
   * @return 转换后的字符串，编码不支持时返回空串
   */
  public static String charsetEncode(String inStr, String srcCharset,
                                   String destCharset) {
    String outStr = "";
    try {
      // The bytes of inStr are re-read in a second charset. For example, "Ã©" (UTF-8 bytes read as
      // ISO-8859-1) gives bytes C3 A9 with srcCharset "ISO-8859-1" and decodes to "é" with
      // destCharset "UTF-8". An unknown charset name throws UnsupportedEncodingException, which is
      // an IOException, so the result stays "".
      outStr = new String(inStr.getBytes(srcCharset), destCharset);
    } catch (IOException e) {
    }
    return outStr;
  }
  /**
   *获取TMP文件中的内容
   * @param tmpname 需要获取的TMP文件名
   * @return tmp的内容
   * @throws IOException
   */
  public static String getTMP(String tmpname) throws IOException {
      String rets = "";
      String filename = tmpname;
      try {
          // FileReader decodes with the platform default charset. Only EOFException maps to "-1";
          // FileNotFoundException and other I/O errors propagate to the caller.
          BufferedReader in = new BufferedReader(new FileReader(filename));
          rets = Common.file2String(in);
          in.close();
      }
      catch (EOFException e) {
          return "-1";
      }
      return rets;
  }

/**
 * 将xml转换成便于显示的格式（便于编辑和显示）
 * @param tmpStr
 * @return
 * @throws Exception
 */
  public static String formatXML(String tmpStr) throws Exception {
    if (tmpStr == null || tmpStr.equals("")) return "";
    // "&" is replaced first so the "&" inside entities made by the later replacements is not
    // escaped again: "a<b&c" becomes "a&lt;b&amp;c". Null or empty input gives "".
    return tmpStr.replaceAll("&", "&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;");
  }
  /**
   * 此方法不改变原有字符串的内容，
   * 非空字符串将会加上<![CDATA[ ]]>
   * @param tmpStr
   * @return
   */
  public static String escapeText(String s) {
    // Null stays null. Quotes are escaped too, so the result also fits in attribute values: "Tom's
    // <b>" becomes "Tom&#39;s &lt;b&gt;".
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String changeXMLToValue(String tmpStr) {
    try {
      if (tmpStr == null || tmpStr.equals("")) return "";
      // Null or empty input gives "" rather than an empty CDATA section.
      return ("<![CDATA[" + tmpStr + "]]>");
    }catch (Exception e) {
      System.out.println("The method of formatXML for class xmlUtils Throws  Exception:" +
                         e.toString());
      return tmpStr;
    }
  }


   /**
  * 服务器返回使用XML方式
  * @param res HttpServletResponse
  * @param xmlStr  XML文本
  * @throws IOException
  */
 public static void showXML(HttpServletResponse res,String xmlStr) throws IOException{
   res.setStatus(200);
   res.setContentType(CONTENTTYPEXML);
   PrintWriter out = res.getWriter();
   // This method writes its own declaration naming UTF-8, matching CONTENTTYPEXML, so xmlStr must
   // not start with one.
   xmlStr = "<?xml version='1.0' encoding=\"UTF-8\"?>" + xmlStr;
   out.print(xmlStr);
   out.close();
 }

}
