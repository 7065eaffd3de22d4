// Stand-in for jofc2.model.elements.LineChart (open-flash-chart 2 Java model, not served by any
// registry): a line through dots.
package jofc2.model.elements;

import jofc2.model.JsonPart;

public class LineChart extends Element {
	public LineChart() {
		super("line");
	}

	public LineChart addDots(Dot... dots) {
		for (Dot d : dots)
			addValue(d.toJSON());
		return this;
	}

	public static class Dot extends JsonPart {
		public Dot(Number value) {
			json.put("value", value);
		}
	}
}
