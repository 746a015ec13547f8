package jex.resource.net.socket.async;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import jex.JexConst;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystemClassManager;
import jex.util.StringUtil;

/**
 * Async socket adapter of jex.properties async.&lt;ID&gt;.*: connects to the peer (host, port),
 * hands each message it reads (the config's framing) to its listener (class `listener`) and sends
 * the listener's messages to the peer; it connects again a second after a failure or close.
 */
public class ASyncSocketAdapter extends AbstractASyncSocketAdapter implements Runnable {
	private static final JexLogger LOG = JexLogFactory.getLogger(ASyncSocketAdapter.class);

	private final JexSocketConfig _config;
	private final DefaultASyncSocketDataListener _listener;
	private volatile OutputStream _out = null;

	/**
	 * Starts an adapter for each async.&lt;ID&gt;.listener.
	 */
	public static void startAll() {
		// Each key ending in ".listener" starts one adapter; the key without that ending is the
		// adapter's id.
		for (String strKey : JexConst.getProperties("async.").keySet()) {
			if (strKey.endsWith(".listener")) {
				String strId = strKey.substring(0, strKey.length() - ".listener".length());
				Thread thread = new Thread(new ASyncSocketAdapter(strId), "ASyncSocketAdapter-" + strId);
				// A daemon thread, so the adapters never keep the JVM from exiting.
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	public ASyncSocketAdapter(String id) {
		_config = new JexSocketConfig(id, JexConst.getProperties("async." + id + "."));
		try {
			// The listener class must be DefaultASyncSocketDataListener or a subclass of it; any
			// failure to load, make or cast it is thrown as a JexRuntimeException.
			_listener = (DefaultASyncSocketDataListener) JexSystemClassManager.getClass(_config.getConfig().get("listener")).newInstance();
		} catch (Exception e) {
			throw new JexRuntimeException(e);
		}
		_listener.setJexSocketConfig(_config);
	}

	public void run() {
		while (true) {
			try (Socket socket = new Socket(StringUtil.null2void(_config.getConfig().get("host"), "127.0.0.1"), Integer.parseInt(_config.getConfig().get("port")))) {
				LOG.info("ASyncSocketAdapter " + _config.getId() + " connected to " + socket.getRemoteSocketAddress());
				// Set before reading starts, so the listener can send replies on this connection.
				_out = socket.getOutputStream();
				JexSocketReader reader = new JexSocketReader(socket, _config);
				while (!reader.isClose()) {
					_listener.processUnregisteData(this, reader.getTransactionData(_config, -1));
				}
			} catch (Exception e) {
				// Connect, read and listener errors are logged only at debug level, then the loop
				// connects again.
				LOG.debug("ASyncSocketAdapter " + _config.getId(), e);
			}
			try {
				// Waits a second between attempts; an interrupt ends the thread.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Synchronized so that messages from several threads do not interleave on the stream. Before
	 * the first connect _out is null.
	 */
	public synchronized void send(byte[] buff, Object option) throws IOException {
		_out.write(buff);
		_out.flush();
	}
}
