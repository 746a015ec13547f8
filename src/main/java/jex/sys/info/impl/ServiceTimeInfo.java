/*
 * Splits the range once and checks the current local time against it by comparing four-digit HHmm
 * strings as text.
 */
package jex.sys.info.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hours of a service, "HHmm-HHmm" (an end before the start runs past midnight).
 */
public class ServiceTimeInfo {

	private final String _strStart;
	private final String _strEnd;
	private final String _strMessage;

	public ServiceTimeInfo(String time, String message) {
		String[] parts = time.split("-");
		_strStart = parts[0].trim();
		_strEnd = parts[1].trim();
		_strMessage = message;
	}

	public boolean isValidServiceTime() {
		String strNow = new SimpleDateFormat("HHmm").format(new Date());
		// A same-day range takes the start but not the end; e.g. 2200-0600 takes the second
		// branch, so 2330 and 0500 pass but 0600 does not.
		if (_strStart.compareTo(_strEnd) <= 0) {
			return strNow.compareTo(_strStart) >= 0 && strNow.compareTo(_strEnd) < 0;
		}
		return strNow.compareTo(_strStart) >= 0 || strNow.compareTo(_strEnd) < 0;
	}

	public String getTimeErrorMessage() {
		return _strMessage != null ? _strMessage : _strStart + "-" + _strEnd;
	}
}
