/*
 * Renders one year of monthly counts as chart JSON written straight to an HTTP response. Each
 * public chart method looks up twelve keys built from the year string plus a two-digit month, so
 * "2023" gives "202301" through "202312", and a missing key counts as 0. The pie, line and plain
 * bar methods plot the counts themselves, while the two rate methods plot each month's percentage
 * change from the month before, using getGrowthRate. Every chart is turned into text with the
 * chart object's toString and passed to outPrintJson, which sets no-cache headers, writes the text
 * and closes the writer, so a response can carry only one chart.
 */
package com.selledor.utils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jofc2.model.Chart;
import jofc2.model.Text;
import jofc2.model.axis.XAxis;
import jofc2.model.axis.YAxis;
import jofc2.model.elements.LineChart;
import jofc2.model.elements.PieChart;
import jofc2.model.elements.StackedBarChart;

/**
 * @ClassName: ChartRender
 */
public class ChartRender {
	/**
	 * Adds one slice per month in calendar order, so the pie always has twelve slices, with
	 * zero-sized slices for months absent from the map.
	 */
	public void outPieChar(HttpServletResponse response,
			Map<String, Long> map, String year) {
		// Printed to standard output on every call.
		System.out.println("-------饼图输出-------");
		// 创建一个饼状图
		PieChart pie = new PieChart();
		// 设置字体
		pie.setFontSize(15);
		String key = year;
		int val = 0;
		for (int i = 1; i < 13; i++) {
			// Months below 10 get a leading zero so the key has the year-plus-two-digit-month
			// form; month 3 of "2023" becomes "202303".
			if (i < 10) {
				key = year + "0" + i;
			} else {
				key = year + "" + i;
			}

			if (map.get(key) != null) {
				// The Long is parsed back through its text into an int, so a count above
				// Integer.MAX_VALUE throws NumberFormatException and nothing is written to the
				// response.
				val = Integer.parseInt(map.get(key).toString().trim());
			} else {
				val = 0;
			}

			pie.addSlice(val, i + "月份");
		}
		// 设置饼状图开始的角度
		pie.setStartAngle(100);
		// 设置teh饼状图转动
		pie.setAnimate(true);
		// 颜色设置
		pie.setColours(new String[] { "0x336699", "0x88AACC", "0x999933",
				"0x666699", "0xCC9933", "0x006666", "0x3399FF", "0x993300",
				"0xAAAA77", "0x666666", "0xFFCC66", "0x6699CC", "0x663366",
				"0x9999CC", "0xAAAAAA", "0x669999", "0xBBBB55", "0xCC6600",
				"0x9999FF", "0x0066CC", "0x99CCCC", "0x999999", "0xFFCC00",
				"0x009999", "0x99CC33", "0xFF9900", "0x999966", "0x66CCCC",
				"0x339966", "0xCCCC33" });
		// The #val#, #total# and #percent# placeholders are filled in for each slice by the chart
		// client, not by this code.
		pie.setTooltip("#val#  /  #total#<br> 占百分之 #percent#");

		// 设置饼状图半径为60的大小
		pie.setRadius(60);

		// 创建一个chart
		Chart flashChart = new Chart(year + "年度阅览登记人数分析 ",
				"font-size:30px;color:#ff0000;");

		flashChart.addElements(pie);

		// toString yields the JSON of the whole chart with its elements, so it has to run after
		// addElements.
		String json = flashChart.toString();
		outPrintJson(response, json);
	}

