/*
 * Collects the settings of one HTTP call; send then opens an HttpURLConnection with them. A URL
 * given here overrides the client's action, the timeout applies to both connecting and reading,
 * and headers are sent in the order they were set.
 */
package jex.resource.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import jex.util.StreamUtil;

/**
 * One HTTP call: URL, method (GET unless setPOST), headers, timeout (ms) and body (bytes or a
 * stream).
 */
public class HttpParameter {

	private final Map<String, String> _headers = new LinkedHashMap<String, String>();
	private String _strCharSet = "UTF-8";
	private boolean _bPost = false;
	/**
	 * -1 means no timeout is set, which leaves the connection's defaults in place.
	 */
	private int _nTimeOut = -1;
	private String _strURL = null;
	private InputStream _in = null;
	private byte[] _data = null;

	public void setHeader(String name, String value) {
		_headers.put(name, value);
	}

	public void setCharSet(String charset) {
		_strCharSet = charset;
	}

	public String getCharSet() {
		return _strCharSet;
	}

	public void setPOST() {
		_bPost = true;
	}

	public void setTimeOut(int timeout) {
		_nTimeOut = timeout;
	}

	public void setURL(String url) {
		_strURL = url;
	}

	public void setInputStreamData(InputStream in) {
		_in = in;
	}

	public void setBytesData(byte[] data) {
		_data = data;
	}

	/**
	 * Opens the connection and sends the request (and the body of a POST).
	 */
	HttpURLConnection send(String action) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(_strURL != null ? _strURL : action).openConnection();
		if (_nTimeOut > 0) {
			con.setConnectTimeout(_nTimeOut);
			con.setReadTimeout(_nTimeOut);
		}
		for (Map.Entry<String, String> header : _headers.entrySet()) {
			con.setRequestProperty(header.getKey(), header.getValue());
		}
		if (_bPost) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// A stream body has no known length, so it is sent in chunks of 8192 bytes instead of
			// being buffered whole.
			if (_in != null) {
				con.setChunkedStreamingMode(8192);
			}
			OutputStream out = con.getOutputStream();
			try {
				// The stream takes precedence over a byte body when both are set; a POST with
				// neither sends an empty body.
				if (_in != null) {
					StreamUtil.copyStream(_in, out, -1);
				} else if (_data != null) {
					out.write(_data);
				}
			} finally {
				out.close();
			}
		}
		// Non-POST calls return without connecting; the request goes out when the response is
		// first read.
		return con;
	}
}
