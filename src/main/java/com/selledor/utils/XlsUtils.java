/*
 * Reads Excel workbooks through the jxl library and turns them into XML for XSL-styled pages, and
 * also holds request-derived filter state and SQL literal helpers. xmlSheet lists the sheets whose
 * first row has a non-blank cell, and xmlCol lists the first-row cells of one named sheet as
 * column names; both wrap rows in ROWSET and prepend the header and stylesheet reference from
 * xmlUtils. processSelectNamesAndSelectValues reads an HTTP request into static name/value arrays
 * and counts, read back through the static getters, so every caller shares one copy. The filter
 * methods render values as SQL literals: empty numbers become "0", strings are single-quoted with
 * quotes doubled, and dates become to_date expressions in yyyy-MM-dd form.
 */
package com.selledor.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Cell;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * 从xls文件抽取数据和按照指定XSL文件格式生成html
 * 
 */
public class XlsUtils {

	/** SQL where 条件变量选择区列表xls区(同时是主要p) * */
	static int maxAmount = 50; // 最大数量
	/**
	 * Number of filled leading slots in selectNames and selectValues; slots past it hold null.
	 */
	private static int selectAmount; // 选择条件变量数值取值总数
	private static int selectUniteAmount; // 选择条件变量联合数值取值总数,预留处理若有多项联合的情况
	/**
	 * Arrays of maxAmount slots, replaced wholesale by each processSelectNamesAndSelectValues
	 * call.
	 */
	private static String[] selectNames = new String[maxAmount]; // 选择条件变量名称
	private static String[] selectValues = new String[maxAmount]; // 选择条件变量数值
	// SQL where 条件变量选择区列表数据库取值区(同时是从属p)
	private static String[] selectUniteNames = new String[maxAmount]; // 选择条件变量联合名称
	private static String[] selectUniteValues = new String[maxAmount]; // 选择条件变量联合数值
	// 测试临时存放变量区
	public static String testTemp = "";
	/**
	 * Together with testTemp, replaced on each processSelectNamesAndSelectValues call by the
	 * comma-terminated list of inspected parameter names and their count.
	 */
	public static int testTempAmount = 0;

	/**
	 * XML主体设置
	 * 
	 * @param xmlStr
	 *            前面有XML主动头
	 * @return
	 */
	public static String setROWSET(String xmlStr) {
		// Example: "<ROW/>" becomes "<ROWSET><ROW/></ROWSET>"; callers prepend the XML header and
		// stylesheet afterwards.
		xmlStr = "<ROWSET>" + xmlStr + "</ROWSET>";
		return xmlStr;
	}

	/**
	 * 得到xls文件所有sheet说明信息
	 * 
	 * @param filename
	 *            文件路径
	 * @param xslname
	 *            选择的XSL名称,用于承载对应文件某sheet所有字段
	 * @param res
	 *            用于反馈错误信息
	 * @return XML
	 */

	public static String xmlSheet(String filename, String xslname,
			HttpServletResponse res) {
		String xmlSheetStr = "";
		Workbook wb = null;
		boolean flag = false;
		Sheet tmpSheet = null;
		try {

			InputStream is = new BufferedInputStream(new FileInputStream(
					filename));

			wb = Workbook.getWorkbook(is); // Workbook类中的方法,通过流返回Workbook对象.

			int k = wb.getNumberOfSheets(); // 存放XLS工作表SHEET总数

			// Sheet m is reported with the 1-based ID m+1 when a first-row cell has non-blank
			// trimmed contents; the break stops at the first such cell with flag left true.
			for (int m = 0; m < k; m++) {
				tmpSheet = wb.getSheet(m);// 读sheet(m) 如果存在记录,继续循环判断条件
				for (int n = 0; n < tmpSheet.getRow(0).length; n++) {
					if (tmpSheet.getRow(0)[n].getContents() != null
							&& !tmpSheet.getRow(0)[n].getContents().trim()
									.equals("")) {
						flag = true;// 若存在一个字段有内容就触发，允许该页生成可用语义XML
						break;

					} else if (tmpSheet.getRow(0)[n].getContents() != null
							&& !tmpSheet.getRow(0)[n].getContents().trim()
									.equals("")) {
						flag = false;
					} else {
						flag = false;
					}
				}// 进入下一轮判断条件
				if (flag) {
					xmlSheetStr = xmlSheetStr + "<ROW  ID='" + (m + 1)
							+ "'><SHEET>" + tmpSheet.getName() + "</SHEET></ROW>";
				}

			}
			// When no sheet qualifies, the message goes to xmlUtils.errorHTML, yet the empty
			// ROWSET document is still built and returned.
			if (xmlSheetStr.trim().equals("")) {
				xmlUtils.errorHTML(res, "此文件工作表首行内容为空,请选择新的文件");
			}
			xmlSheetStr = setROWSET(xmlSheetStr);
			xmlSheetStr = xmlUtils.XMLHEADER + xmlUtils.xslStyle(xslname)
					+ xmlSheetStr;
			
			if (is != null) {

				is.close();

			}

		} catch (Exception e) {

			// Any failure, such as a missing file or unreadable workbook, is only printed, and the
			// string built so far, possibly empty, is returned.
			System.out.println(e.getMessage());

		}

		// The workbook is closed after the try block, whether or not reading succeeded.
		if (wb != null) {
			wb.close();
		}
		return xmlSheetStr;

	}

