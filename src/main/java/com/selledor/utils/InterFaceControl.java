/*
 * Holds fixed tables of string keys, one two-dimensional array per module: order, catalog, asset,
 * loan, series, system and additional. In each table the outer array groups keys into rows, and
 * each row is an ordered list of keys. There are no methods. The tables are static and fixed at
 * class load, so every caller reads the same shared arrays.
 */
package com.selledor.utils;

import java.util.Hashtable;

/**
 * All seven public tables are String[][] with rows of unequal length. In ORDER_ARRAY, for example,
 * the sixth row has 11 keys while the last has 2, so code indexing into a row must check that
 * row's own length. Most keys take the form prefix_action, but some, such as dataTypeConfigManage
 * and holding_list, do not fit that pattern cleanly. Keys repeat within rows: the MARC row of
 * SYSTEM_ARRAY lists SysMarc_listMARC five times. They also repeat across tables, since the
 * LogQuery and BatchOrder_initSETTING keys appear in several modules. A repeated key's position
 * therefore cannot be recovered from the key alone. Some slots in SYSTEM_ARRAY hold empty strings;
 * they still count towards the row's length and keep later entries at their indexes. The final
 * modifier fixes only each array reference, so an element written through any of these public
 * arrays changes the table for every reader.
 */
public class InterFaceControl {

	/**
	 * Raw Hashtable constant initialised to null. Because it is final, it can never be reassigned,
	 * so it stays null for the life of the class. No code shown in this class reads or writes it.
	 */
	private static final Hashtable hashtable = null;

	/**
	 * 合并后的order参数
	 */
	public static final String[][] ORDER_ARRAY = {
			{ "SysBatch_listVNDBATCH", "BatchOrder_marcUPLOAD",
					"BatchOrder_marcUPLOAD" },
			{ "SysBatch_listACQBATCH", "BatchOrder_showVNDBATCH",
					"BatchOrder_adminACQBATCHBOOK", "XlsOperator_Order",
					"BookCommend_bookCommendSearch",
					"BookCommend_readerCOMMEND", "XlsOperator_Commend",
					"AskForm_SearchCheckInfo" },
			{ "SysBatch_listCHKBATCH", "BatchOrder_showACQBATCH",
					"dcheck_list", "dcheck_fast" },
			// 表单列表
			{ "AskForm_ShowOrderSearch", "AskForm_ShowOrderCancel",
					"AskForm_ShowCheckSearch", "AskForm_FormAsk_scr",
					"Listing_AccoutLISTONE", "NotBuyBook_Commend",
					"NeedPreLendBook_Commend", "Order_batch_change_list" },
			{ "Statistics_loginPAGE", "Statistics_totalAccoutSTA",
					"StatisServlet_commend" },
			{ "BatchOrder_initSETTING", "SysPara_listKINDNO",
					"SysPara_listBUDGET", "SysPara_listVENDOR",
					"SysBatch_searchALLBATCH", "SysPara_listCURRENCY",
					"Subject_listSubject", "CatalogAcqBill_edit",
					"Config_libcommend", "Config_Readercommend" ,"dataTypeConfigManage"},
			{ "LogQuery_logquery_order", "LogQuery_logsta_order" } };

	/**
	 * 合并后的Catalog参数
	 */
	public static final String[][] CATALOG_ARRAY = {
			// 编目查询、修改、导航、备注
			{ "Catalog_searchLOCAL", "Catalog_listCHKBATCH",
					"Catalog_editCheck", "holding_list", "BookMarks_showSET",
					"BookMarks_zhongjin", "Catalog_newBook_search" },
			{ "DataClear_listSearchBook", "DataClear_marcUPLOAD_hold",
					"Z3950Result_z39AutoFer", "Z3950Result_z39ResultBook",
					"MiddlesHandle_Search", "MiddlesHandle_Initialize",
					"DataClear_searchOutMarc", "DataClear_OutMarcBatch",
					"OutReaderLoanMarc" },
			{ "Catalog_listStatistic", "Catalog_listStatistic",
					"Catalog_ConsignmentSEARCH", "BookNew_listCATALOG_NEW" },
			// 编目统计
			{ "CataSta_classSTA", "CataSta_sourceSTA" },
			{ "BatchOrder_initSETTING", "SysMarc_listMARC", "SysPara_listKINDNO",
					"Subject_listSubject" ,"dataTypeConfigManage"},
			{ "LogQuery_logquery_order", "LogQuery_logsta_order" } };

