/*
 * Converts loosely typed values to boolean or int with a fallback default, passing string parsing
 * to StringUtil, and closes a Closeable while swallowing any failure.
 */
package jex.util;

import java.io.Closeable;

/**
 * Conversion helpers for loosely typed values, and a quiet close.
 */
public class JexUtil {

	public static boolean toBoolean(Object v, boolean dflt) {
		if (v == null) {
			return dflt;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		return StringUtil.toBoolean(v.toString(), dflt);
	}

	public static boolean toBoolean(Object v) {
		return toBoolean(v, false);
	}

	public static int toInt(Object v, int dflt) {
		// A Number is truncated by intValue, so 3.9 gives 3. Null, blank and non-numeric text such
		// as "12a" all end in dflt.
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (StringUtil.isBlank(v)) {
			return dflt;
		}
		try {
			return Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Throwable t) {
			// ignored
		}
	}
}