	// 年阅览室登记报表--折线图
	public void ourZheChar(HttpServletResponse response,
			Map<String, Long> map, String year) {

		LineChart lineChart = new LineChart();
		lineChart.setFontSize(15);
		// 设置tooltip的显示信息
		lineChart.setTooltip("#val#%");
		// 最大值
		long max = 0;
		XAxis x = new XAxis();

		String key = year;
		int val = 0;

		for (int i = 1; i < 13; i++) {
			if (i < 10) {
				key = year + "0" + i;
			} else {
				key = year + "" + i;
			}

			// A blank text form is treated like a missing key and plotted as 0.
			if (map.get(key) != null && !map.get(key).toString().trim().equals("")) {
				val = Integer.parseInt(map.get(key).toString().trim());
			} else {
				val = 0;
			}

			LineChart.Dot dot1 = new LineChart.Dot(val);
			lineChart.addDots(dot1);
			x.addLabels(i + "月份");

			// 得到最大的数值做为y轴的适配缩放值
			if (max < val) {
				max = val;
			}
		}

		// 修正系数
		max += 10;

		YAxis y = new YAxis();
		// The y-axis top is the largest monthly count plus 10; a peak of 45 gives an axis running
		// to 55.0 in steps of 10.
		y.setMax(max + 0.0);
		y.setSteps(10);
		// 创建图表面板标题
		Chart flashChart = new Chart(year + "年阅览室登记报表 ",
				"font-size:12px;color:#ff0000;");

		flashChart.addElements(lineChart);

		// 设置y周的显示信息
		Text yText = new Text(year + "年阅览室登记曲线图", Text.createStyle(20, "#736AFF",
				"center"));

		// 设置x y周在图表中
		flashChart.setYAxis(y);
		flashChart.setXAxis(x);
		flashChart.setYLegend(yText);
		String json = flashChart.toString();
		outPrintJson(response, json);
	}

	// 月分月阅览室登记柱状图报表【按月份报表】
	public void outBarChar(HttpServletResponse response,
			Map<String, Long> map, String year) {

		StackedBarChart chart = new StackedBarChart();

		// 最大值
		long max = 0;
		XAxis x = new XAxis();
		x.set3D(0);
		x.setColour("#909090");
		x.setGridColour("#ADB5C7");

		String key = "";
		int val = 0;
		if (year != null) {
			key = year + "0" + 1;
		}

		// 遍历map添加条状图的颜色，关联关键字和标签
		for (int i = 1; i < 13; i++) {
			// 判断是否小于10月
			if (i < 10) {
				key = year + "0" + i;
			} else {
				key = year + "" + i;
			}

			// 获得没月份每个关键字对应的值
			StackedBarChart.Stack stack1 = new StackedBarChart.Stack();
			// 每个关键字对应月份
			x.addLabels(i + "月份");

			if (map.get(key) == null) {
				val = 0;
			} else {
				val = Integer.parseInt(map.get(key).toString().trim());
			}
			// Each stack holds only this one value, so the stacked chart draws a single red bar
			// per month.
			StackedBarChart.StackValue sv1 = new StackedBarChart.StackValue(val,
					"0xff0000");// 第一个的值

			stack1.addStackValues(sv1); // 获得该条状图的所有数据
			// Labels and stacks are added in the same loop, so the i-th month label lines up with
			// the i-th bar.
			chart.addStack(stack1);

			if (max < val) {
				max = val;
			}
		}
		// 修正系数
		max = max * 2 + 10;

		// 条状图的标签设置
		StackedBarChart.Key key1 = new StackedBarChart.Key("0xFF0000", "阅览室进行人数",
				10);
		chart.addKeys(key1);
		// 创建图表面板标题
		Chart flashChart = new Chart(year + "年阅览登记组合柱状图",
				"{font-size:20px; color: #FFFFFF; margin: 5px; background-color: #505050; padding:5px; padding-left: 20px; padding-right: 20px;}");

		flashChart.addElements(chart);
		// 设置Y左边的刻度整数值信息
		YAxis y = new YAxis();
		y.set3D(0);
		y.setColour("#909090");
		y.setGridColour("#ADB5C7");
		// 修正系数30
		y.setMax(max + 30.0);
		// Because max is a long, max / 10 truncates before the conversion to double: a peak of 21
		// gives max 52, an axis top of 82.0 and steps of 5.0.
		y.setSteps(max / 10 * 1.0);
		// 设置x y周在图表中
		flashChart.setYAxis(y);
		flashChart.setXAxis(x);
		Text text = new Text("阅览登记人数表");
		text.setStyle(Text.createStyle(15, "#736AFF", "right"));
		flashChart.setYLegend(text);

		String json = flashChart.toString();
		outPrintJson(response, json);
	}