	/**
	 * 合并后的Asset参数
	 */
	public static final String[][] ASSET_ARRAY = {
			{ 
				"Asset_assetREGIST",
					"BookBatchHandler_assetBatchRegister",
					"Asset_changeAssetState",
					"BookBatchHandler_assetStateBatchChange",
					"Asset_updChangASSET",
					"BookBatchHandler_assetBatchChange",
					"Asset_assetREMOVE",
					"Asset_assetCOUNT",
					"BookBatchHandler_assetBatchCount",
					"Asset_loginDoASSET",
					"Asset_assetREPLACE", // 丢失补办
					"BookBatchHandler_assetBatchReplace", // 批量补办
					"Asset_HandleHolding",
					"HoldingUpd_searchHoldingUpd", // 馆藏变更修改查询
					"holdSelfnoManage",	//馆藏四级分库管理
					"holdSelfnoBatchManage", //馆藏四级分库批量修改
					"holdSelfnoSet",	//馆藏四级分库自动分配规则
					"packagenoManage",	//包裹号管理
					"packagenoBatchManage"	//包裹号批量修改
				},
			{ 
				"Asset_updFORWARD",
					"BookBatchHandler_assetBatchForward",
					"Statistics_loginASSET"  // 统计
				},
			{ 
				"Statistics_loginASSET", // 统计
					"Statistics_loginASSET",
					"Statistics_loginASSET" ,
					"holdSelfnoExport"		//馆藏四级分库导出
				},
			{ 
				"Statistics_loginPAGE", // 统计
					"Statistics_loginASSET",
					"Statistics_loginASSET" ,
					"Statistics_loginASSET"
				},
			{ "LogQuery_logquery_asset", "LogQuery_logsta_asset" } };

	/**
	 * 合并后的Loan参数
	 */
	public static final String[][] LOAN_ARRAY = {
			{ "circService_initloan",
					"circService_initreturn", // 还书
					"circService_initrenew", // 续借
					"circService_initlost", // 遗失
					"circService_initdamage", // 污损
					"circService_initclosereturn", // 闭架还书
					"LoanQuery_webbookASK", // web荐购
					"OffLineUpload_loanUpload", "Batch_loan","Batch_return" },
			{ "readerAdmin_newREADER", // 读者登记
					"LoanQuery_readerSearchList", // 读者查询列表
					"readerAdmin_addREADER", // 读者信息修改
					"XlsOperator_listXlsOperate", // 批量导入
					"LoanQuery_readerFORMin", // 进表单
					"LoanQuery_readerSearchList",
					"readerSta_linkSORT", // 读者分类
					"readerSta_linkRISE", // 跨类别升降
					"readerSta_arrearageREADER", // 累计欠费读者列表
					"readerFunctionSta", // 读者群体功能统计
					"readerSta_arrearageREADERList", 
					"readerSta_ReaderLoanList"},
			{ "BookReserve_linkLoanPREVI", // 预约借阅处理
					"circService_initautodist", // 到书处理
					"BookReserve_reserveSEARCH", // 预约管理
					"BookReserve_readerSearch", // 读者查询列表
					"BookReserve_bookSearch", // 预约图书查询列表
					"BookReserve_reservaNotify", // 预约图书提醒通知
					"BookReserve_bookPlace", 
					"BookReservePinggu"},
			{ "BookPreLend_registerExport", // 预借图书处理 打印条码
					"BookPreLend_preLendHandle", // 拆包入库
					"BookPreLend_requestList", // 借阅请求
					"BookPreLend_expressExport", // 快递单打印
					"BookPreLend_linkShelve", // 入库处理
					"BookPreLend_matureList", // 预借到期处理
					"BookPreLend_linkReturn", // 支借回收
					"BookPreLend_readerSearch", // 读者查询列表
					"BookPreLend_bookSearch", // 预借图书查询列表
					"BookPreLend_preLendNotify" // 预借图书提醒通知
			},
			{ "LoanQuery_bookQUERYin", // 图书进表单
					"LoanQuery_bookHQUERYin", // 处罚图书信息
					"LoanQuery_readerQUERYin", // 读者进表单
					"LoanQuery_readerHQUERYin", // 处罚读者信息
					"readerSta_linkLendSTA", // 类别借阅统计
					"readerSta_linkLendSTA", // 部门借阅统计
					"readerSta_linkLendSTA", // 院系借阅统计
					"readerSta_linkLendSTA", // 读者借阅统计
					"LoanQuery_bookPLACEin", // 图书排架
					"LoanQuery_readerPLACEin", // 读者排架
					"LoanQuery_readerLoanSta"
			},
			{ "circFinance_list", // 单册罚款
					"LoanQuery_listCirFin", // 单册遗失
					"readerSta_finSEARCH", // 罚款统计
					"readerSta_linkFinSTA", // 部门罚款
					"LoanQuery_rdStaIn", // 读者统计进表单
					"LoanQuery_listCirSta", // 类别统计
					"LoanQuery_listFinSta", // 罚款统计报表
					"LoanQuery_addReaderFinSta", // 单读者欠费统计
					"LoanQuery_loanFinSta" ,
					"self_readerFinSta" ,
					"self_readerAddSta"},
			{ "LogQuery_logquery_loan", "LogQuery_logsta_loan",
					"LoanQuery_LostBookSearch" },
			{ "LoanQuery_linkLOAN",// 内审列表
					"LoanWork_BatchEdit",
					"LoanQuery_loanHistoryList"},
			{ "P_Cluster_listP_Cluster_Info", "P_Cluster_listP_Cluster_Center",
					"P_Cluster_listP_Cluster_Libcode",
					"P_Cluster_listP_Cluster_Rctype",
					"P_Cluster_listP_Cluster_Bctype",
					"P_Cluster_listP_Cluster_Local",
					"P_Cluster_listP_Cluster_Loanrule",
					"P_Cluster_listCluster_Cirrule" },
			{"P_Cluster_linkLendStaCluster",
					"P_Cluster_linkLendStaCluster",
					"P_Cluster_logqueryLog_Cluster",
					"P_Cluster_logstaLog_Cluster",
					"P_Cluster_listCluster_Loanwork",
					"P_Cluster_listRdclusterloan",
					"P_Cluster_look"} };	
	/**
	 * 合并后的Series参数
	 */

