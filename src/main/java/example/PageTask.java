/*
 * Handles one web request as a page-class task. It builds the input of BCS PAGE_BCS from NAME,
 * runs it and copies its MESSAGE to the output data. It then sets the run's counters and reads
 * them back through the context's monitor. Last, it records the stop flag and whether the request
 * and response are the framework's web wrappers.
 */
package example;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.exception.JexException;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.task.ITaskMonitor;
import jex.task.jsp.AbstractTaskJSP;
import jex.web.JexContextWeb;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;

/**
 * Web service PAGE, a page-class task: the MESSAGE of the page-class BCS PAGE_BCS for NAME, the
 * counters (total/success/error) and stop flag of its run, and whether it sees the web request and
 * response (WEB).
 */
public class PageTask extends AbstractTaskJSP {

	private static final long serialVersionUID = 1L;

	public void jspInit() {
	}

	public void jspDestroy() {
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JexData input = (JexData) request.getAttribute(JexContextWeb.KEY_INPUT);
		JexData output = (JexData) request.getAttribute(JexContextWeb.KEY_OUTPUT);
		// The BCS input comes from PAGE_BCS's own service info, so only items that PAGE_BCS
		// defines are kept by put.
		JexData bcs = ((ServiceInfo) JexSystem.getServiceInfo(JexServiceType.BCS, "PAGE_BCS")).createInputData();
		bcs.put("NAME", input.get("NAME"));
		try {
			output.put("MESSAGE", executeBCS(bcs, true).get("MESSAGE"));
		} catch (JexException e) {
			throw new ServletException(e);
		}
		setTotalCount(2);
		incrementSuccessCount();
		incrementErrorCount();
		// The counters are read back from the context's service info as an ITaskMonitor. COUNT
		// shows total/success/error as that monitor holds them after the three calls above.
		ITaskMonitor monitor = (ITaskMonitor) JexContext.getContext().getServiceInfo();
		output.put("COUNT", monitor.getTotalCount() + "/" + monitor.getSuccessCount() + "/" + monitor.getErrorCount());
		output.put("STOP", String.valueOf(isStop()));
		// This is "true" only when both the request and the response are the framework's wrapper
		// types.
		output.put("WEB", String.valueOf(request instanceof WebRequest && response instanceof WebResponse));
	}
}
