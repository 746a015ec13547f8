package jex.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the current time with patterns written as YYYY, MM, DD, HH24, MI, SS.
 */
public class DateTime {
	private static final DateTime INSTANCE = new DateTime();

	public static DateTime getInstance() {
		return INSTANCE;
	}

	public String getDate(String pattern) {
		// Example: YYYY-MM-DD HH24:MI:SS becomes yyyy-MM-dd HH:mm:ss. MM is kept as the month.
		String p = pattern.replace("YYYY", "yyyy").replace("DD", "dd").replace("HH24", "HH").replace("MI", "mm")
				.replace("SS", "ss");
		return new SimpleDateFormat(p).format(new Date());
	}
}
