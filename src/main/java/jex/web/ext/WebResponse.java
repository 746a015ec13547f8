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
}
