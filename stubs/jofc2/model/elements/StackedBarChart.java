// Stand-in for jofc2.model.elements.StackedBarChart (open-flash-chart 2 Java model, not served by
// any registry): bars of stacked values, with their keys.
package jofc2.model.elements;

import jofc2.model.JsonPart;

/**
 * Each stack becomes one values entry, an array of val/colour objects; each key is appended to
 * keys.
 */
public class StackedBarChart extends Element {
	public StackedBarChart() {
		super("bar_stack");
	}

	public StackedBarChart addStack(Stack... stacks) {
		for (Stack s : stacks)
			addValue(s.values);
		return this;
	}

	public StackedBarChart addKeys(Key... keys) {
		for (Key k : keys)
			json.append("keys", k.toJSON());
		return this;
	}

	public static class Stack {
		final org.json.JSONArray values = new org.json.JSONArray();

		public Stack addStackValues(StackValue... vals) {
			for (StackValue v : vals)
				values.put(v.toJSON());
			return this;
		}
	}

	public static class StackValue extends JsonPart {
		public StackValue(Number value, String colour) {
			json.put("val", value);
			json.put("colour", colour);
		}
	}

	public static class Key extends JsonPart {
		public Key(String colour, String text, int fontSize) {
			json.put("colour", colour);
			json.put("text", text);
			json.put("font-size", fontSize);
		}
	}
}
