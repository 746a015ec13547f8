/*
 * String helpers: blank tests, null-to-default substitutes, a hex dump of a byte buffer, a stack
 * trace as text, sorting what an iterator has left, and lenient boolean and int parsing. JexUtil's
 * converters rely on isBlank and toBoolean here.
 */
package jex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers: blank checks, defaults, dumps and conversions.
 */
public class StringUtil {

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isBlank(Object o) {
		return o == null || isBlank(o.toString());
	}

	public static String null2void(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Unlike the one-argument form, whitespace-only input also falls back, so "  " yields dflt.
	 */
	public static String null2void(String s, String dflt) {
		return isBlank(s) ? dflt : s;
	}

	public static String setMessageDump(String title, byte[] data, Date date) {
		int len = data == null ? 0 : data.length;
		StringBuilder sb = new StringBuilder();
		sb.append(title).append('\n');
		sb.append("Date : ").append(date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date));
		sb.append(", Length : ").append(len).append('\n');
		// Each row shows the offset as eight hex digits, then 16 bytes in hex with blanks padding
		// a short last row, then the printable text. For example, 20 bytes make two rows, the
		// second holding 4 bytes and 12 blank slots.
		for (int i = 0; i < len; i += 16) {
			sb.append(String.format("%08X  ", i));
			for (int j = 0; j < 16; j++) {
				if (i + j < len) {
					sb.append(String.format("%02X ", data[i + j] & 0xFF));
				} else {
					sb.append("   ");
				}
			}
			sb.append(" |");
			for (int j = 0; j < 16 && i + j < len; j++) {
				int b = data[i + j] & 0xFF;
				// Bytes outside 0x20..0x7E, meaning control codes and anything above ASCII, print
				// as a dot.
				sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
			}
			sb.append("|\n");
		}
		return sb.toString();
	}

	public static String toString(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static Iterator<String> sort(Iterator<String> it) {
		if (it == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		while (it.hasNext()) {
			list.add(it.next());
		}
		Collections.sort(list);
		return list.iterator();
	}

	public static boolean toBoolean(String s, boolean dflt) {
		if (isBlank(s)) {
			return dflt;
		}
		String v = s.trim();
		// Any other non-blank text, such as "false" or "2", yields false rather than dflt. The
		// default only covers blank input.
		return "true".equalsIgnoreCase(v) || "y".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v);
	}

	public static int toInt(String s) {
		// Null becomes "" here, so null and blank input throw NumberFormatException instead of
		// returning a default.
		return Integer.parseInt(null2void(s).trim());
	}
}