	/**
	 * 阅览登记月增长率
	 * @param response
	 * @param map
	 * @param year
	 */
	public void outBarChar_growRate(HttpServletResponse response,
			Map<String, Long> map, String year) {
		//构建一个新的条状图
		StackedBarChart chart = new StackedBarChart();
		//最大值
		double max = 0;
		//x轴变量申请
		XAxis x = new XAxis();
		x.set3D(0);
		x.setColour("#909090");
		x.setGridColour("#ADB5C7");

		String key = "";
		String bfkey = "";
		int bfVal = 0;
		int val = 0;
		double rate = 0;
		if (year != null) {
			key = year + "0" + 1;
		}

		// 遍历map添加条状图的颜色，关联关键字和标签
		for (int i = 1; i < 13; i++) {
			// 判断是否小于10月
			if (i < 10) {
				key = year + "0" + i;
			} else {
				key = year + "" + i;
			}
			//每次循环后都前一个月有的key
			if(i != 1){
				// The previous month still needs the leading zero up to i = 10, because month 10's
				// predecessor is 9; i = 10 gives year + "09", i = 11 gives year + "10".
				if (i < 11) {
					bfkey = year + "0" + (i-1);
				} else {
					bfkey = year + "" + (i-1);
				}
			}
		
			//声明一个条状表的组合类对象,下面放在每个key对应的值
			StackedBarChart.Stack stack1 = new StackedBarChart.Stack();
			
			// 每个关键字对应月份
			x.addLabels(i + "月份");

			//得到每个月对应的key的value
			if (map.get(key) == null) {
				val = 0;
			} else {
				val = Integer.parseInt(map.get(key).toString().trim());
			}
			// 得到前一个月份的的数据记录次数
			if (map.get(bfkey) == null) {
				bfVal = 0;
			} else {
				bfVal = Integer.parseInt(map.get(bfkey).toString().trim());
			}

			//计算增长率
			rate = getGrowthRate(bfVal,val);
			
			//每个月对应的值都放在这个stackvalue中
			StackedBarChart.StackValue sv1 = new StackedBarChart.StackValue(rate,"0xff0000");
			//放在stack中
			stack1.addStackValues(sv1);
			//将每个key对应的值放在条状图中
			chart.addStack(stack1);
			//得到当前比率与之前的最大值
			if (max < rate) {
				max = rate;
			}
		}
		// 修正系数
		max = max * 2 + 10;

		// 条状图的标签设置
		StackedBarChart.Key key1 = new StackedBarChart.Key("0xFF0000", "阅览室进行月增长率",
				10);
		chart.addKeys(key1);
		// 创建图表面板标题
		Chart flashChart = new Chart(year + "年阅览登记月增长率柱状图",
				"{font-size:20px; color: #FFFFFF; margin: 5px; background-color: #505050; padding:5px; padding-left: 20px; padding-right: 20px;}");

		flashChart.addElements(chart);
		// 设置Y左边的刻度整数值信息
		YAxis y = new YAxis();
		//调整y轴刻度  -100
		y.set3D(-100);
		y.setColour("#909090");
		y.setGridColour("#ADB5C7");
		y.setMax(max + 30);
		// Here max is a double, so the step is not truncated: a peak rate of 25 gives max 60, an
		// axis top of 90 and steps of 6.0.
		y.setSteps(max / 10 * 1.0);
		// 设置x y周在图表中
		flashChart.setYAxis(y);
		flashChart.setXAxis(x);
		//设置y轴上的文字样式  标题位置
		Text text = new Text("阅览登记月增长表");
		text.setStyle(Text.createStyle(15, "#736AFF", "right"));
		flashChart.setYLegend(text);

		String json = flashChart.toString();
		//以页面打印json格式文本
		outPrintJson(response, json);
	}
	
	
	
