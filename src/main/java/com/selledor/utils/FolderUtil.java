/*
 * Turns folder (category) records into display strings and fixed lookups. The path methods load a
 * record through DAOFactory.getBookCategoryDAO() on the caller's Connection. They then follow
 * parent IDs upward, one query per level, until a parent ID of 0 is reached. Names are collected
 * nearest-first in a comma list, which is split and read backwards so the root comes first.
 * Hot-label records go through the same DAO with long IDs. Every database method swallows
 * exceptions and returns a string instead of throwing.
 */
package com.selledor.utils;

import java.sql.Connection;

public class FolderUtil {

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private FolderUtil() {
	}

	/**
	 * 返回父目录路径字符串
	 * 
	 * @param folderID
	 *            目录ID
	 */
	public static String getParentFolderPath(Connection con, int folderID) {
		String fullPathNames = "";
		try {
			BookCategoryBean bookCategoryBean = DAOFactory.getBookCategoryDAO().getBean(con, folderID);
			int parentID = bookCategoryBean.getParentID();
			String tmpNames = "";
			String folderName = "";
			// A folder whose parent ID is 0 is top-level, so no ancestor lookup runs and the
			// result stays empty. Otherwise each pass loads the next ancestor, and the walk ends
			// only when an ancestor with parent ID 0 is reached.
			if (parentID != 0) {
				do {
					BookCategoryBean parentFolderBean = DAOFactory.getBookCategoryDAO().getBean(con, parentID);
					parentID = parentFolderBean.getParentID();
					folderName = parentFolderBean.getName();
					tmpNames = tmpNames + folderName + ",";
				} while (parentID != 0);
			}
			if (tmpNames.length() > 0) {
				// tmpNames lists ancestors from nearest to root; for folder C under B under A it
				// is "B,A,". Reading the split array from the end gives "A/B/", with a slash after
				// every name.
				String nameArray[] = StringUtil.getStringArray(tmpNames, ",");
				for (int i = nameArray.length - 1; i >= 0; i--) {
					fullPathNames = fullPathNames + nameArray[i] + "/";
				}
				return fullPathNames;
			} else
				return fullPathNames;
		} catch (Exception e) {
			// Any exception, such as one from a lookup, returns the path built so far, which is
			// empty unless the failure came in the final loop.
			return fullPathNames;
		}
	}

	/**
	 * 获取目录名称
	 */
	public static String getFolderName(Connection con, int folderID) {
		String folderName = "";
		try {
			BookCategoryBean bookCategoryBean = DAOFactory.getBookCategoryDAO().getBean(con, folderID);

			// If the lookup or getName throws, the empty string is returned.
			folderName = bookCategoryBean.getName();
		} catch (Exception e) {
			return folderName;
		}
		return folderName;
	}

	/**
	 * 获得所有父目录和自己的名称路径
	 */
	public static String getFolderPath(Connection con, int folderID) {
		String fullPathNames = "";
		try {
			BookCategoryBean bookCategoryBean = DAOFactory.getBookCategoryDAO().getBean(con, folderID);
			int parentID = bookCategoryBean.getParentID();
			// Unlike getParentFolderPath, the folder's own name starts the list, so it ends up
			// last in the path.
			String tmpNames = bookCategoryBean.getName() + ",";
			String folderName = "";
			if (parentID != 0) {
				do {
					BookCategoryBean parentFolderBean = DAOFactory.getBookCategoryDAO().getBean(con, parentID);
					parentID = parentFolderBean.getParentID();
					folderName = parentFolderBean.getName();
					tmpNames = tmpNames + folderName + ",";
				} while (parentID != 0);
			}
			if (tmpNames.length() > 0) {
				String nameArray[] = StringUtil.getStringArray(tmpNames, ",");
				for (int i = nameArray.length - 1; i >= 0; i--) {
					// The separator goes only between names, so C under B under A gives "A/B/C"
					// with no trailing slash.
					if (fullPathNames.length() != 0)
						fullPathNames = fullPathNames + "/";
					fullPathNames = fullPathNames + nameArray[i];
				}
				return fullPathNames;
			} else
				return fullPathNames;
		} catch (Exception e) {
			return fullPathNames;
		}
	}