	/**
	 * 得到xls文件指定数据源所有字段信息
	 * 
	 * @param filename
	 *            文件路径
	 * @param sheetname
	 *            选择的SHEET名称:许多sql和语法,自然是不向下兼容的,但虽然名称xmlSheet,实际上允许同一文件包容相同数据格式
	 *            不同语义主体的方式存在,虽然产品规范可以建议尽可能统一,但是缺乏约束性来保证.
	 * @param xslname
	 *            选择的XSL名称,用于承载对应文件某sheet所有字段
	 * @return XML
	 */
	public static String xmlCol(String filename, String sheetname,
			String xslname) {
		String xmlColStr = "";
		Workbook wb = null;
		try {

			InputStream is = new FileInputStream(filename);

			wb = Workbook.getWorkbook(is); // Workbook类中的方法,通过流返回Workbook对象.

			Sheet st = wb.getSheet(sheetname); // 取指定名称的工作表
			Cell[] cl = st.getRow(0);// 提取第一行属性
			for (int i = 0; i < cl.length; i++) {
				// One ROWCOL per first-row cell, numbered from 1, with the trimmed cell contents
				// as the column name.
				xmlColStr = xmlColStr + "<ROWCOL ID='" + (i + 1) + "'><COL>"
						+ cl[i].getContents().trim() + "</COL></ROWCOL>";
			}
			xmlColStr = setROWSET(xmlColStr);
			xmlColStr = xmlUtils.XMLHEADER + xmlUtils.xslStyle(xslname)
					+ xmlColStr;
			if (is != null) {

				is.close();

			}

		} catch (Exception e) {

			// Exceptions are swallowed without output; on failure the partial or empty string is
			// returned.
			e.getMessage();

		}
		if (wb != null) {
			wb.close();
		}
		return xmlColStr;

	}

	/**
	 * 获取where语句变量选择名称列表
	 * 
	 * @return
	 */
	public static String[] getSelectNames() {
		return selectNames;
	}

	public static void setSelectNames(String[] Names) {
		selectNames = Names;
	}

	/**
	 * 获取where语句变量选择数值列表
	 * 
	 * @return
	 */
	public static String[] getSelectValues() {
		return selectValues;
	}

	public static void setSelectValues(String[] Values) {
		selectValues = Values;
	}

	/**
	 * 获取where语句变量选择数值总数
	 * 
	 * @return
	 */
	public static int getSelectAmount() {
		return selectAmount;
	}

	public static void setSelectAmount(int count) {
		selectAmount = count;
	}

	// Unite区联合条件xls列表

	public static void setSelectUniteValues(String[] Values) {
		selectUniteValues = Values;
	}

	// Unite区联合条件数据库对应列表
	public static String[] getSelectUniteValues() {
		return selectUniteValues;
	}

	// Unite联合主元素组成的独立查询结果数目
	public static void setSelectUniteAmount(int count) {
		selectUniteAmount = count;
	}

	public static int getSelectUniteAmount() {
		return selectUniteAmount;
	}

