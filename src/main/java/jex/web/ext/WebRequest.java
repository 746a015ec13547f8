package jex.web.ext;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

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

	public void checkSession() {
		HttpSession session = getSession(false);
		if (!_bUseSession && session != null && session.isNew()) {
			session.invalidate();
		}
	}
}
