// Stand-in for the jofc2 (open-flash-chart 2 Java) chart model, which no registry serves:
// the common base of its parts. Each part keeps its members in a JSONObject (org.json) under
// the names of the open-flash-chart JSON; toString() gives that JSON.
package jofc2.model;

import org.json.JSONObject;

public abstract class JsonPart {
	protected final JSONObject json = new JSONObject();

	public JSONObject toJSON() {
		return json;
	}

	public String toString() {
		return json.toString();
	}
}
