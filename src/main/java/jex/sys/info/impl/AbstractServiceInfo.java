package jex.sys.info.impl;

import jex.JexConst;
import jex.sys.info.IServiceInfo;

/**
 * Use flag and hours of a service, from jex.properties: &lt;prefix&gt;use (Y/N), use_msg (message
 * code), time (HHmm-HHmm) and time_msg.
 */
public abstract class AbstractServiceInfo implements IServiceInfo {

	private final boolean _bUseYn;
	private final String _strUseMsgCd;
	private final ServiceTimeInfo _timeInfo;

	protected AbstractServiceInfo(String prefix) {
		// A service is on unless "use" is "N" in any case; a missing key means on.
		_bUseYn = !"N".equalsIgnoreCase(JexConst.getProperty(prefix + "use"));
		_strUseMsgCd = JexConst.getProperty(prefix + "use_msg");
		String strTime = JexConst.getProperty(prefix + "time");
		// Without a "time" key there are no hours, and getServiceTimeInfo returns null.
		_timeInfo = strTime == null ? null : new ServiceTimeInfo(strTime, JexConst.getProperty(prefix + "time_msg"));
	}

	public boolean isSvcUseYn() {
		return _bUseYn;
	}

	public String getSvcUseMsgCd() {
		return _strUseMsgCd;
	}

	public ServiceTimeInfo getServiceTimeInfo() {
		return _timeInfo;
	}
}
