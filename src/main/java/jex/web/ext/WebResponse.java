package jex.web.ext;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response as a web service sees it.
 */
public class WebResponse extends HttpServletResponseWrapper {

	public WebResponse(HttpServletResponse response) {
		super(response);
	}

	/**
	 * A response of the service's own (see WebRequest()): its output goes nowhere.
	 */
	public WebResponse() {
		// Only getWriter and the attribute methods work; other getters throw
		// UnsupportedOperationException.
		this(WebRequest.detached(HttpServletResponse.class));
	}
}
