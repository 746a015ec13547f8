/*
 * Runs a non-blocking TCP server on one selector thread. bind opens the selector and channel,
 * binds to the host and port attributes and registers for accepts, then serves on the caller's
 * thread or on a daemon thread. The loop hands each new connection to the accept listener and, if
 * the connection is still marked for registration, watches it for reads; readable connections go
 * to the read listener. close ends the loop, after which the serving thread closes every channel
 * and the selector.
 */
package jex.net.socket.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.listener.IAcceptListener;
import jex.net.socket.nio.listener.IReadListener;
import jex.util.JexUtil;
import jex.util.StringUtil;

/**
 * A server socket on the attributes host (default 127.0.0.1) and port whose selector hands each new
 * connection to the accept listener and each registered one that has data to the read listener.
 */
public class JexServerSocket {

	private static final JexLogger LOG = JexLogFactory.getLogger(JexServerSocket.class);

	private final String _strId;
	private final Map<String, String> _attribute;
	private IAcceptListener _acceptListener = null;
	private IReadListener _readListener = null;
	private ServerSocketChannel _server = null;
	private Selector _selector = null;

	public JexServerSocket(String id, Map<String, String> attribute) {
		_strId = id;
		_attribute = attribute;
	}

	public Map<String, String> getAttribute() {
		return _attribute;
	}

	public void setAcceptListener(IAcceptListener listener) {
		_acceptListener = listener;
	}

	public void setReadListener(IReadListener listener) {
		_readListener = listener;
	}

	/**
	 * Binds and serves on a thread of its own.
	 */
	public void bind() throws IOException {
		bind(false);
	}

	/**
	 * @param block true serves on the calling thread until close()
	 */
	public void bind(boolean block) throws IOException {
		_selector = Selector.open();
		_server = ServerSocketChannel.open();
		// A missing port becomes 0, which lets the system pick a free port; a missing host binds
		// to the loopback address only.
		_server.bind(new InetSocketAddress(StringUtil.null2void(_attribute.get("host"), "127.0.0.1"),
				JexUtil.toInt(_attribute.get("port"), 0)));
		_server.configureBlocking(false);
		_server.register(_selector, SelectionKey.OP_ACCEPT);
		if (block) {
			serve();
		} else {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					serve();
				}
			}, toString());
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void serve() {
		try {
			while (_server.isOpen()) {
				_selector.select();
				for (Iterator<SelectionKey> it = _selector.selectedKeys().iterator(); it.hasNext();) {
					SelectionKey key = it.next();
					// Removing the key from the selected set is required; otherwise it would be
					// reported again on the next select.
					it.remove();
					if (key.isValid() && key.isAcceptable()) {
						accept();
					} else if (key.isValid() && key.isReadable()) {
						NIOChannel channel = (NIOChannel) key.attachment();
						try {
							_readListener.read(channel);
						} catch (IOException e) {
							JexUtil.close(channel);
						}
					}
				}
			}
		} catch (IOException e) {
			if (LOG.isError()) {
				LOG.error("Server socket " + this, e);
			}
		} finally {
			// Closes the server channel and every accepted connection still registered with the
			// selector.
			for (SelectionKey key : _selector.keys()) {
				JexUtil.close(key.channel());
			}
			JexUtil.close(_selector);
		}
	}

	private void accept() {
		SocketChannel socket = null;
		try {
			socket = _server.accept();
			// accept can return null on a non-blocking server when no connection is pending.
			if (socket == null) {
				return;
			}
			NIOChannel channel = new NIOChannel(socket);
			if (_acceptListener != null) {
				_acceptListener.accept(channel);
			}
			// Registration requires non-blocking mode; a listener that called setRegister(false)
			// keeps the socket in blocking mode and handles it itself.
			if (channel.isRegister() && _readListener != null) {
				socket.configureBlocking(false);
				socket.register(_selector, SelectionKey.OP_READ, channel);
			}
		} catch (IOException e) {
			if (LOG.isError()) {
				LOG.error("Accept " + this, e);
			}
			JexUtil.close(socket);
		}
	}

	/**
	 * Stops serving; the selector's thread then closes the registered connections.
	 */
	public void close() throws IOException {
		if (_server != null) {
			_server.close();
			// wakeup returns the loop from select so that it sees the closed server; calling close
			// before bind does nothing.
			_selector.wakeup();
		}
	}

	@Override
	public String toString() {
		return "JexServerSocket " + _strId + " " + _attribute.get("host") + ":" + _attribute.get("port");
	}
}
