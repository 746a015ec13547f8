package jex.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

import jex.JexContext;
import jex.data.JexData;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.IServiceInfo;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.PerformUtil;
import jex.web.exception.JexWebException;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;

/**
 * Context of a web service: a JexContext that holds the web request and response of its call.
 */
public class JexContextWeb extends JexContext {

	/** request attributes of a page-class task: its input, and its output (the reverse data to fill) */
	public static final String KEY_INPUT = "JEX_INPUT";
	public static final String KEY_OUTPUT = "JEX_OUTPUT";

	private HttpServletRequest _request;
	private HttpServletResponse _response;

	/**
	 * data may be null here, and so may the request and response (see createContext).
	 */
	protected JexContextWeb(IServiceInfo info, JexData data, HttpServletRequest request, HttpServletResponse response) {
		super(null, info, data);
		_request = request;
		_response = response;
	}

	/**
	 * A new web context on this thread for the service and the request, before its data is made
	 * (the service's createContext takes it up).
	 */
	public static JexContext getContext(ServiceInfo info, HttpServletRequest request, HttpServletResponse response) {
		return setContext(new JexContextWeb(info, null, request, response));
	}

	/**
	 * The web context of the service and its data, given the request and response, with the
	 * service checked: a JexWebException (switched off: JEXS3000006, out of hours: JEXS3000000)
	 * comes as the cause of a JexRuntimeException.
	 */
	public static JexContext getContext(IServiceInfo info, JexData data, WebRequest request, WebResponse response) {
		// The context may be the thread's existing one, so the request and response are set on it
		// afterwards.
		JexContextWeb context = (JexContextWeb) createContext((ServiceInfo) info, data);
		context._request = request;
		context._response = response;
		try {
			PerformUtil.checkWebServiceInfo(info, request, response);
		} catch (JexWebException e) {
			throw ExceptionManager.toJexRuntimeException(e);
		}
		return context;
	}

	/**
	 * The context of a web service (ServiceInfo.createContext): the web context of this thread when
	 * it is for the service and has no other data, else a new one in its place.
	 */
	public static JexContext createContext(ServiceInfo info, JexData data) {
		JexContext context = getContext(false);
		// A new context takes the thread's place when the current one is not a web context, is for
		// another service, or already holds other data. The new one has no request or response.
		if (!(context instanceof JexContextWeb) || context.getServiceInfo() != info
				|| (context.getServiceData() != null && context.getServiceData() != data)) {
			return setContext(new JexContextWeb(info, data, null, null));
		}
		return getContext(info, data);
	}

	/**
	 * Runs a page-class task (an HttpJspPage) on the request and response of the thread's web
	 * context: the request attribute JEX_INPUT holds its input and JEX_OUTPUT the output it gives
	 * back (as they were again afterwards).
	 */
	public static JexData invokePage(Object page, JexData data) throws Throwable {
		// The thread's context must be a JexContextWeb, and page must be an HttpJspPage; otherwise
		// the casts throw ClassCastException.
		JexContextWeb context = (JexContextWeb) getContext();
		HttpServletRequest request = context._request;
		// The earlier values are saved so that a nested page call gives the outer call back its
		// input and output.
		Object objInput = request.getAttribute(KEY_INPUT);
		Object objOutput = request.getAttribute(KEY_OUTPUT);
		request.setAttribute(KEY_INPUT, data);
		// The output starts as the reverse data of the input. The page may set another object, and
		// whatever the attribute holds at the end is returned.
		request.setAttribute(KEY_OUTPUT, data.createReverseData());
		try {
			((HttpJspPage) page)._jspService(request, context._response);
			return (JexData) request.getAttribute(KEY_OUTPUT);
		} finally {
			request.setAttribute(KEY_INPUT, objInput);
			request.setAttribute(KEY_OUTPUT, objOutput);
		}
	}
}
