package jex.json;

/**
 * JSON array over json-simple holding jex JSONObject elements.
 */
@SuppressWarnings("serial")
public class JSONArray extends org.json.simple.JSONArray {

	public JSONArray() {
		super();
	}

	/**
	 * Throws ClassCastException when the element is not a jex JSONObject.
	 */
	public JSONObject getJSONObject(int i) {
		return (JSONObject) get(i);
	}
}
