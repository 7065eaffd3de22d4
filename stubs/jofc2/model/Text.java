// Stand-in for jofc2.model.Text (open-flash-chart 2 Java model, not served by any registry):
// a text with its CSS style, as the chart's JSON writes titles and legends.
package jofc2.model;

public class Text extends JsonPart {
	public Text(String text) {
		json.put("text", text);
	}

	public Text(String text, String style) {
		this(text);
		setStyle(style);
	}

	public Text setStyle(String style) {
		json.put("style", style);
		return this;
	}

	public static String createStyle(int fontSize, String colour, String textAlign) {
		return "{font-size: " + fontSize + "px; color: " + colour + "; text-align: " + textAlign + ";}";
	}
}
