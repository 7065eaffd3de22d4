/*
 * Mutable holder for one picture book's record: identifiers, a linked BookBean, recommendation
 * text and flags, a creation time and a collection of authors. Every accessor only stores or
 * returns the field, with no checks and no copying, so objects passed in stay shared with the
 * caller.
 */
package com.selledor.utils;

import java.sql.Timestamp;
import java.util.Collection;

public class PictureBookInfoBean
{
	private int id;

	/**
	 * Held by reference, so changes made through the returned BookBean are seen by every holder of
	 * this bean.
	 */
	private BookBean bookBean;
	
	private String commendtsName;
	
	private String commendtsTitle;
	
	private String commendtsContent;
	
	/**
	 * id defaults to 0 and can't be told apart from an explicit id of 0.
	 */
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}

	public BookBean getBookBean()
	{
		return bookBean;
	}
	public void setBookBean(BookBean bookBean)
	{
		this.bookBean = bookBean;
	}

	public String getCommendtsName()
    {
        return commendtsName;
    }

    public void setCommendtsName(String commendtsName)
    {
        this.commendtsName = commendtsName;
    }

    public String getCommendtsTitle()
    {
        return commendtsTitle;
    }

    public void setCommendtsTitle(String commendtsTitle)
    {
        this.commendtsTitle = commendtsTitle;
    }

    public String getCommendtsContent()
    {
        return commendtsContent;
    }

    public void setCommendtsContent(String commendtsContent)
    {
        this.commendtsContent = commendtsContent;
    }
	
	/**
	 * Int flags such as this one default to 0 until set and accept any value.
	 */
	private int isEbookLink;

    public int getIsEbookLink()
	{
		return isEbookLink;
	}
	public void setIsEbookLink(int isEbookLink)
	{
		this.isEbookLink = isEbookLink;
	}
	/**
	 * Í¼Êé±êÌâ
	 */
	private String title;
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Í¼Êé´´½¨Ê±¼ä
	 */
	private Timestamp createTime;
	/**
	 * Returns the stored Timestamp itself, which is mutable, so changing it changes this bean's
	 * value. It is null until set.
	 */
	public Timestamp getCreateTime()
	{
		return createTime;
	}
	public void setCreateTime(Timestamp createTime)
	{
		this.createTime = createTime;
	}

	/**
	 * Í¼ÊéµÄ·ÖÀàID
	 */
	private int categoryID;
	public int getCategoryID()
	{
		return categoryID;
	}
	public void setCategoryID(int categoryID)
	{
		this.categoryID = categoryID;
	}

	/**
	 * Í¼ÊéÍÆ¼öÄêÁä¶Î
	 */
	private String pictureRecommendAge;
	public String getPictureRecommendAge()
	{
		return pictureRecommendAge;
	}
	public void setPictureRecommendAge(String pictureRecommendAge)
	{
		this.pictureRecommendAge = pictureRecommendAge;
	}

	/**
	 * ÊÇ·ñÉÏ´«Í¼Æ¬
	 */
	private int isUploadPic;
	public int getIsUploadPic()
	{
		return isUploadPic;
	}
	public void setIsUploadPic(int isUploadPic)
	{
		this.isUploadPic = isUploadPic;
	}

	/**
	 * Í¼ÊéµÄÍÆ¼öÐòºÅ
	 */
	private int recommendShowOrder;
	public int getRecommendShowOrder()
	{
		return recommendShowOrder;
	}
	public void setRecommendShowOrder(int recommendShowOrder)
	{
		this.recommendShowOrder = recommendShowOrder;
	}

	/**
	 * Í¼Êé´´½¨ÕßID
	 */
	private String createUser;
	public String getCreateUser()
	{
		return createUser;
	}
	public void setCreateUser(String createUser)
	{
		this.createUser = createUser;
	}

	/**
	 * Í¼ÊéµÄÐòºÅ
	 */
	private int bookrecno;
	public int getBookrecno()
	{
	  return bookrecno;
	}
	public void setBookrecno(int i)
	{
	  bookrecno = i;
	}
	
	/**
	 * Í¼ÊéµÄ×÷ÕßID´®
	 */
	private String authorIDs;
	/**
	 * The ids are kept as one unparsed string, and splitting it is left to callers.
	 */
	public String getAuthorIDs()
	{
	  return authorIDs;
	}
	public void setAuthorIDs(String authorIDs)
	{
	  this.authorIDs = authorIDs;
	}    
	
	/**
	 * Í¼Êé½éÉÜ
	 */
	private String content;
	public String getContent()
	{
	  return content;
	}
	public void setContent(String content)
	{
	  this.content = content;
	}    
	
	/**
	 * ÊÇ·ñÍ¼ÊéÍÆ¼ö
	 */
	private int isRecommend;
	public int getIsRecommend()
	{
	  return isRecommend;
	}
	public void setIsRecommend(int isRecommend)
	{
	  this.isRecommend = isRecommend;
	} 
	
	/**
	 * Í¼Êé×÷ÕßÊµÌå¼¯ºÏ£¨×îÖØÒªµÄÊôÐÔ£©
	 */
	private Collection pictureBookAuthors;
	/**
	 * Raw Collection, so the element type isn't checked at compile time; readers must cast
	 * elements to whatever type the writer stored.
	 */
	public Collection getPictureBookAuthors()
	{
	  return pictureBookAuthors;
	}
	public void setPictureBookAuthors(Collection pictureBookAuthors)
	{
	  this.pictureBookAuthors = pictureBookAuthors;
	}
}
