/*
 * Renders Lucene search hits as XML pages, each a ROWSET of ROW elements under an xml-stylesheet
 * instruction, and caches every built page by page number. The key ignores pagerows and xsl, so
 * the first call for a page number fixes its content.
 */
package com.selledor.utils;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

public class CacheSearch implements Serializable {
	
	Hits hits = null;
	private HashMap hash;
	public CacheSearch(Hits h) {
		hits = h;
		hash = new HashMap();
	}
	
	
	public String getPage(int pagerows, int pageno, String xsl) throws Exception {
		String s = (String)hash.get(String.valueOf(pageno));
		if(s == null) {
			s = getPageFromHits(pagerows, pageno, xsl);
			if(s != null) {
				hash.put(String.valueOf(pageno), s);
			}
		}
		return s;
	}
	
	/**
	 * Page numbers start at 0: pagerows 10 and pageno 2 skip 20 hits and emit hits 20 to 29, fewer
	 * at the end; a page past the last hit is an empty string, which getPage also caches.
	 */
	public String getPageFromHits(int pagerows, int pageno, String xsl) throws Exception {
		String ret = "";
        int skiprows = pagerows * pageno;
        if(skiprows >= hits.length()) {
        	return ret;
        }
        
        ret = "<?xml version=\"1.0\" ?>\n";
        ret += "<?xml-stylesheet href=\"";
        ret += xsl + "\" type=\"text/xsl\"?>\n";
        ret += "<ROWSET>\n";
        for(int i = 0; skiprows + i < hits.length() && i < pagerows; i++) {
        	
        	ret += "<ROW cnt=\"";
            ret += skiprows + i;
            ret += "\">\n";    
           
            Document doc = hits.doc(skiprows + i);
            // BOOKRECNO drops the first character of the stored recno, and listxml is inserted as
            // stored, without escaping.
            ret += "<BOOKRECNO>" + doc.get("recno").substring(1) + "</BOOKRECNO>\n";
            ret += doc.get("listxml");
            ret += "</ROW>\n";
        }
        ret += "</ROWSET>\n";
		return ret;
		
	}
	
	
	public int getNum() {
		return hits.length();
	}
	
	public static void main(String[] args) throws Exception {
	}

}