	/**
	 * 获得目录树命令所对应的页面地址，默认操作是查询
	 * 
	 * @param treeCmd
	 *            目录树命令
	 */
	public static String getFolderLinkPath(String treeCmd) {
		// Each value ends with an open folderID= parameter for the ID to be appended. An
		// unrecognised command returns the empty string, and a null command throws
		// NullPointerException.
		String folderLinkPath = "";
		if (treeCmd.equals("editFolder")) { // 目录编辑
			folderLinkPath = "folderManagement.do?actionCmd=edit&folderID=";
		} else if (treeCmd.equals("listTrainCourseware")) {// 网院模块
			folderLinkPath = "../education/trainCoursewareManagement.do?actionCmd=list&folderID=";
		} else if (treeCmd.equals("listTrainLesson")) {// 网院模块
			folderLinkPath = "../education/trainLessonManagement.do?actionCmd=list&folderID=";
		} else if (treeCmd.equals("listWebLesson")) {// 网院模块
			folderLinkPath = "../education/trainLesson.do?actionCmd=list&folderID=";
		} else if (treeCmd.equals("listLessonTeacher")) {// 网院模块
			folderLinkPath = "../education/trainLessonManagement.do?actionCmd=listTeacher&folderID=";
		} else if (treeCmd.equals("listAfficheNews")) { // 公告
			folderLinkPath = "../news/newsManagement.do?actionCmd=list&newsType=1&folderID=";
		} else if (treeCmd.equals("listRuleNews")) { // 法规
			folderLinkPath = "../news/newsManagement.do?actionCmd=list&newsType=2&folderID=";
		} else if (treeCmd.equals("listContentTK")) { // 课程知识点
			folderLinkPath = "../examine/contentTKManagement.do?actionCmd=list&folderID=";
		} else if (treeCmd.equals("listSelectTK")) { // 学员选择题库
			folderLinkPath = "../examine/contentTKManagement.do?actionCmd=listSelectTK&folderID=";
		} else if (treeCmd.equals("listPaper")) { // 试卷
			folderLinkPath = "../examine/paperManagement.do?actionCmd=list&folderID=";
		} else if (treeCmd.equals("listSelectPaper")) { // 学员选择试卷
			folderLinkPath = "../examine/paperManagement.do?actionCmd=selectPaper&folderID=";
		} else if (treeCmd.equals("listExam")) { // 考试
			folderLinkPath = "../examine/examManagement.do?actionCmd=list&examType=1&folderID=";
		} else if (treeCmd.equals("listCompetition")) { // 竞赛分类
			folderLinkPath = "../examine/examManagement.do?actionCmd=list&examType=4&folderID=";
		} else if (treeCmd.equals("listHomework")) { // 作业
			folderLinkPath = "../examine/examManagement.do?actionCmd=list&examType=2&folderID=";
		} else if (treeCmd.equals("listExercise")) { // 训练
			folderLinkPath = "../examine/examManagement.do?actionCmd=list&examType=3&folderID=";
		}
		return folderLinkPath;
	}

	/**
	 * 根据目录类型返回对应的名称
	 */
	public static String getFolderTypeName(int folderType) {
		// Codes not listed, including gaps such as 3 or 7, fall to the default name 未知目录.
		String folderTypeName = "";
		switch (folderType) {
		case 1:
			folderTypeName = "题库";
			break;
		case 2:
			folderTypeName = "考试分类";
			break;
		case 4:
			folderTypeName = "作业分类";
			break;
		case 5:
			folderTypeName = "练习分类";
			break;
		case 6:
			folderTypeName = "竞赛分类";
			break;
		case 8:
			folderTypeName = "培训计划分类";
			break;
		case 10:
			folderTypeName = "公告分类";
			break;
		case 11:
			folderTypeName = "法规分类";
			break;
		case 18:
			folderTypeName = "组织架构";
			break;
		case 25:
			folderTypeName = "课件分类";
			break;
		case 26:
			folderTypeName = "课程分类";
			break;
		case 31:
			folderTypeName = "培训目标";
			break;
		case 35:
			folderTypeName = "课程体系分类";
			break;
		case 50:
			folderTypeName = "知识体系";
			break;
		default:
			folderTypeName = "未知目录";
		}
		return folderTypeName;
	}

	/**
	 * 返回热门标签的父目录路径字符串
	 */
	public static String getHotLableParentFolderPath(Connection con, long folderID) {
		String fullPathNames = "";
		try {
			// Same upward walk as getParentFolderPath, but over hot-label records with long IDs,
			// following getPid() instead of getParentID().
			HotLableBean hotLableBean = DAOFactory.getBookCategoryDAO().getHotLableBean(con, folderID);
			long parentID = hotLableBean.getPid();
			String tmpNames = "";
			String folderName = "";
			if (parentID != 0) {
				do {
					HotLableBean parentFolderBean = DAOFactory.getBookCategoryDAO().getHotLableBean(con, parentID);
					parentID = parentFolderBean.getPid();
					folderName = parentFolderBean.getName();
					tmpNames = tmpNames + folderName + ",";
				} while (parentID != 0);
			}
			if (tmpNames.length() > 0) {
				String nameArray[] = StringUtil.getStringArray(tmpNames, ",");
				for (int i = nameArray.length - 1; i >= 0; i--) {
					fullPathNames = fullPathNames + nameArray[i] + "/";
				}
				return fullPathNames;
			} else
				return fullPathNames;
		} catch (Exception e) {
			return fullPathNames;
		}
	}

	/**
	 * 获得所有父目录和自己的名称路径
	 */
	public static String getHotLableFolderPath(Connection con, long folderID) {
		String fullPathNames = "";
		try {
			HotLableBean hotLableBean = DAOFactory.getBookCategoryDAO().getHotLableBean(con, folderID);
			long parentID = hotLableBean.getPid();
			// Like getFolderPath, the label's own name starts the list and so ends up last.
			String tmpNames = hotLableBean.getName() + ",";
			String folderName = "";
			if (parentID != 0) {
				do {
					HotLableBean parentFolderBean = DAOFactory.getBookCategoryDAO().getHotLableBean(con, parentID);
					parentID = parentFolderBean.getPid();
					folderName = parentFolderBean.getName();
					tmpNames = tmpNames + folderName + ",";
				} while (parentID != 0);
			}
			if (tmpNames.length() > 0) {
				String nameArray[] = StringUtil.getStringArray(tmpNames, ",");
				for (int i = nameArray.length - 1; i >= 0; i--) {
					// Unlike getFolderPath, every name gets a trailing slash, so C under B under A
					// gives "A/B/C/".
					fullPathNames = fullPathNames + nameArray[i] + "/";
				}
				return fullPathNames;
			} else
				return fullPathNames;
		} catch (Exception e) {
			return fullPathNames;
		}
	}
}
