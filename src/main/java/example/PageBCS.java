package example;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.task.jsp.AbstractBCSJSP;
import jex.web.JexContextWeb;

/**
 * BCS PAGE_BCS, a page-class BCS: "Hello, NAME at " the path of the web request, also told to the
 * async service NOTICE.
 */
public class PageBCS extends AbstractBCSJSP {

	private static final long serialVersionUID = 1L;

	public void jspInit() {
	}

	public void jspDestroy() {
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response) {
		JexData input = (JexData) request.getAttribute(JexContextWeb.KEY_INPUT);
		// getRequestURI gives the path without the query string.
		String strMessage = "Hello, " + input.get("NAME") + " at " + request.getRequestURI();
		((JexData) request.getAttribute(JexContextWeb.KEY_OUTPUT)).put("MESSAGE", strMessage);
		// NOTICE's own input data keeps only its items; the one message goes to both the output
		// and NOTICE.
		JexData notice = ((ServiceInfo) JexSystem.getServiceInfo(JexServiceType.SVC, "NOTICE")).createInputData();
		notice.put("MESSAGE", strMessage);
		executeASyncService(notice);
	}
}
