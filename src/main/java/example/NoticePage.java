/*
 * Handles one web request as a page class. It reads the input data from a request attribute, logs
 * its MESSAGE and copies MESSAGE into the output data held in another request attribute.
 */
package example;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.task.jsp.AbstractAsyncTaskJSP;
import jex.web.JexContextWeb;

/**
 * Async web service NOTICE_PAGE, a page class: answers at once, then logs MESSAGE on its own.
 */
public class NoticePage extends AbstractAsyncTaskJSP {

	private static final long serialVersionUID = 1L;

	private static final JexLogger LOG = JexLogFactory.getLogger(NoticePage.class);

	public void jspInit() {
	}

	public void jspDestroy() {
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Both request attributes are cast to JexData. If the input attribute is missing, input is
		// null and the log call below throws a NullPointerException.
		JexData input = (JexData) request.getAttribute(JexContextWeb.KEY_INPUT);
		LOG.info("NOTICE_PAGE : ", input.get("MESSAGE"));
		((JexData) request.getAttribute(JexContextWeb.KEY_OUTPUT)).put("MESSAGE", input.get("MESSAGE"));
	}
}
