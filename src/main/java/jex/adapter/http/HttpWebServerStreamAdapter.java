package jex.adapter.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.exception.JexException;
import jex.sys.info.impl.ServiceInfo;
import jex.web.JexContextWeb;
import jex.web.JexSystemWeb;

public class HttpWebServerStreamAdapter extends HttpServerStreamAdapter {
	
	private static final long serialVersionUID = -1785451663477156074L;

	/**
	 * 아답터를 통해 호출된 서비스의 ServiceInfo를 조회하고,
	 * 조회된 경우 웹 컨텍스트를 준비한다.
	 * 
	 * @param id 서비스ID
	 * @return JexSystemWeb에 등록된 ServiceInfo, 없으면 null
	 * @throws JexException 조회 중 오류가 발생한 경우
	 */
	@Override
	protected ServiceInfo getServiceInfo(String id, HttpServletRequest request, HttpServletResponse response) throws JexException
	{
		// Services are looked up in the web registry rather than by config service type; a null
		// return comes back without any context being set up.
		ServiceInfo serviceInfo = JexSystemWeb.getServiceInfo(id);
		if (serviceInfo != null) {
			// The return value is not used; the call is made only to prepare the web context for
			// this request.
			JexContextWeb.getContext(serviceInfo, request, response);
		}
		return serviceInfo;
	}
}
