/*
 * Keeps the error state as four data attributes that setError writes and the getters read back,
 * and copies item values between data and JSON or maps; the getters return null for null data.
 */
package jex.util;

import java.util.HashMap;
import java.util.Map;

import jex.data.JexData;
import jex.data.item.DataItem;
import jex.data.util.JexDataUtil;
import jex.json.JSONObject;

/**
 * Reads and writes the values and the error state of data.
 */
public class DomainUtil {

	public static final String KEY_ERROR = "ERROR";
	public static final String KEY_ERROR_CODE = "ERROR_CODE";
	public static final String KEY_ERROR_MESSAGE = "ERROR_MESSAGE";
	public static final String KEY_ERROR_TRACE = "ERROR_THROWABLE_";

	public static void setError(JexData data, String code, String message, Throwable trace) {
		// setJexData2Map copies the flag, code and message but never the trace.
		data.setAttribute(KEY_ERROR, true);
		data.setAttribute(KEY_ERROR_CODE, code);
		data.setAttribute(KEY_ERROR_MESSAGE, message);
		data.setAttribute(KEY_ERROR_TRACE, trace);
	}

	public static boolean isError(JexData data) {
		// Null data is never an error.
		return data != null && JexUtil.toBoolean(data.getAttribute(KEY_ERROR));
	}

	public static String getErrorCode(JexData data) {
		return data == null ? null : (String) data.getAttribute(KEY_ERROR_CODE);
	}

	public static String getErrorMessage(JexData data) {
		return data == null ? null : (String) data.getAttribute(KEY_ERROR_MESSAGE);
	}

	public static Throwable getErrorTrace(JexData data) {
		Object trace = getErrorTraceObject(data);
		// A trace attribute that is not a Throwable yields null here, while getErrorTraceObject
		// returns it raw.
		return trace instanceof Throwable ? (Throwable) trace : null;
	}

	public static Object getErrorTraceObject(JexData data) {
		return data == null ? null : data.getAttribute(KEY_ERROR_TRACE);
	}

	public static Object getValue(JexData data, DataItem item) {
		return data.get(item.getId());
	}

	public static void setJexData2JSON(JSONObject json, JexData data) {
		// Puts every item in item order, null values included, unlike setJexData2Map.
		for (int i = 0; i < data._getItemSize(); i++) {
			String strId = data._getDataItem(i).getId();
			json.put(strId, data.get(strId));
		}
	}

	/**
	 * Takes the transport JSON of data or a flat {item: value} one.
	 */
	public static void setJSON2JexData(JexData data, String json) {
		JexDataUtil.setJSONData(null, data, json);
	}

	public static void setMap2JexData(JexData data, Map<String, Object> map) {
		data.putAll(map);
	}

	/**
	 * Puts the values that are set and, for error data, an "attribute" map with its error code and
	 * message.
	 */
	public static void setJexData2Map(Map<String, Object> map, JexData data) {
		for (int i = 0; i < data._getItemSize(); i++) {
			String strId = data._getDataItem(i).getId();
			// Items whose value is null are left out of the map.
			if (data.get(strId) != null) {
				map.put(strId, data.get(strId));
			}
		}
		if (isError(data)) {
			Map<String, Object> attribute = new HashMap<String, Object>();
			attribute.put(KEY_ERROR, true);
			// The trace stays out of the map; code and message pass through StringUtil.null2void
			// before they are stored.
			attribute.put(KEY_ERROR_CODE, StringUtil.null2void(getErrorCode(data)));
			attribute.put(KEY_ERROR_MESSAGE, StringUtil.null2void(getErrorMessage(data)));
			// JexEJBBean returns this map to its caller, which reads the error under "attribute".
			map.put("attribute", attribute);
		}
	}
}
