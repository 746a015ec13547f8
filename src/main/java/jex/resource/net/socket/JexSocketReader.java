package jex.resource.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The connection of one request: reads it and sends the reply.
 */
public class JexSocketReader {

	private HttpServletRequest _request = null;
	private HttpServletResponse _response = null;
	private JexSocketConfig _config = null;
	private InputStream _in = null;
	private OutputStream _out = null;
	private String _strUUID = null;

	public JexSocketReader(HttpServletRequest request, HttpServletResponse response) {
		this(request, response, null);
	}

	public JexSocketReader(HttpServletRequest request, HttpServletResponse response, JexSocketConfig config) {
		_request = request;
		_response = response;
		_config = config;
		_strUUID = request.getHeader("Jex-Log-Id");
	}

	public JexSocketConfig getJexSocketConfig() {
		return _config;
	}

	/**
	 * Writes the whole reply.
	 */
	public void send(byte[] buff) throws IOException {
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
			_strUUID = UUID.randomUUID().toString();
		}
		return _strUUID;
	}

	public String getRemoteAddr() {
		return _request != null ? _request.getRemoteAddr() : null;
	}

	public InputStream getInputStream() {
		return _in;
	}

	public OutputStream getOutputStream() {
		return _out;
	}

	@Override
	public String toString() {
		return _request != null ? _request.getRemoteAddr() + " " + _request.getRequestURI() : super.toString();
	}
}
