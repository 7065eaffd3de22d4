// Stand-in for jofc2.model.axis.YAxis (open-flash-chart 2 Java model, not served by any
// registry): the y axis with its range and steps.
package jofc2.model.axis;

public class YAxis extends Axis {
	public YAxis setMax(double max) {
		json.put("max", max);
		return this;
	}

	public YAxis setMin(double min) {
		json.put("min", min);
		return this;
	}

	public YAxis setSteps(double steps) {
		json.put("steps", steps);
		return this;
	}

	public YAxis setSteps(int steps) {
		json.put("steps", steps);
		return this;
	}
}
