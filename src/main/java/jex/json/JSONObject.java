/*
 * Parses JSON text with json-simple and rebuilds the result so that every nested map becomes this
 * class and every list the jex array class, letting callers use the typed getters at any depth.
 * fromObject and fromArray share the parse step and reject input whose top level is the other
 * kind. The getters read single keys with defaults or conversions.
 */
package jex.json;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON object over json-simple whose nested objects and arrays are jex JSONObject/JSONArray.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class JSONObject extends org.json.simple.JSONObject {

	public JSONObject() {
		super();
	}

	public static JSONObject fromObject(String json) {
		Object o = parse(json);
		if (!(o instanceof JSONObject)) {
			throw new IllegalArgumentException("Not a JSON object: " + json);
		}
		return (JSONObject) o;
	}

	public static JSONArray fromArray(String json) {
		Object o = parse(json);
		if (!(o instanceof JSONArray)) {
			throw new IllegalArgumentException("Not a JSON array: " + json);
		}
		return (JSONArray) o;
	}

	public boolean getBoolean(String key, boolean dflt) {
		Object v = get(key);
		if (v == null) {
			return dflt;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		// A non-Boolean value is read from its text: only "true" in any case gives true, so a
		// number 1 gives false.
		return Boolean.valueOf(v.toString()).booleanValue();
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public long getLong(String key) {
		Object v = get(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		// A missing key becomes the text "null", so parseLong throws NumberFormatException;
		// numeric text such as "42" parses.
		return Long.parseLong(String.valueOf(v));
	}

	public JSONObject getJSONObject(String key) {
		return (JSONObject) get(key);
	}

	private static Object parse(String json) {
		try {
			return convert(new JSONParser().parse(json));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid JSON [" + e + "]: " + json, e);
		}
	}

	// Recursive copy: maps and lists at any depth are rebuilt, and other values (strings, numbers,
	// booleans, null) pass through unchanged.
	static Object convert(Object o) {
		if (o instanceof Map) {
			JSONObject json = new JSONObject();
			Iterator it = ((Map) o).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				json.put(e.getKey(), convert(e.getValue()));
			}
			return json;
		}
		if (o instanceof List) {
			JSONArray array = new JSONArray();
			for (Object v : (List) o) {
				array.add(convert(v));
			}
			return array;
		}
		return o;
	}
}
