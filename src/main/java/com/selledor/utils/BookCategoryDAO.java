package com.selledor.utils;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collection;

/**
<abstract>
	BookCategoryDAO is a interface of access to the book_stat_category table. 
</abstract>
**/

public interface BookCategoryDAO {
	
	/**
	 * Interface fields are implicitly public static final, so every implementation shares this
	 * table name.
	 */
	static final String TABLE_NAME = "book_stat_category";
	
	// Find book_stat_category from the primary key.
	// @param con is a connection to database.
	// @param id is the primary key of the book_stat_category.
	// @exception ObjectNotFoundException Object was not found which corresponds to given primary key	
	// @exception DatabaseException Access error to the database
	void findByPrimaryKey(Connection con, int id) throws ObjectNotFoundException, DatabaseException;

	/**
	 * The void find methods report their result only through exceptions: ObjectNotFoundException
	 * when nothing matches, and DatabaseException on access errors.
	 */
	void findByAlternateKey_Name(Connection con, String name, int parentid,String libcode) throws ObjectNotFoundException, DatabaseException;
	/**
	 * 如果有，同样的Name存在则返回异常
	 * @param con
	 * @param name
	 * @throws ObjectNotFoundException
	 * @throws DatabaseException
	 */
	void findByAlternateKey_CommentsName(Connection con,String name) throws ObjectNotFoundException,DatabaseException;
	/**
	 * 用户是否已经收藏了图书信息
	 * @param con
	 * @param id
	 * @param book_id
	 * @param libcode
	 * @throws ObjectNotFoundException
	 * @throws DatabaseException
	 */
	void findByAlternateKey_MyPictureBook(Connection con,int id,int book_id,String libcode) throws ObjectNotFoundException,DatabaseException;
	
	/**
	 * A missing name is signalled by ObjectNotFoundException, not by a sentinel id.
	 */
	int getIDByName(Connection con, String name, int parentid) throws ObjectNotFoundException, DatabaseException;
	void create( Connection con, int id, String name, String code, int order,String libcode) throws DatabaseException;
	
	/**
	 * 更新图书馆的系统配置
	 * @param con
	 * @param mode
	 * @param libcode
	 * @param book_pic_id
	 * @param back
	 * @param leastmoney
	 * @param notify_cost
	 * @param min_rdr_void_cost
	 * @param email
	 * @param host
	 * @param port
	 * @param subject1
	 * @param borrow_other_local_borrow_period
	 * @param max_passage
	 * @param password
	 * @param borrow_maxreaders
	 * @param sendnotify
	 * @param autodelnotify
	 * @param tranreserve
	 * @param vertifyIp
	 * @throws DatabaseException
	 */
	void updateLibraryConfig(Connection con,int id,String libcode,int mode,String book_pic_id,int num_desc,
			   int back,int leastmoney,int notify_cost,String min_rdr_void_cost,
			   int email,String host,int port,String subject1, int borrow_other_local_borrow_period,
			   int max_passage,String password,int borrow_maxreaders,
			   int sendnotify,int autodelnotify, int tranreserve,int vertifyIp,
			   int vertify_lend_book,int vertify_reserve_book,int vertify_renew_book,int vertify_user,
			   int tran_book_interval_time,
			   String isafter_night,String after_night_hour,String after_night_min,
			   int after_trans_total,int after_night_trans_total,int after_night_trans_hour,
			   int pager_start,int pager_end,
			   String book_pic_file_path,String book_pic_file_size,
			   int after_night_pager_start,int after_on_night_pager_start,int after_on_night_pager_end,
			   String borrow_book_type, String borrow_have_num, String recommend_book_number) throws DatabaseException;
	
