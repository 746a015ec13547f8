/*
 * Servlet counterpart of AdapterFilter: the info is keyed by the servlet name and resolved at
 * init. The final generic service method wraps each call to the HTTP service overload in start and
 * success or failure, so subclasses handle requests through the usual HttpServlet methods. While
 * the info is disabled, requests go to the subclass's disable instead.
 */
package jex.adapter;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.util.StringUtil;

public abstract  class AdapterServlet extends HttpServlet   {

	private static final long serialVersionUID = 4186944879427667257L;

	private  AdapterInfo _info = null;

	@Override
	public void init(ServletConfig config) throws ServletException {		 
		super.init(config);
		getAdapterInfo();
	}

 
	/**
	 * Keyed by getServletName, which relies on init having stored the servlet config.
	 */
	protected AdapterInfo getAdapterInfo() {
		if (_info == null) {
			_info = AdapterManager.getAdapterInfo(super.getServletName());
		}
		return _info;
	}

	@Override 
	public final void service(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {
		if (getAdapterInfo().isEnables()) {
			try {				
				getAdapterInfo().start(request);
				// Casting to the HTTP types happens inside the try, so a non-HTTP request is
				// counted as a failure and ends wrapped in a ServletException.
				service((HttpServletRequest) request, (HttpServletResponse) response);
				getAdapterInfo().success(request);
			} catch (Throwable t) {
				// Same order as in AdapterFilter: record the failure, then rethrow IOException or
				// ServletException as they are and wrap anything else.
				getAdapterInfo().failure(request, t);
				if (t instanceof IOException){
					throw (IOException)t;
				}else if (t instanceof ServletException){
					throw (ServletException)t;
				}else{
					throw new ServletException(t);
				}
				
			}
		} else {
			disable((HttpServletRequest) request, (HttpServletResponse) response, StringUtil.null2void(
					getAdapterInfo().getErrorCode(), "A9999"), StringUtil
					.null2void(getAdapterInfo().getErrorMessage()));
		}
	}
 
	public abstract void disable(HttpServletRequest request, HttpServletResponse response,
			String code,String message) throws IOException, ServletException;
	 
}
