package jex.resource.net.http;

/**
 * An HTTP client with its base URL (the action); calls go over HttpURLConnection.
 */
public class HttpClientAdapter {

	private final String _strId;
	private final String _strAction;

	public HttpClientAdapter(String id, String action) {
		_strId = id;
		_strAction = action;
	}

	public String getAction() {
		return _strAction;
	}

	/**
	 * The call goes out when its result is first read, to the parameter's URL or else the action.
	 */
	public HttpResult execute(HttpParameter param) {
		// No request is made here; HttpResult sends it on the first read, and each result sends
		// only once.
		return new HttpResult(param, _strAction);
	}

	@Override
	public String toString() {
		return _strId + "[" + _strAction + "]";
	}
}
