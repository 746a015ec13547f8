package jex.resource.net.socket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.net.socket.nio.ext.NIOChannel;
import jex.util.JexUtil;
import jex.util.StreamUtil;
import jex.util.io.Reader;

/**
 * The connection of one request (HTTP, a socket, a channel or a pair of streams): reads a message
 * framed by its LENGTH field and sends the reply.
 */
public class JexSocketReader implements Reader {

	private HttpServletRequest _request = null;
	private HttpServletResponse _response = null;
	private JexSocketConfig _config = null;
	private PushbackInputStream _in = null;
	private OutputStream _out = null;
	private Closeable _connection = null;
	private String _strRemoteAddr = null;
	/**
	 * Set by close(), and by isClose() at end of stream; once set, isClose() reads no more.
	 */
	private boolean _bClose = false;
	private String _strUUID = null;

	public JexSocketReader(HttpServletRequest request, HttpServletResponse response) {
		this(request, response, null);
	}

	public JexSocketReader(HttpServletRequest request, HttpServletResponse response, JexSocketConfig config) {
		_request = request;
		_response = response;
		_config = config;
		// The HTTP constructors keep no streams; reads and writes go to the request and the
		// response.
		_strUUID = request.getHeader("Jex-Log-Id");
	}

	public JexSocketReader(InputStream in, OutputStream out) {
		// Pushback lets isClose() look at one byte and put it back for the next message.
		_in = new PushbackInputStream(in);
		_out = out;
	}

	public JexSocketReader(ByteChannel channel, JexSocketConfig config) {
		// NIOChannel is not a SelectableChannel, so these streams read through NIOChannel.read,
		// which waits for data on a non-blocking socket.
		this(Channels.newInputStream(channel), Channels.newOutputStream(channel));
		_config = config;
		_connection = channel;
		if (channel instanceof NIOChannel) {
			_strRemoteAddr = ((NIOChannel) channel).getSocketChannel().socket().getInetAddress().getHostAddress();
		}
	}

	/**
	 * @param socket null gives a closed reader
	 */
	public JexSocketReader(Socket socket, JexSocketConfig config) throws IOException {
		_config = config;
		if (socket != null) {
			_in = new PushbackInputStream(socket.getInputStream());
			_out = socket.getOutputStream();
			_connection = socket;
			_strRemoteAddr = socket.getInetAddress().getHostAddress();
		}
	}

	public JexSocketConfig getJexSocketConfig() {
		return _config;
	}

	/**
	 * Waits for the next message of a connection; true (and closed) when the peer has closed it.
	 */
	public boolean isClose() throws IOException {
		// An HTTP reader is never reported closed here.
		if (!_bClose && _request == null) {
			// Blocks until a byte comes or the peer closes; the byte is pushed back so
			// getTransactionData still sees the whole LENGTH field.
			int b = _in == null ? -1 : _in.read();
			if (b < 0) {
				close();
			} else {
				_in.unread(b);
			}
		}
		return _bClose;
	}

	/**
	 * One message: LENGTH (config's length_size digits) and as many bytes more.
	 *
	 * @param timeout not used: the read waits
	 */
	public byte[] getTransactionData(JexSocketConfig config, int timeout) throws IOException {
		// HTTP reads from the request body, other readers from their stream.
		InputStream in = _request != null ? _request.getInputStream() : _in;
		byte[] head = StreamUtil.loadByte(in, config.getLengthSize());
		// Example: length_size 4 and head "0012" ask for 12 more bytes, and the result keeps the
		// head, 16 bytes in all; a non-numeric LENGTH throws NumberFormatException.
		byte[] body = StreamUtil.loadByte(in, Integer.parseInt(new String(head, "US-ASCII").trim()));
		byte[] buff = new byte[head.length + body.length];
		System.arraycopy(head, 0, buff, 0, head.length);
		System.arraycopy(body, 0, buff, head.length, body.length);
		return buff;
	}

	/**
	 * Synchronized, so two replies on one connection are written one after the other.
	 */
	public synchronized void sendTransactionData(byte[] buff, JexSocketConfig config) throws IOException {
		if (_response != null) {
			send(buff);
		} else {
			// Flushed so the reply is not held back in a buffer.
			_out.write(buff);
			_out.flush();
		}
	}

	/**
	 * Writes the whole reply.
	 */
	public void send(byte[] buff) throws IOException {
		// Set before any body byte is written, while headers can still change.
		_response.setContentLength(buff.length);
		OutputStream out = _response.getOutputStream();
		out.write(buff);
		out.flush();
	}

	/**
	 * The caller's log id (HTTP header Jex-Log-Id); with create, a new one when there is none.
	 */
	public String getUUID(boolean create) {
		if (_strUUID == null && create) {
			// Made once and kept, so later calls return the same id.
			_strUUID = UUID.randomUUID().toString();
		}
		return _strUUID;
	}

	public String getRemoteAddr() {
		return _request != null ? _request.getRemoteAddr() : _strRemoteAddr;
	}

	public InputStream getInputStream() {
		return _in;
	}

	public OutputStream getOutputStream() {
		return _out;
	}

	/**
	 * Closes the socket or channel.
	 */
	public void close() {
		// Marked first, so isClose() reports the reader closed from now on.
		_bClose = true;
		JexUtil.close(_connection);
	}

	@Override
	public String toString() {
		return _request != null ? _request.getRemoteAddr() + " " + _request.getRequestURI() : String.valueOf(_connection);
	}
}