	public static final String[][] SERIES_ARRAY = {
			{ "SerOrder_listVNDBATCH",//采购订单查询
					"SerOrder_marcUPLOAD_ser",
					"SerOrder_delVENDORBOOK", // 多余期月刊单处理
					"Catalog_searchLOCAL", // 文献编目
					"BookMarks_showSET" }, // 导航/备注
			{ "SerOrder_chooseOrder", // 预报订购
					"Catalog_searchLOCAL", // 查校图书
					"BookCommend_bookCommendSearch", // 在线采购
					"SerOrder_allReOrder" }, // 重新订购出版社询问的期刊
			{ "seriesCheck_listSer_marc", // 期刊编目
					"seriesCheck_CCDRegist", // CCD登到
					"seriesCheck_reqBindCheck", // 连续出版物编目
					"seriesCheck_reqBindCheck", "holding_list", // 编目查询
					"seriesCheck_sendBind", // 送册
					"seriesCheck_packSeries" }, // 打包装订
			{ "SerOrder_chooseSETTING", // 期刊卡到/订购关系设置
					"seriesCheck_serCheckSetting", // 期刊编目节点配置
					"dCheck_serRecallSetting", // 订单追踪设置
					"BatchOrder_initSETTING", // 发票复本设置
					"SysPara_listBUDGET", "SysPara_listVENDOR",
					"SysPara_listCYCLE", // 采购相关参数配置
					"SysPara_listCURRENCY", "SysPara_listKINDNO" },
			{ "FormSeries_FormSerOrder_src", // 实装订购
					"FormSeries_FormSerNewOrder_src", // 新刊订购
					"FormSeries_FormSerCancelOrder", // 撤单
					"FormSeries_FormSerForgetOrder_src", // 超期限未到
					"FormSeries_FormSerAskOrder_src", // 出版社询问
					"FormSeries_FormSerInOrder_src", "FormSeries_FormSerBindOrder_src",
					"FormSeries_FormSerCloseOrder_src" },
			{ "seriesSta_linkOrderSTA", // 分类采购统计
					"seriesSta_linkOrderSTA", // 期刊综合统计
					"seriesSta_linkOrderSTA", // 期刊采购核算
					"seriesSta_linkOrderSTA",
					"seriesSta_linkOrderSTA"},
			{ "LogQuery_logquery_series", "LogQuery_logsta_series" } };