	void updateLibraryConfig(Connection con,LibraryConfigBean bean) throws DatabaseException;
	void createPictureBookAuthor( Connection con, String name, String note, int order, String ethnic,String coun,String libcode) throws DatabaseException;
	void createPictureUser( Connection con, String name, String password, String etype, int sex ,String idcode, String job, String duty, String exception,int age,int userlevel) throws DatabaseException;
	void createReaderTypePermission( Connection con, String type, String exception,int no) throws DatabaseException;
	void createPictureCommentsCategory( Connection con, String name ,String libcode,int level) throws DatabaseException;
	
	void createPictureBookInfo(Connection con,int parentid,String rank,int code,String name,int order,String org,int cursit,int cursit2,String key,int cursit3,String code2,String suborg,String files) throws DatabaseException;
	void createMyPictureBook(Connection con,int parentid,int child,String libcode) throws DatabaseException;
	void createPictureAffiche(Connection con,String title,String content,String cont3,int maxreserve)throws DatabaseException;
	void createVendorPing(Connection con,String bookno,String name,int state,int callsign,String ss,int code,String vendor,String codd,Timestamp firstdate,String levelname)throws DatabaseException;
	void createPictureInfo(Connection con,String name,int order,String codd,int code,String libcode) throws DatabaseException;
	
	void updatePictureBookAuthor( Connection con,int id, String name, String note, int order, String ethnic,String coun,String libcode) throws DatabaseException;
	void updatePictureUser( Connection con, int id,String name, String password, int sex, String etype ,String idcode, String job, String duty,int age,int userlevel) throws DatabaseException;
	void updatePictureAffiche( Connection con, int id,String title, String content, int maxreserve)throws DatabaseException;
	void updatePictureCommentsCategory(Connection con, int id,String content,String libcode,int status)throws DatabaseException;
	void updatePictureBookInfo(Connection con,int architectid,int architectcomm,String name,int code,int order,String org,int cursit,String key,int cursit2,String code2,int cursit3,String content,String files,String libcode)throws DatabaseException;
	void updatePictureBookReviewChcekup(Connection con, String comments, int isarchitectrecomm)throws  DatabaseException, ObjectNotFoundException;
	void updatePictureBookReviewIsArtistsCommendts(Connection con, String comments, int isartistcommedts)throws  DatabaseException, ObjectNotFoundException;
	
	void update( Connection con, int id, int parentid, String name, String code, int morder) throws ObjectNotFoundException, DatabaseException;

	void updateReaderTypePermission( Connection con, String type, int no ) throws ObjectNotFoundException, DatabaseException;
	
	void updateHasChild( Connection con, int id, int hasChild ) throws ObjectNotFoundException, DatabaseException;
	
	void updateParentID( Connection con, int category_id, int parent_id ) throws DatabaseException, ObjectNotFoundException;
	
	void deleteByPrimaryKey( Connection con, int id) throws DatabaseException, ObjectNotFoundException;

	void deletePictureBookAuthor( Connection con, int id) throws DatabaseException, ObjectNotFoundException;
	
	void deletePictureUser( Connection con, int id) throws DatabaseException, ObjectNotFoundException;

	void deletePictureBookInfo( Connection con, int cursit) throws DatabaseException, ObjectNotFoundException;
	
	void deletePictureAffiche(Connection con,int id)throws DatabaseException,ObjectNotFoundException;
	
	void deletePictureInfo( Connection con, int id) throws DatabaseException, ObjectNotFoundException;

	void deletePictureByInfoId( Connection con,int cursit,int cursit2) throws DatabaseException, ObjectNotFoundException;
	