	/**
	 * 展示阅览室增长率的图表函数
	 * @param response	web响应对象
	 * @param map		map存储的数据，需要按照Key-Value方式排列
	 * @param year		展示的根据哪年的数据进行分析
	 */
	public void outZheChar_rate(HttpServletResponse response,
			Map<String, Long> map, String year) {

		//创建一个展示折线的图表对象
		LineChart lineChart = new LineChart();
		//设置图表中字符串的大小
		lineChart.setFontSize(15);
		//设置tooltip的显示信息
		lineChart.setTooltip("百分之#val#%");
		
		
		// 最大值
		double max = 0;
		//创建图表横坐标
		XAxis x = new XAxis();
		//确定key，及获取一月份这个key
		String key = "";
		String bfkey = "";//得到前一个月份的key
		int bfVal = 0;//得到前一个月份的数值
		int val = 0;
		double rate = 0;
		if (year != null) {
			key = year + "0" + 1;
		}
		for (int i = 1; i < 13; i++) {
			//设置一个月份最标准的key
			if (i < 10) {
				key = year + "0" + i;
			} else {
				key = year + "" + i;
			}
			//如果不是一月，那么key就是前一个月
			if(i!=1){
				if(i<11){
					bfkey = year + "0" + (i-1);
				}else{
					bfkey = year + "" + (i-1);
				}
				
			}
			if (map.get(key) != null && !map.get(key).toString().trim().equals("")) {
				val = Integer.parseInt(map.get(key).toString().trim());
			} else {
				val = 0;
			}
			// Same blank check as for the current month, so an absent or blank previous month
			// gives bfVal 0 and therefore a rate of 0.
			if (map.get(bfkey) != null && !map.get(bfkey).toString().trim().equals("")) {
				bfVal = Integer.parseInt(map.get(bfkey).toString().trim());
			} else {
				bfVal =  0;
			}
			
			//计算每个月相对于前一个月的增长率
			rate =  getGrowthRate(bfVal, val);

			LineChart.Dot dot = new LineChart.Dot(rate);
			lineChart.addDots(dot);
			x.addLabels(i + "月份");
			//得到当前比率与之前的最大值
			if (max < rate) {
				// If every rate is 0 or below, max stays 0 and the axis ends up running from -10
				// to 10.
				max = rate;
			}
		}

		// 修正系数
		max += 10;
		//y轴结构默认，周显示设置为百分比
		String perStr = "百分比";
		YAxis y = new YAxis();
		//y周刻度调整-负数
		y.set3D(0);
		// The axis is symmetric around zero so falling months show as negative rates; a peak rate
		// of 25 gives max 35, a range of -35 to 35 and steps of 3.5.
		y.setMin(-max);
		//设置y轴最大值
		y.setMax(max);
		y.setSteps(max / 10);

		// 创建图表面板标题
		Chart flashChart = new Chart(year + "年阅览室登记增长率(%) ",
				"font-size:12px;color:#ff0000;");
		
		//图表面板增加展示那种图表
		flashChart.addElements(lineChart);
		
		// 设置y轴周的显示信息
		Text yText = new Text(year + perStr +"(%)", Text.createStyle(20,
				"#736AFF", "center"));

		// 设置x y周在图表中
		flashChart.setYAxis(y);
		flashChart.setXAxis(x);
		//设置y轴文字
		flashChart.setYLegend(yText);
		//将结果返回转化为json格式文本
		String json = flashChart.toString();
		//以页面的方式显示json格式文本
		outPrintJson(response, json);
	}

	/*
	 * 输出器
	 */
	public void outPrintJson(HttpServletResponse response, String json) {
		try {
			
			// Headers are set before anything is written, because they cannot change once the
			// response is committed.
			response.setContentType("application/json-rpc;charset=utf-8");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Expires", "0");
			response.setHeader("Pragma", "No-cache");
			// getWriter returns the same writer on each call, so print, flush and close all act on
			// one stream.
			response.getWriter().print(json);//json附到响应体
			response.getWriter().flush();
			// Closing commits and ends the response; a caller cannot add further output after any
			// chart method returns.
			response.getWriter().close();

		} catch (IOException e) {
			// The IOException is only printed; the calling chart method returns normally and its
			// caller is not told.
			e.printStackTrace();
		}
	}

	/***
	 * 获得前后两个月的增长率数值
	 * @param befMonth	前一个月的数值
	 * @param afterMonth	后一个月的数值
	 * @return			增长率百分比值，前一个月为0时返回0
	 */

	private double getGrowthRate(int befMonth, int afterMonth) {
		// 计算之前后一个月的差值
		double difer = afterMonth - befMonth;
		// Checked before the division, so a zero base returns 0 instead of the Infinity or NaN
		// that double division by zero gives; 40 to 50 gives (10 / 40) * 100 = 25.0, and 50 to 40
		// gives -20.0.
		if(befMonth==0){
			return 0;
		}
		// 计算margin百分比率
		double rate = (difer/befMonth)*100;

		return rate;
	}
	
}
