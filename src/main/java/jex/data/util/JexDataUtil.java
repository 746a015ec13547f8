/*
 * Moves data to and from JSON. On input it accepts the transport form or a flat object, copies the
 * values of defined items through an optional formatter, then copies the top-level attributes. On
 * output it writes each item's value, optionally formatted, masked or left out when null.
 * Attributes go under "attribute", and the key is left out when there are none.
 */
package jex.data.util;

import java.util.Iterator;
import java.util.Map;

import jex.data.JexData;
import jex.data.item.DataItem;
import jex.json.JSONObject;
import jex.json.parser.IDataFormatter;

/**
 * Transport JSON of data: {"&lt;data id&gt;": {item: value, ...}, "attribute": {...}}.
 */
public class JexDataUtil {

	public static final String KEY_ATTRIBUTE = "attribute";

	public static void setJSONData(IDataFormatter formatter, JexData data, String json) {
		setJSONData(formatter, data, JSONObject.fromObject(json));
	}

	/**
	 * Takes the transport form or a flat {item: value} one.
	 */
	public static void setJSONData(IDataFormatter formatter, JexData data, JSONObject json) {
		Object body = json.get(data._getId());
		// With data id "GREET", both {"GREET":{"NAME":"A"}} and {"NAME":"A"} set NAME to "A". If
		// the id's entry is present but not an object, the whole JSON is read as flat.
		Map<?, ?> values = body instanceof Map ? (Map<?, ?>) body : json;
		for (int i = 0; i < data._getItemSize(); i++) {
			DataItem item = data._getDataItem(i);
			// Only keys that are present are copied, so absent items keep their earlier values,
			// while an explicit null is stored.
			if (values.containsKey(item.getId())) {
				Object value = values.get(item.getId());
				data.put(item.getId(), formatter == null ? value : formatter.toJexDataFormat(item, item.getId(), value));
			}
		}
		// Attributes are always read from the top level, in both the transport and the flat form.
		Object attribute = json.get(KEY_ATTRIBUTE);
		if (attribute instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) attribute).entrySet()) {
				data.setAttribute(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
	}

	/**
	 * @param compact leaves out items without a value
	 */
	public static JSONObject toJSON(IDataFormatter formatter, JexData data, boolean compact) {
		return toJSON(formatter, data, compact, false);
	}

	private static JSONObject toJSON(IDataFormatter formatter, JexData data, boolean compact, boolean mask) {
		JSONObject body = new JSONObject();
		for (int i = 0; i < data._getItemSize(); i++) {
			DataItem item = data._getDataItem(i);
			Object value = data.get(item.getId());
			if (formatter != null) {
				value = formatter.toJSONFormat(item, item.getId(), value);
			}
			// Masking happens after formatting and applies only to non-null values of items that
			// have a crypt id.
			if (mask && item.isEncrypt() && value != null) {
				value = "****";
			}
			// In compact form, null values are left out; otherwise they are written as null.
			if (value != null || !compact) {
				body.put(item.getId(), value);
			}
		}
		JSONObject result = new JSONObject();
		result.put(data._getId(), body);
		JSONObject attribute = new JSONObject();
		for (Iterator<String> ite = data.getAttributes(); ite.hasNext();) {
			String strKey = ite.next();
			attribute.put(strKey, data.getAttribute(strKey));
		}
		if (!attribute.isEmpty()) {
			result.put(KEY_ATTRIBUTE, attribute);
		}
		return result;
	}

	/**
	 * JSON for logs, with the values of encrypted items masked.
	 */
	public static JSONObject toJSONMask(JexData data, boolean compact) {
		// The log form uses no formatter, writes null values and masks encrypted values.
		return toJSON(null, data, compact, true);
	}

	public static String toJSONMaskString(JexData data) {
		return toJSONMask(data, false).toString();
	}

	public static String toJSONString(JexData data) {
		// This form is neither masked nor compact, so encrypted items appear with their stored
		// values.
		return toJSON(null, data, false).toString();
	}
}