	void deleteMyPictureBook(Connection con, int key, int b_id, String libcode) throws DatabaseException, ObjectNotFoundException;
	/**
	 * 删除自己发表的图书点评
	 * @param con
	 * @param comments
	 * @throws DatabaseException
	 * @throws ObjectNotFoundException
	 */
	void deletePictureBookReview(Connection con, String comments) throws DatabaseException, ObjectNotFoundException;
	/**
	 * 删除自己发表的评论
	 * @param con
	 * @param id
	 * @throws DatabaseException
	 * @throws ObjectNotFoundException
	 */
	void deletePictureCommentsCategory(Connection con, int id) throws DatabaseException, ObjectNotFoundException;
	void deleteVendorPingu(Connection con, int id) throws DatabaseException, ObjectNotFoundException;
	/**
	 * 修改图书信息ID,用于不重复输入图书信息
	 * @param con
	 * @param comments
	 * @param id
	 * @throws DatabaseException
	 */
	void changePictureInfoId(Connection con,String comments,int id)throws DatabaseException;
	/**
	 * 更改图书封面
	 * @param con
	 * @param id
	 * @param imageid
	 * @throws DatabaseException
	 */
	void updatePictureBookImage(Connection con, int id, String imageid) throws DatabaseException;
	
	BookCategoryBean getBean( Connection con, int id) throws ObjectNotFoundException, DatabaseException;

	PictureBookInfoBean getPictureBookInfoBean( Connection con, int id) throws ObjectNotFoundException, DatabaseException;
	
	PictureBookAuthorBean getPictureBookAuthorBean( Connection con, int id) throws ObjectNotFoundException, DatabaseException;
	
	PictureUserBean getPictureUserBean( Connection con, int id) throws ObjectNotFoundException, DatabaseException;
	
	PictureAfficheBean getPictureAfficheBean( Connection con, int id) throws ObjectNotFoundException, DatabaseException;
	
	/**
	 * The create methods return void and give no id back. These look up an id from a title or name
	 * plus a Timestamp, and throw ObjectNotFoundException when there is no match.
	 */
	int getNewPictureAfficheId( Connection con, String title,Timestamp date)  throws ObjectNotFoundException,DatabaseException;
	int getNewPictureInfoId( Connection con, String name,Timestamp date)  throws ObjectNotFoundException,DatabaseException;
	
	BookBean getBookBean( Connection con, int id) throws ObjectNotFoundException, DatabaseException;

	/**
	 * 读取配置信息
	 * @param con
	 * @return
	 * @throws ObjectNotFoundException
	 * @throws DatabaseException
	 */
	LibraryConfigBean getLibraryConfigBean( Connection con) throws ObjectNotFoundException, DatabaseException;
	PictureCommentsCategoryBean getPictureCommentsCategoryBean( Connection con, int id) throws ObjectNotFoundException, DatabaseException;
	
	int getChildNumber( Connection con, int parent_id) throws DatabaseException;
	
	int getNumberOfPictureBookByCategory( Connection con, int bcid) throws DatabaseException;
	int getNumberOfPictureBookLimit(Connection con,String libcode) throws DatabaseException;	
	int getNumberOfBookReviewLimit(Connection con,String libcode) throws DatabaseException;	
	int getNumberOfMyPictureBook(Connection con,int key,String libcode) throws DatabaseException;	
	
	/**
	 * The Collections are raw types, so the compiler does not check element classes and callers
	 * must cast each element.
	 */
	Collection getBeans( Connection con) throws DatabaseException;
	Collection getPictureCommentsCategoryBeans( Connection con) throws DatabaseException;
	
	int getNumberOfPictureBookAuthor( Connection con,String libcode) throws DatabaseException;
	
	int getNumberOfPictureUser( Connection con,String libcode) throws DatabaseException;
	
	int getNumberOfPictureAffiche( Connection con,String libcode) throws DatabaseException;
	
	int getNumberOfVendorPingu( Connection con,String libcode) throws DatabaseException;
	
	/**
	 * offset and recnum select one page of rows. The getNumberOf methods take the same libcode
	 * argument.
	 */
	Collection getPictureBookAuthorBeans( Connection con, int offset, int recnum,String libcode) throws DatabaseException;
	
	Collection getPictureUserBeans( Connection con, int offset, int recnum,String libcode) throws DatabaseException;
	
