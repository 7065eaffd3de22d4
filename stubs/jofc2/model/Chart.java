// Stand-in for jofc2.model.Chart (open-flash-chart 2 Java model, not served by any registry):
// the chart with its title, elements, axes and y legend; toString() gives the chart's JSON.
package jofc2.model;

import jofc2.model.axis.XAxis;
import jofc2.model.axis.YAxis;
import jofc2.model.elements.Element;

public class Chart extends JsonPart {
	public Chart(String title, String style) {
		json.put("title", new Text(title, style).toJSON());
	}

	public Chart addElements(Element element) {
		json.append("elements", element.toJSON());
		return this;
	}

	public Chart setXAxis(XAxis x) {
		json.put("x_axis", x.toJSON());
		return this;
	}

	public Chart setYAxis(YAxis y) {
		json.put("y_axis", y.toJSON());
		return this;
	}

	public Chart setYLegend(Text text) {
		json.put("y_legend", text.toJSON());
		return this;
	}
}
