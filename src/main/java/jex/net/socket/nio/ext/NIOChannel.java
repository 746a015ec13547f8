package jex.net.socket.nio.ext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A connection of a JexServerSocket; while registered (the default) the socket's selector watches
 * it for data, and a read then waits for the rest of the message.
 */
public class NIOChannel implements ByteChannel {

	private final SocketChannel _channel;
	/**
	 * Registered by default; JexServerSocket checks this once, after the accept listener returns.
	 */
	private boolean _bRegister = true;

	public NIOChannel(SocketChannel channel) {
		_channel = channel;
	}

	public SocketChannel getSocketChannel() {
		return _channel;
	}

	/**
	 * false leaves the connection to the accept listener that took it.
	 */
	public void setRegister(boolean register) {
		_bRegister = register;
	}

	public boolean isRegister() {
		return _bRegister;
	}

	public int read(ByteBuffer dst) throws IOException {
		int n = _channel.read(dst);
		// On a non-blocking channel, a read of 0 waits on a private selector until data comes; end
		// of stream (-1) is returned as it is.
		while (n == 0 && dst.hasRemaining() && !_channel.isBlocking()) {
			Selector selector = Selector.open();
			try {
				// A channel can be registered with several selectors at once, so the server's
				// registration stays; closing this selector drops this one.
				_channel.register(selector, SelectionKey.OP_READ);
				selector.select();
			} finally {
				selector.close();
			}
			n = _channel.read(dst);
		}
		return n;
	}

	public int write(ByteBuffer src) throws IOException {
		return _channel.write(src);
	}

	public boolean isOpen() {
		return _channel.isOpen();
	}

	public void close() throws IOException {
		_channel.close();
	}

	@Override
	public String toString() {
		return String.valueOf(_channel);
	}
}
