// Stand-in for jofc2.model.axis.Axis (open-flash-chart 2 Java model, not served by any registry):
// the members both axes share.
package jofc2.model.axis;

import jofc2.model.JsonPart;

public abstract class Axis extends JsonPart {
	public Axis set3D(int depth) {
		json.put("3d", depth);
		return this;
	}

	public Axis setColour(String colour) {
		json.put("colour", colour);
		return this;
	}

	public Axis setGridColour(String colour) {
		json.put("grid-colour", colour);
		return this;
	}
}
