/*
 * Base servlet for HTTP adapters that inspects every request before normal dispatch. A request
 * whose JEX_ID header is "POLLING" is answered at once with getPollingData and goes no further.
 * For any other request, headers and parameters are dumped when debug logging is on. The request
 * is then passed to the superclass. Subclasses override getPollingData to change the polling
 * reply, which defaults to "OK".
 */
package jex.adapter.http;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.adapter.AdapterServlet;
import jex.log.JexLogFactory;
import jex.log.JexLogger;

public abstract class AbstractHttpAdapter extends AdapterServlet{
	protected JexLogger LOG = JexLogFactory.getLogger(AbstractHttpAdapter.class);
	private static final long serialVersionUID = -2885091397305680847L;
	
	/**
	 * Called only when debug logging is on; for each parameter it logs only the first value, which
	 * is what getParameter returns.
	 */
	protected void printDebug(HttpServletRequest req, HttpServletResponse res) {
		Enumeration<String> enu = req.getHeaderNames();
		LOG.debug("Request Header ========================================");
		LOG.debug("Request CharacterEncoding ", req.getCharacterEncoding());
		LOG.debug("Request URL ", req.getRequestURI());
		LOG.debug("Request Method ", req.getMethod());
		Object obj;
		if (enu != null) {
			while (enu.hasMoreElements()) {
				obj = enu.nextElement();
				if (obj == null)
					continue;

				LOG.debug("Request Header : ", obj, "=", req.getHeader(obj.toString()));
			}
		}
		LOG.debug("Request Header End =====================================");
		LOG.debug("Request Parameter  =====================================");
		enu = req.getParameterNames();
		String strKey = null;
		while (enu != null && enu.hasMoreElements()) {
			strKey = enu.nextElement();
			LOG.debug(strKey + " :: " + req.getParameter(strKey));
		}
		LOG.debug("Request Parameter End ====================================");
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The polling check comes first, so polling requests skip the debug dump and the
		// superclass dispatch.
		String strId = request.getHeader("JEX_ID");
		
		if("POLLING".equals(strId)) {
			// Written through the response writer, so the text follows the response's character
			// encoding.
			response.getWriter().print(getPollingData());
			return;
		}
		
		if(LOG.isDebug()) {
			printDebug(request, response);
		}
		super.service(request, response);
	}
	
	public String getPollingData() {
		return "OK";
	}
}
