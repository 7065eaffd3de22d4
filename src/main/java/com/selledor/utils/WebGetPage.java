/*
 * Searches an online book catalogue over HTTP with HttpUnit, using an ISBN and/or a title. It
 * takes the first book id found in the results page, then loads that book's detail page and cuts
 * out a cover image URL. doSearch drives this flow and records its outcome in instance fields.
 * getXmlResult then wraps the image URL and detail URL in a small ROWSET document. A private
 * routine reads another site's page for cover and sample-page links into the public page fields.
 * All extraction is plain substring search on page text, not HTML parsing.
 */
package com.selledor.utils;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.xml.sax.SAXException;

/**
 * 根据书名和ISBN检索图书，获取封面图片和图书详细页面地址
 */
public class WebGetPage {
	public String _muluye="";     //    目录页
	public  String _qianyanye="";    //    前言页
	public  String _banquanye="";    //    版权页
	public  String _zhengwen17ye="";    //    正文第17页
	private boolean isHasImg = false;
	private boolean isHasResult = false;
	private String title = "";
	private String isbn = "";
	/**
	 * Static, so all instances share one conversation, and each doSearch replaces it.
	 */
	private static WebConversation wc = null;
	private WebResponse resp = null;
	private String imgSource="";
	private String imgUrl="";
	private String bookURL = "";
	
	public boolean isGetResult() {
		return isHasResult;
	}

	public boolean isGetImg() {
		return this.isHasImg;
	}
	public String getImgSource() {
		if(isHasImg) {
			return this.imgSource;
		}else { 
			return "";
		}
	}
	public String getXmlResult() {
		StringBuffer xmlString = new StringBuffer();
		try {
			xmlString.append("<ROWSET>");
			// getImgSource yields an empty string when no cover was found, leaving this element
			// empty.
			xmlString.append("\n<IMGSOURCE>").append(xmlUtils.changeXMLToValue(this.getImgSource())).append("</IMGSOURCE>");
				xmlString.append("\n<BOOKURL>").append(xmlUtils.changeXMLToValue(this.bookURL)).append("</BOOKURL>");
			xmlString.append("</ROWSET>");
		} catch(Exception e) {
			System.out.println("The method getXmlString for class WebGetPage Throws Exception:" + e.toString());
		}
		
		return xmlString.toString();
	}

	public WebGetPage(String title_in, String isbn_in)
	{

		title=title_in;isbn=isbn_in;

	}
	public void run()
	{

		doSearch();
		System.out.println("检索结束！");
	}
	
	/**
	 * The flags are only set to true on success and are not reset at the start, so an instance is
	 * meant for one search.
	 */
	public void doSearch() {
		try {
			wc = new WebConversation();
			String queryStr = "";
			if(isbn!=null && !isbn.equals("")) {
				// Isbn.trim_ is applied to the ISBN before it is placed between the begin and end
				// markers.
				queryStr += "ISBN:\"ISBNBEGIN_" + Isbn.trim_(isbn) + "_ISBNEND\"";
			}
			if(title!=null && !title.equals("")) {
				if(!queryStr.equals("")) {
					// This encoded separator, a plus sign, is encoded again along with the whole
					// query below, so it reaches the server as %2B.
					queryStr += URLEncoder.encode(" ", "utf-8");
				}
				queryStr += "BookName:\"" + title + "\"";
			}
			queryStr = URLEncoder.encode(queryStr, "utf-8");
			WebRequest req = new GetMethodWebRequest("http://book.idoican.com.cn/searchinfo/NewSearchServiceResult.aspx?keyword=" + queryStr);
			resp = wc.getResponse(req);
				// getSubString keeps the marker, so a page containing ?BookId=42 followed by a
				// quote yields "?BookId=42". That text is appended directly to the detail path.
				String bookid = getBookId(resp.getText());
					if(bookid!=null && !bookid.equals("")) {
						this.bookURL = "http://book.idoican.com.cn/Detail/defaultview.aspx" + bookid;
						                  // Set as soon as an id is found, before the detail page
						                  // loads; an IOException or SAXException there resets it
						                  // to false.
						                  isHasResult=true;
										  resp = wc.getResponse(new GetMethodWebRequest(this.bookURL));
										  imgSource = getBookConvert(resp.getText());
										  if(imgSource==null || imgSource.equals("")) {
												imgSource = "";
										  }else {
											isHasImg = true;
											 }
									    }
		}catch(MalformedURLException mu){
					isHasResult=false;
					System.out.println ("-------"+mu.toString());
		}	
		catch(IOException ie){ 
			System.out.println ("+++++++"+ie.toString());
			isHasResult=false;
		}	
		catch(SAXException se){
				System.out.println ("%%%%%%%"+se.toString());
				isHasResult=false;	
		}            

	}