	/**
	 * 合并后的System参数
	 */
	public static final String[][] SYSTEM_ARRAY = {
			// 系统配置权限 操作员设置角色设置
			{ "SysOperator_listOPERATORS", // 操作员设置
					"SysOperator_listROLES", // 角色设置
					"",
					"SysOperator_listIpLimit" // Ip权限设置
			},
			// 基础平台 图书馆配置 导航配置 封面配置 共享资源链接配置
			{ "SysLib_listLIBCODE", "SysLib_listLOCAL", "Config_listNavigator",
					"SysPara_listBOOKCOVER", "SysPara_listRESOURCELINK" },
			// 系统参数配置
			{ "SysPara_listPBOOKTYPE", "SysPara_listVENDOR",
					"SysPara_listBUDGET", "SysPara_listPUBLISHER",
					"SysPara_listCTRLNO", "SysPara_listBARCODE",
					"SysPara_listCURRENCY", "SysPara_listCYCLE",
					"SysPara_listSERTYPE", "SysPara_toHandlePage",
					"SysPara_listPINYIN", "SysPara_listKINDNO",
					"SysPara_listZ3950", "Subject_listSubject",
					"Authorno_OperateAuthorno", "Authordup_OperateAuthordup" ,
					"Config_libcommend","Config_Readercommend",
					"SysPara_listBookSource","SysPara_listRegNO",
					"SysPara_localIPaddr","BookCategory_updateLibraryConfig","hotLable_manage","hotLable_bookClass_manage",
					"opac_register_confirm","dataTypeConfigManage"},
			// 借阅配置
			{ "SysLoan_listRCTYPE", "SysLoan_listBCTYPE",
					"SysLoan_listLOANRULE", "SysLoan_listCIRRULE",
					"regRead_linkSerTypeList", "regRead_linkSerTypeList",
					"SerLoanService_linkSmsTypeList", "SysLoan_delay",
					"SysLoan_listCARDFEE", "SysLoan_listBARSTRU",
					"LoanQuery_ReadType", "SerLoanService_linkToysTypeList",
					"SerLoanService_ToysOpeningTime",
					"SerLoanService_ToysLoanRule", "Config_rdtype_fuction" ,"Config_fun_relevance"},
			// MARC配置
			{ "SysMarc_listMARC", "SysMarc_listMARC", "SysMarc_listMARC",
					"SysMarc_listMARC", "SysMarc_listMARC", "DataClear_listSearchBook",
					"SysMarc_MARCType_Changefield" },
			// 接口参数
			{ "", "", ""},
			// 邮件配置
			{ "MailManager_sendMAIL" },
			// 系统日志查询 日志分析 访问日志列表
			{ "LogQuery_logquery_system", "LogQuery_logsta_system",
					"OpacStaAnalyse_listVisitDetail" },
			{ "Opac_listTags" } };

	/**
	 * 合并后的Additional参数
	 */
	public static final String[][] ADDITIONAL_ARRAY = {
			{ 
				"SerLoanService_linkSerLoan", // 期刊借阅
					"ToysLoan_linkLoan",
					"regRead_readLogin",
					"EleReadingUtil_login",
					"regRead_subtractPreFee",
					"LoanQuery_listSerLoan",
					"Additional_ToysUpLoan" ,
					"Additional_ToysDownLoan" ,
					"ToysReservationManage",//预约管理
					"Toys_reservationReturn",//归还
					"Toys_reservationList",
					"Toys_reservationCancel" ,//取消预约
					"Toys_reservation_rdidSearch" ,
					"Toys_reservation_bookSearch"
				},
			{ "regRead_historyList", // 个人借阅历史
					"regRead_historyList", "EleReadingUtil_login",
					"regRead_historyList",
					"LoanQuery_webSerBookASK"
			},
			{ "regRead_linkLendSTA", "allRegRead_linkLendSTA", // 所有类别借阅统计
					"regRead_linkLendSTA", "regRead_linkLendSTA", // 部门借阅统计
					"regRead_linkLendSTA", "EleReadingUtil_login" },
			{ "MailManager_sendMAIL" },
			{ "TransferAdmin_listACCOUNT", "TransferAdmin_listREQUEST",
					"TransferAdmin_linkLOGIN", "TransferAdmin_linkLOGIN" },
			{ "Catalog_searchLOCAL" },
			{ 
				"Catalog_pictureBookManagement", // 绘本管理
					"BookCategory_listPictureBookAuthor",
					"BookCategory_readerTypePermisstion",
					"BookCategory_pictureCommentsCategoryList",
					"BookCategory_pictureBookCategoryList",
					"BookCategory_pictureBookComments",
					"BookCategory_pictureBookReviewManagement" },
			{ "Config_bookReviewList" },
			{"Toys_loanSearch",
					"Toys_loanHistorySearch",
					
					"Toys_loanRdidSearch",
					"Toys_loanRdidHistorySearch",
					
					
					"Toys_loanBookSta",
					"Toys_loanRdidSta",
					"Toys_loanBookSortSta",
					
					"Toys_loanRdidTimesSta",
					"Toys_loanRdidNumSta",
					"Toys_loanBookBoard",
					"Toys_loanRdidBoard"

			}

	};

}
