// Stand-in for jofc2.model.axis.XAxis (open-flash-chart 2 Java model, not served by any
// registry): the x axis with its labels.
package jofc2.model.axis;

import org.json.JSONObject;

public class XAxis extends Axis {
	public XAxis addLabels(String... labels) {
		JSONObject l = json.optJSONObject("labels");
		if (l == null) {
			l = new JSONObject();
			json.put("labels", l);
		}
		for (String s : labels)
			l.append("labels", s);
		return this;
	}
}
