package jex.sys;

import jex.data.JexData;
import jex.sys.info.impl.BCSInfo;
import jex.sys.info.impl.ServiceInfo;

/**
 * Calls around services and BCS, when a context has a chain.
 */
public interface InterceptorChain {

	public void startService(ServiceInfo info, JexData data);

	public void endService(ServiceInfo info, JexData data, JexData result);

	public void startBCS(BCSInfo info, JexData data);

	public void endBCS(BCSInfo info, JexData data, JexData result);

	/**
	 * Overload that ends a BCS with an error instead of a result.
	 */
	public void endBCS(BCSInfo info, JexData data, Throwable error, Object[] extra);
}