	private void getDetailBook(WebLink getLink) {
		try {
			WebRequest reqs = new GetMethodWebRequest("http://www.duxiu.com/"+getLink.getURLString());
			resp = wc.getResponse(reqs);

			String pageText = resp.getText();

			//get imgUrl
			String coverUrl = getSubString(pageText, "http://cover.duxiu.com/cover/Cover.dll", "\" />");
			if(!coverUrl.equals("")) {
				this.isHasImg = true;
				this.imgSource = coverUrl;
			}

			String contentUrl = getSubString(pageText, "http://img.duxiu.com:8080/JpgPath", "\";");
			// Sample-page links are followed only when a content URL was found and it does not
			// carry an empty kid parameter.
			if( contentUrl.equals("") || contentUrl.indexOf("kid=&pagetype")>-1 ){

			} else {
				reqs = new GetMethodWebRequest(contentUrl); 
				resp = wc.getResponse(reqs);

				String befor_str="http://img.duxiu.com:8080/";	    
				// The content page has to offer links with these four exact texts; each relative
				// link is prefixed with the image host.
				_banquanye=	befor_str+resp.getLinkWith("版权页").getURLString();
				_qianyanye= befor_str+resp.getLinkWith("前言页").getURLString();
				_muluye=befor_str+resp.getLinkWith("目录页").getURLString();
				_zhengwen17ye=befor_str+resp.getLinkWith("正文17页").getURLString();


				 isHasResult=true;
			}
		} catch (MalformedURLException mu) {
			System.out.println(mu.toString());
			isHasResult =false;
		} catch (IOException ie) {
			System.out.println(ie.toString());
			isHasResult =false;
		} catch (SAXException se) { 
			System.out.println(se.toString());
			isHasResult =false;
		}
	} 

	/**
	 * Returns text from the first occurrence of beforeText up to, but not including, the next
	 * arterText after it, with the marker kept. With no beforeText the result is "", and with no
	 * later arterText it is the rest of the page.
	 */
	private static String getSubString(String pageText, String beforeText, String arterText) {
		String tmpStr = "";
		if( pageText.indexOf(beforeText)>-1 ){
			tmpStr=pageText.substring(pageText.indexOf(beforeText));
			if(tmpStr.indexOf(arterText)!=-1)
			    tmpStr=tmpStr.substring(0,tmpStr.indexOf(arterText));
		}
		return tmpStr;
	}
	
	private static String getBookId(String htmlStr) {
		return getSubString(htmlStr, "?BookId=", "\"");
	}
	
	private static String getBookConvert(String htmlStr) {
		return getSubString(htmlStr, "http://pic.apabi.com/", "\"");
	}
	
	public static void main(String args[]) {
		String bookTitle = "Java程序设计";
		String bookIsbn = "7-115-06781-3";
		WebGetPage wp = new WebGetPage(bookTitle, bookIsbn);
		wp.run();
		System.out.println("isGetResult=" + wp.isGetResult());
		System.out.println(wp.getXmlResult());
	}
}
