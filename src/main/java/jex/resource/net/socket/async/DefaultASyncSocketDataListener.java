package jex.resource.net.socket.async;

import java.util.Date;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketConfig;
import jex.util.StringUtil;

/**
 * Listener of an async socket adapter: gets the adapter's socket config and each message the peer
 * sends; this one only logs the messages.
 */
public class DefaultASyncSocketDataListener {
	private static JexLogger LOG = JexLogFactory.getLogger(DefaultASyncSocketDataListener.class);
	private JexSocketConfig _config = null;

	public JexSocketConfig getJexSocketConfig() {
		return _config;
	}

	/**
	 * Set by the adapter's constructor right after it makes the listener; until then _config is
	 * null.
	 */
	public void setJexSocketConfig(JexSocketConfig config) {
		_config = config;
	}

	/**
	 * A message that answers no request of the adapter.
	 */
	public void processUnregisteData(IASyncSocketAdapter adapter, byte[] buff) {
		// Checks the level first, so the dump is built only when it is logged. _config must be set
		// here.
		if (LOG.isInfo()) {
			LOG.info(StringUtil.setMessageDump("Unregistered data [" + _config.getId() + "]", buff, new Date()));
		}
	}
}
