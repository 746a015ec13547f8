package jex.util;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Process times of a context, keyed by object.
 */
public class CommonUtil {

	/**
	 * Keys are compared by identity, so equal but distinct objects keep separate times.
	 */
	private final Map<Object, Long> _times = new IdentityHashMap<Object, Long>();

	public synchronized void setProcessTime(Object key) {
		_times.put(key, System.currentTimeMillis());
	}

	/**
	 * @return the ms since setProcessTime(key), 0 when it was not set
	 */
	public synchronized long removeProcessTime(Object key) {
		Long start = _times.remove(key);
		// Each start time is read only once; a second remove returns 0.
		return start == null ? 0 : System.currentTimeMillis() - start;
	}
}
