package jex.web.ext;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import jex.data.JexData;
import jex.web.JexContextWeb;

/**
 * The request as a service sees it; with sessions off, a session made during the call is dropped
 * by checkSession.
 */
public class WebRequest extends HttpServletRequestWrapper {

	private final boolean _bUseSession;

	public WebRequest(HttpServletRequest request, ServletContext context, boolean useSession) {
		super(request);
		_bUseSession = useSession;
	}

	/**
	 * With sessions off.
	 */
	public WebRequest(HttpServletRequest request, ServletContext context) {
		this(request, context, false);
	}

	/**
	 * A request of the service's own, apart from any call's (a web service's later run on the async
	 * pool): it holds its attributes only.
	 */
	public WebRequest() {
		// A proxy stands behind this request, not a servlet request.
		this(detached(HttpServletRequest.class), null);
	}

	/**
	 * A request or response that holds its own attributes, whose writer's output goes nowhere and
	 * whose setters do nothing; it supports nothing else.
	 */
	static <T> T detached(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			private final Map<Object, Object> _attributes = new ConcurrentHashMap<Object, Object>();

			public Object invoke(Object proxy, Method method, Object[] args) {
				String strName = method.getName();
				// Attributes live in a ConcurrentHashMap, which refuses null values. So setting
				// null removes the attribute, as the servlet API does.
				if (strName.equals("getAttribute")) return _attributes.get(args[0]);
				if (strName.equals("getAttributeNames")) return Collections.enumeration(_attributes.keySet());
				if (strName.equals("setAttribute") && args[1] != null) _attributes.put(args[0], args[1]);
				else if (strName.equals("setAttribute") || strName.equals("removeAttribute")) _attributes.remove(args[0]);
				else if (strName.equals("getWriter")) return new PrintWriter(new CharArrayWriter());
				else if (method.getReturnType() != void.class) throw new UnsupportedOperationException(strName);
				return null;
			}
		}));
	}

	/**
	 * The input of the web service, as its page reads it (request attribute JEX_INPUT).
	 */
	public void setJexData(JexData data) {
		// Setting null data removes JEX_INPUT.
		setAttribute(JexContextWeb.KEY_INPUT, data);
	}

	public void checkSession() {
		HttpSession session = getSession(false);
		// Only a session made during this call (isNew) is dropped. A session that already existed
		// stays even with sessions off.
		if (!_bUseSession && session != null && session.isNew()) {
			session.invalidate();
		}
	}
}
