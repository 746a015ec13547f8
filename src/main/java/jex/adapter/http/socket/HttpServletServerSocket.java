/*
 * Servlet that opens a server socket during init instead of serving HTTP requests. It checks an
 * optional target system name against the context name and creates the socket by id. It then
 * merges the socket's attributes with the servlet's init parameters into an adapter configuration
 * and hands both to an accepter that binds. destroy closes that accepter.
 */
package jex.adapter.http.socket;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexConst;
import jex.adapter.ext.AdapterConfig;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.JexServerSocket;
import jex.net.socket.nio.JexServerSocketManager;
import jex.sys.JexSystem;
import jex.util.CamelCaseMap;
import jex.util.StringUtil;

public class HttpServletServerSocket extends HttpServlet{
	private static final long serialVersionUID = -2424054438772722355L;
	private static final JexLogger LOG = JexLogFactory.getLogger(HttpServletServerSocket.class);
	
	public static final String SOCKET_ID 		= "socketId";
	public static final String RUN_SYS_NAME 	= "targetSystem";
	
	private HttpServletServerSocketAccepter _accepter = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		JexSystem.getInstance();
		// When targetSystem is set and differs from JEX_CONTEXT_NAME, init returns before any
		// socket is created, and _accepter stays null. A blank value skips the check.
		String strSysName = config.getInitParameter(RUN_SYS_NAME);
		if(!StringUtil.isBlank(strSysName)) {
			String strContextName = JexConst.getProperty("JEX_CONTEXT_NAME");
			if(LOG.isInfo()) {
				LOG.info("ServletName "+getServletName()+" Target System Name : "+strSysName+" Check System Name : "+strContextName+" start "+strSysName.equals(strContextName));
			}
			if(!strSysName.equals(strContextName)) {
				return;
			}
		}
		String strSocketId = config.getInitParameter(SOCKET_ID);
		if(LOG.isInfo()) {
			LOG.info("ServerSocket Create id :: "+strSocketId);
		}
		JexServerSocket ssocket = JexServerSocketManager.createJexServerSocket(strSocketId);
		
		Enumeration enu = config.getInitParameterNames();
		// Socket attributes go in first, so non-blank init parameters override them. Blank keys
		// and values are skipped, so an empty init parameter never clears a socket attribute.
		Map<String, Object> map = new CamelCaseMap();
		map.putAll(ssocket.getAttribute());
		while(enu!=null&&enu.hasMoreElements()) {
			String strKey = (String)enu.nextElement();
			if(StringUtil.isBlank(strKey))continue;
			String strValue = config.getInitParameter(strKey);
			if(StringUtil.isBlank(strValue))continue;
			map.put(strKey, strValue);
		}
		try {
			AdapterConfig socketConfig = new AdapterConfig(getServletName(),map);
			_accepter = new HttpServletServerSocketAccepter(ssocket,socketConfig);
			_accepter.bind();
		} catch (IOException e) {
			if(LOG.isError()) {
				LOG.error("ServerSocket 초기화 오류", e);
			}
		}
		LOG.info("ServerSocket start!");
	}
	/**
	 * Empty: this servlet does nothing with HTTP requests, and socket traffic goes through the
	 * accepter instead.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{}
	public void destroy(){
		// If init returned early, _accepter is null; the catch absorbs the resulting exception,
		// and destroy still clears the field.
		try { _accepter.close(); }catch(Exception e){}
		_accepter = null;
	}
	
}
