/*
 * Holds a tag with a Hashtable of name-value pairs and a count of additions.
 */
package com.selledor.utils;

import java.util.Hashtable;

public class HashItem {

	String m_tag;
	Hashtable m_hash;
	int m_hashLength;
	public HashItem()
	{
		m_tag="";
		m_hash = new Hashtable();
		m_hashLength=0;
	}

	public int putTag(String tag) {
		m_hash.clear();
		m_hashLength = 0;
		m_tag = tag;
		return 0;
	}

	public int AddItem(String Name, String Value) {
		// Counts every call, so replacing an existing name makes the count exceed the table size.
		m_hash.put(Name,Value);
		m_hashLength=m_hashLength+1;
		return 0;
	}

	public int restItem() {
		m_hashLength = 0;
		m_hash.clear();
		m_tag = "";
		return 0;
	}
}