	Collection getPictureBookBeansLimit( Connection con, int offset, int recnum,String libcode) throws DatabaseException;
	/**
	 * 获取图书点评
	 * @param con
	 * @param offset
	 * @param recnum
	 * @param libcode
	 * @return
	 * @throws DatabaseException
	 */
	Collection getBookReviewBeansLimit( Connection con, int offset, int recnum,String libcode) throws DatabaseException;
	Collection getMyPictureBookBeans( Connection con,int cursit,int child,int keys,String libcode) throws DatabaseException;
	
	Collection getPictureAfficheBeans(Connection con, int offset, int recnum,String libcode) throws DatabaseException;

	Collection getVendorPinguBeans( Connection con, int offset, int recnum,String libcode) throws DatabaseException;
	
	Collection getVendorPinguBeansLimit(Connection con,String libcode) throws DatabaseException;	
	Collection getVendorBeansLimit( Connection con, String libcode) throws DatabaseException;
	
	Collection getBeansByLibCode( Connection con, String libcode) throws DatabaseException;

	Collection getPictureInfoBeansByInfo( Connection con, int id,int book_pic_id) throws DatabaseException;

	Collection getReaderTypeBeansByLibCode( Connection con, String libcode) throws DatabaseException;
	Collection getReaderTypePermissionBeansByLibCode( Connection con, String libcode) throws DatabaseException;

	Collection getParentBeans( Connection con) throws DatabaseException;
	
	Collection getChildBeans( Connection con) throws DatabaseException;
	
  Collection getGrandChildBeans(Connection con) throws DatabaseException;

	void decreaseCategoryOrder( Connection con, int id) throws DatabaseException, ObjectNotFoundException;

	void increaseCategoryOrder( Connection con, int id) throws DatabaseException, ObjectNotFoundException;
	/**
	 * 按热词名称及分类查找热词
	 * @param con
	 * @param name
	 * @param hotlabelClass
	 * @throws ObjectNotFoundException
	 * @throws DatabaseException
	 */
	void findHotLableByName(Connection con, String name,long hotlabelClass) throws ObjectNotFoundException, DatabaseException;
	
	/**
	 * 按ID查询热词
	 * @param con
	 * @param id
	 * @throws ObjectNotFoundException
	 * @throws DatabaseException
	 */
	void findHotLableById(Connection con,long id)throws ObjectNotFoundException, DatabaseException;
	
	/**
	 * 插入热词
	 * @param con
	 * @param id
	 * @param hotLabelName
	 * @param hotLabelClass
	 * @param hotLableUsedTimes
	 * @throws DatabaseException
	 */
	void createHotLable(Connection con,long id,String hotLabelName,String hotLabelClass,int hotLableUsedTimes)throws DatabaseException;
	
	/**
	 * Hot-label ids are long, while category ids elsewhere in this interface are int.
	 */
	HotLableBean getHotLableBean( Connection con, long id) throws ObjectNotFoundException, DatabaseException;

	long getHotLableIdByName( Connection con, String name, long classno) throws ObjectNotFoundException, DatabaseException;
	
	Collection getHotLableBeans( Connection con) throws DatabaseException;
	
	int getHotLableChildNumber( Connection con, long parent_id) throws DatabaseException;
	
	void updateHotLable( Connection con, long id,long hotLabelClass, String hotLabelName,String opername,int hotLableUsedTimes) throws ObjectNotFoundException, DatabaseException;

	void decreaseHotLableOrder( Connection con, long id) throws DatabaseException, ObjectNotFoundException;
	
	void increaseHotLableOrder( Connection con, long id) throws DatabaseException, ObjectNotFoundException;
	
	void deleteHotLableByPrimaryKey( Connection con, long id) throws DatabaseException, ObjectNotFoundException;

	Collection getHotLableBeansByClassno( Connection con, String classno) throws DatabaseException;
	boolean existHotLableCategory( Connection con, String classno, long id) throws DatabaseException;
	int addHotLableCategory(Connection con, String hotLabelClass, long classno)throws DatabaseException;
	int deleteHotLableCategory(Connection con, String hotLabelClass, long classno)throws DatabaseException;
}
