// Stand-in for jofc2.model.elements.Element (open-flash-chart 2 Java model, not served by any
// registry): a chart element of one type with its values, font size and tooltip.
package jofc2.model.elements;

import jofc2.model.JsonPart;

public abstract class Element extends JsonPart {
	protected Element(String type) {
		json.put("type", type);
		json.put("values", new org.json.JSONArray());
	}

	protected void addValue(Object value) {
		json.getJSONArray("values").put(value);
	}

	public Element setFontSize(int size) {
		json.put("font-size", size);
		return this;
	}

	public Element setTooltip(String tip) {
		json.put("tip", tip);
		return this;
	}
}
