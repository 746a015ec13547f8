/*
 * Counts each request passing through a servlet filter against a shared AdapterInfo, which it gets
 * from AdapterManager. init stores the config and resolves that info once. doFilter then runs the
 * subclass's doFilterImpl between start and success or failure calls. When the info is disabled,
 * doFilter instead hands the request to the subclass's disable, along with the stored error code
 * and message.
 */
package jex.adapter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jex.util.StringUtil;

public abstract  class AdapterFilter implements Filter {

	/**
	 * Set by init; while it stays null, getAdapterInfo keys the info by toString() instead of a
	 * config value.
	 */
	private  FilterConfig _config = null;		
	private  AdapterInfo _info = null; 
	  
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		 
		_config = config;
		getAdapterInfo();
	}

	public FilterConfig getFilterConfig() {
		return _config; 
	}	

	
	/**
	 * Resolves the info once and caches it. Key order: a non-blank MON_ID init parameter, else the
	 * filter name, else toString() when there is no config. For example, a filter named "login"
	 * without MON_ID shares the info keyed "login" with anything else using that key.
	 */
	protected AdapterInfo getAdapterInfo() {
		 
		if (_info == null) {			
			if (getFilterConfig() != null) {
				if (!StringUtil.isBlank(getFilterConfig().getInitParameter("MON_ID"))) {
					_info = AdapterManager.getAdapterInfo(getFilterConfig()
							.getInitParameter("MON_ID"));					
				}else {
					_info = AdapterManager.getAdapterInfo(getFilterConfig()
							.getFilterName());
				}				
			} else {
				_info = AdapterManager.getAdapterInfo(this.toString());
			}
		}
		return _info;
	}

	@Override
	public void destroy() {		 
	}
	
	@Override
	public final void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {		
		if (getAdapterInfo().isEnables()) {
			try {				
				getAdapterInfo().start(request);
				doFilterImpl(request, response, chain);
				getAdapterInfo().success(request);
			} catch (Throwable t) {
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
			// "A9999" is the code passed when the info has no error code; a null message becomes
			// the null2void default.
			disable(request, response, StringUtil.null2void(
					getAdapterInfo().getErrorCode(), "A9999"), StringUtil
					.null2void(getAdapterInfo().getErrorMessage()));
		}
	}
	
	public abstract void doFilterImpl(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException;
	
	public abstract void disable(ServletRequest request, ServletResponse response,
			String code,String message) throws IOException, ServletException;
}
