/*
 * Defers an HTTP call until the response code or body is first asked for, then reuses the same
 * connection for later reads.
 */
package jex.resource.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import jex.util.StreamUtil;

/**
 * The answer of one call; the request is sent when the answer is first read.
 */
public class HttpResult {

	private final HttpParameter _param;
	private final String _strAction;
	private HttpURLConnection _con = null;

	HttpResult(HttpParameter param, String action) {
		_param = param;
		_strAction = action;
	}

	private HttpURLConnection connect() throws IOException {
		if (_con == null) {
			_con = _param.send(_strAction);
		}
		return _con;
	}

	public int getResponseCode() throws IOException {
		return connect().getResponseCode();
	}

	/**
	 * null before the answer is read.
	 */
	public String getHeader(String name) {
		return _con == null ? null : _con.getHeaderField(name);
	}

	public InputStream getInputStream() throws IOException {
		return connect().getInputStream();
	}

	public String getResultString(String charset) throws IOException {
		// Reads the whole body into memory before decoding it with the given charset.
		return new String(StreamUtil.loadStream(getInputStream(), -1), charset);
	}

	public void close() {
		// Does nothing when the call was never sent.
		if (_con != null) {
			_con.disconnect();
		}
	}
}
