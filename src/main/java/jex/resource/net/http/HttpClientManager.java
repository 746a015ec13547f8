package jex.resource.net.http;

import jex.JexConst;

/**
 * The HTTP clients of jex.properties: http.&lt;id&gt;.url is the base URL of a client's calls.
 */
public class HttpClientManager {

	public static HttpClientAdapter getHttpClientAdapter(String id) {
		// A new adapter on each call; a missing url leaves the action null.
		return new HttpClientAdapter(id, JexConst.getProperty("http." + id + ".url"));
	}
}
