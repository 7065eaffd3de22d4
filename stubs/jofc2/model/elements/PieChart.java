// Stand-in for jofc2.model.elements.PieChart (open-flash-chart 2 Java model, not served by any
// registry): a pie of labelled slices.
package jofc2.model.elements;

import org.json.JSONObject;

public class PieChart extends Element {
	public PieChart() {
		super("pie");
	}

	public PieChart addSlice(Number value, String label) {
		addValue(new JSONObject().put("value", value).put("label", label));
		return this;
	}

	public PieChart setStartAngle(int angle) {
		json.put("start-angle", angle);
		return this;
	}

	public PieChart setAnimate(boolean animate) {
		json.put("animate", animate);
		return this;
	}

	public PieChart setColours(String[] colours) {
		json.put("colours", colours);
		return this;
	}

	public PieChart setRadius(int radius) {
		json.put("radius", radius);
		return this;
	}
}
