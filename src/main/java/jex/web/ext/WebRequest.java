package jex.web.ext;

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
	 * The input of the web service, as its page reads it (request attribute JEX_INPUT).
	 */
	public void setJexData(JexData data) {
		setAttribute(JexContextWeb.KEY_INPUT, data);
	}

	public void checkSession() {
		HttpSession session = getSession(false);
		if (!_bUseSession && session != null && session.isNew()) {
			session.invalidate();
		}
	}
}