	/**
	 * 获得有效的SQL where 语句变量选择区列表
	 * 
	 * @param req
	 *            HttpServletRequest请求
	 */
	public static void processSelectNamesAndSelectValues(HttpServletRequest req) {
		Enumeration select = req.getParameterNames(); // 得到所有的参数名称
		String selectName = ""; // 初始化一次循环的参数名称
		String selectValue = ""; // 初始化一次循环的参数对应数值
		String selectUniteValue = ""; // 初始化一次循环的参数联合对应名字,已确定联合主元素
		String[] selectNamesTemp = new String[maxAmount]; // 最终参数名称
		String[] selectValuesTemp = new String[maxAmount]; // 最终参数对应数值
		String[] selectUniteValuesTemp = req
				.getParameterValues("selectUniteName"); // 最终参数联合数值
		// 统计有效的参数名称和名称对应的参数值
		int count = 0;
		int countUnite = 0;
		String testTemp1 = "";
		int testTemp1Amount = 0;

		// 遍历请求参数变量取出需要的变量元素
		int ii = 0;
		while (select.hasMoreElements()) {
			selectName = (String) select.nextElement();
			// Names containing "Text" after their first character are skipped, e.g. "nameText" but
			// not "TextName"; the control parameters listed below are excluded too.
			if (selectName.indexOf("Text") > 0) // 排除文本框
				continue;

			/** 测试用 */

			testTemp1 = testTemp1 + selectName + ",";
			testTemp1Amount++;

			/** 测试用 */

			if (!(selectName.equals("isOnlyUnite")
					|| selectName.equals("rdglobal")
					|| selectName.equals("cmdACT") || selectName.equals("xsl")
					|| selectName.equals("filename")
					|| selectName.equals("sheetname")
					|| selectName.equals("unite")
					|| selectName.equals("selectUniteName") || selectName
						.equals("selectInput"))) {
				selectValue = req.getParameter(selectName); // 得到相应赋值
				if (selectValue != null && !selectValue.equals("")) {
					// Only names with a non-empty value take the next slot; with maxAmount (50)
					// slots, a 51st qualifying parameter would throw
					// ArrayIndexOutOfBoundsException.
					selectNamesTemp[count] = selectName;
					selectValuesTemp[count] = selectValue;
					count++;
				}
			}
		}

		/** 测试用 */
		testTemp = testTemp1;
		testTempAmount = testTemp1Amount;
		/** 测试用 */

		// 获取联合元素数目,并给全局静态赋值:预留多联合情况(但是,前端页面需要相应改变,一个联合数据库dbUnite,而多个xlsUnite)
		if (selectUniteValuesTemp == null) {
			countUnite = 0;
		} else {
			countUnite = selectUniteValuesTemp.length;
		}

		// Results are published only after the whole scan, replacing the shared static arrays and
		// counts together.
		setSelectNames(selectNamesTemp);
		setSelectValues(selectValuesTemp);
		setSelectAmount(count);
		setSelectUniteValues(selectUniteValuesTemp);
		setSelectUniteAmount(countUnite);
	}

	/** 数字域特定方法过滤 */
	public static String getNumberFilter(String value) {
		// Null or empty becomes "0" so the numeric slot in the SQL text is never blank; other
		// strings pass through unchanged.
		if (value == null || value.equals("")) {
			value = "0";
		}

		return value;
	}

	/** 字符域特定方法过滤 */
	public static String getNvarchar2Filter(String value) {
		// Example: O'Neil becomes 'O''Neil'; a null value yields the text 'null' through string
		// concatenation.
		return "'" + escapeLiteral(value) + "'";
	}

	/** 单引号转义为SQL字符串常量格式 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/** 日期域特定方法过滤方法 */
	public static String getDateFilter(Cell formatecell) {
		return "to_date('" + escapeLiteral(FormatDate(formatecell)) + "','yyyy-MM-dd')"; // yyyy-MM-dd
	}

	/** 当xls对应数据库名称字段有多个同名名称(尤其多字段联合情况)情况下的日期域特定方法过滤方法 */
	public static String getDateFilter(String formatecell) {
		// Missing text defaults to today's date, formatted yyyy-MM-dd to match the to_date mask.
		if (formatecell == null || formatecell.equals("")) {
			Date tmpDate = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			formatecell = format.format(tmpDate);
		}
		return "to_date('" + escapeLiteral(formatecell) + "','yyyy-MM-dd')"; // yyyy-MM-dd
	}

	public static String FormatDate(Cell formatecell) {
		try {
			// A cell that is not a DateCell fails the cast and falls back to its raw contents,
			// which getDateFilter then places unchanged in the to_date literal.
			DateCell datecll = (DateCell) formatecell;
			Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			return formatter.format(datecll.getDate());
		} catch (Exception e) {
			return formatecell.getContents();
		}
	}

	/**
	 * Finds name's position in the comma-separated list str1 and returns the token at the same
	 * position in str2, checking only the first amount positions. Example: str1 "a,b,c", str2
	 * "1,2,3", name "b", amount 3 gives index 1 and returns "2". An absent name, or an index of at
	 * least amount, returns the empty string; str2 needs at least index+1 tokens or nextToken
	 * throws NoSuchElementException.
	 */
	public static String getStringTokenizer(String str1, String str2,
			int amount, String name) {

		String resultStr = "";
		StringTokenizer str1Temp = new StringTokenizer(str1, ",");
		StringTokenizer str2Temp = new StringTokenizer(str2, ",");
		int index = 0;
		while (str1Temp.hasMoreTokens()) {
			if (str1Temp.nextToken().equals(name)) {
				break;
			}
			index++;
		}

		for (int i = 0; i < amount; i++) {
			if (i == index) {
				return str2Temp.nextToken();
			}
			str2Temp.nextToken();
		}

		return resultStr;
	}

	public static void main(String[] args) {
		// Only constructs an instance; no workbook or request is processed.
		new XlsUtils();
	}

}
