/*
 * Runs services from an HTTP request body read as a socket-style transaction message. init builds
 * an AdapterConfig from the servlet's init-params; doPost and disable each wrap the request and
 * response in a JexSocketReader, read one message, skip polling messages and take the service id
 * from the message bytes through that config. doPost then performs the service, while disable
 * answers with business error data built from the given code and message. Both go through the
 * overridable getServiceInfo, so a subclass can change how ids map to services.
 */
package jex.adapter.http;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.adapter.AdapterPerform;
import jex.adapter.AdapterUtil;
import jex.adapter.ext.AdapterConfig;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.info.impl.ServiceInfo;
import jex.util.CamelCaseMap;
import jex.util.StringUtil;
import jex.util.io.Reader;

/**
 * HTTP 요청 바디를 소켓 전문처럼 읽어서 서비스를 실행한다.
 */
public class HttpServerStreamAdapter extends AbstractHttpAdapter
{
	private static final long serialVersionUID = -2424054438772722355L;

	/**
	 * Logger
	 */
	private static JexLogger LOG = JexLogFactory.getLogger(HttpServerStreamAdapter.class);

	/**
	 * Set once in init and afterwards only read through getConfig, which supplies it to the
	 * message read, the id parse and dispatch.
	 */
	private AdapterConfig _adapterConfig = null;
	
	@SuppressWarnings("unchecked")
	private Map toMap(ServletConfig config)
    {
		Enumeration   enu    = config.getInitParameterNames();
		Map<String, String> result = new CamelCaseMap();
		
		while(enu.hasMoreElements())
		{
			String strKey  = (String)enu.nextElement();	
			String strValue = config.getInitParameter(strKey);
			if( strValue != null )
			{
				result.put(strKey, strValue);
			}
		}
		
		return result;
    }
	

	/**
	 * Servlet에 처음 올라왔을 때 호출 (1회)
	 * <pre>
	 * [0] init-param 값을 읽어 Config를 설정
	 * </pre>
	 * @param config {@link ServletConfig}
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		//------------------------------------------------------------------------------
		// [0] <init-param>에 기술된 속성값을 읽어 설정 정보를 저장
		//------------------------------------------------------------------------------
		super.init(config);
		
		// The config is named "S_" plus the servlet name, so a servlet named stream gets
		// "S_stream".
		_adapterConfig = new AdapterConfig("S_"+getServletName(), toMap(config));
		LOG.info("JexSocketConfig :: ", _adapterConfig);
		
		System.out.println(HttpServerStreamAdapter.class.getName() +" init!!" );
    }
	
	protected AdapterConfig getConfig()
	{
		return _adapterConfig;
	}

	
	/**
	 * Binds the given reader to the context returned by JexContext.getContext() and returns that
	 * same context.
	 */
	JexContext initContext(Reader reader)
	{	
		JexContext context = JexContext.getContext();
		context.setSocketReader(reader);
		
		return context;
	}
	
	/**
	 * 아답터를 통해 호출된 서비스의 ServiceInfo를 조회한다.
	 * 
	 * @param id 서비스ID
	 * @return JexSystem에 등록된 ServiceInfo 
	 * @throws JexException 조회 중 오류가 발생한 경우
	 */
	protected ServiceInfo getServiceInfo(String id, HttpServletRequest request, HttpServletResponse response) throws JexException
	{
		// Looks up by the service type configured on the adapter; request and response are not
		// read here but are passed so an override can use them, as HttpWebServerStreamAdapter
		// does.
		return AdapterUtil.getServiceInfo( getConfig().getJexServiceType(), id);
	}
	
	
	/**
	 * 소켓으로 들어온 요청을 처리하기 위한 method
	 * 
	 * @param request HTTP 클라이언트가 넣어준 정보
	 * @param response HTTP 클라이어언트가 응답을 받기 위한 정보
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		byte[]           buff         = null;
		ServiceInfo      serviceInfo  = null;
		boolean          bPrintReciveData = false;
		JexSocketReader  reader       = null;
		
		try
		{
			reader = new JexSocketReader(request, response);
			if(LOG.isDebug()) LOG.debug("JexAdapterPerform start "+getConfig().getId()+":"+Integer.toHexString(getConfig().hashCode()));
			
				// With a closed reader nothing is read or written, buff stays null, and at debug
				// level the finally block logs "Receive data Null".
				if(reader.isClose())
				{
					if( LOG.isError() ) LOG.debug("JexAdapterPerform Close Reader : "+reader);
				}
				else
				{
					// Reads one transaction message as bytes under the adapter config, passing -1
					// as the last argument.
					buff = reader.getTransactionData(getConfig(), -1);

					if(LOG.isDebug())
					{
						LOG.error("Receive data \n", StringUtil.setMessageDump("Receive data ["+reader+"]", buff, new Date()));
						// The flag stops the finally block from dumping the same bytes a second
						// time.
						bPrintReciveData = true;
					}
					
					//------------------------------------------------------------
					// polling 요청인 경우 서비스를 실행하지 않는다.
					//------------------------------------------------------------
					if(reader.getJexSocketConfig()!=null && reader.getJexSocketConfig().getJexSocketPolling()!=null)
					{
						// A polling message returns early without running a service; the finally
						// block still runs.
						if(reader.getJexSocketConfig().getJexSocketPolling().isPolling(buff, reader))
						{
							return;
						}
					}

					//------------------------------------------------------------
					// 입력데이터를 파싱해서 ServiceId를 조회한다.
					//------------------------------------------------------------
					String strServiceId = getConfig().toTRXId(buff);
					if(LOG.isDebug())
					{
						LOG.debug("Service id :: "+strServiceId);
					}
					
					//------------------------------------------------------------
					// 서비스 정보를 조회한다.
					//------------------------------------------------------------
					serviceInfo = getServiceInfo(strServiceId, request, response);
					// Hands the raw bytes, the reader and the config to AdapterPerform, which runs
					// the looked-up service.
					AdapterPerform.performAdapter(serviceInfo, buff, reader, this.getConfig());
				}
		}
		catch(Throwable t)
		{
			if( LOG.isError() ) LOG.error(String.valueOf(reader), t);
			// A message read but not dispatched (unknown service id) is answered with error data.
			if(buff != null)
			{
				// serviceInfo is still null here when the lookup itself threw; an IOException from
				// sending the error reply is dropped, while any other throwable from it leaves the
				// method.
				try { AdapterPerform.performErrorAdapter(t, serviceInfo, getConfig(), reader); } catch(IOException e) {}
			}
		}
		finally
		{
			// Dumps the message only when debug is on and it was not dumped earlier, which covers
			// failures after the read but before the first dump.
			if(LOG.isDebug() && !bPrintReciveData)
			{
				if(buff!=null)
				{
					LOG.error("Receive data \n", StringUtil.setMessageDump("Receive data ["+reader+"]", buff, new Date()));
				}
				else
				{
					LOG.error("Receive data Null");
				}
			}
		}
	}


	/**
	 * Follows the same read, polling check and id parse as doPost, but replies with a
	 * JexBIZException built from code and message instead of running the service.
	 */
	@Override
	public void disable(HttpServletRequest request, HttpServletResponse response, String code, String message) throws IOException, ServletException
	{
		byte[]           buff         = null;
		boolean          bPrintReciveData = false;
		JexSocketReader  reader       = null;
		
		try
		{
			reader = new JexSocketReader(request, response);
			if(LOG.isDebug()) LOG.debug("JexAdapterPerform start "+getConfig().getId()+":"+Integer.toHexString(getConfig().hashCode()));
			
				if(reader.isClose())
				{
					if( LOG.isError() ) LOG.debug("JexAdapterPerform Close Reader : "+reader);
				}
				else
				{
					buff = reader.getTransactionData(getConfig(), -1);
					if(LOG.isDebug())
					{
						LOG.error("Receive data \n", StringUtil.setMessageDump("Receive data ["+reader+"]", buff, new Date()));
						bPrintReciveData = true;
					}
					
					//------------------------------------------------------------
					// polling 요청인 경우 에러응답을 하지 않는다.
					//------------------------------------------------------------
					if(reader.getJexSocketConfig()!=null && reader.getJexSocketConfig().getJexSocketPolling()!=null)
					{
						if(reader.getJexSocketConfig().getJexSocketPolling().isPolling(buff, reader))
						{
							// Polling messages get no error reply.
							return;
						}
					}

					//------------------------------------------------------------
					// 입력데이터를 파싱해서 ServiceId를 조회한다.
					//------------------------------------------------------------
					String strServiceId = getConfig().toTRXId(buff);
					if(LOG.isDebug())
					{
						LOG.debug("Service id :: "+strServiceId);
					}
					
					// The lookup runs inside this call's arguments, so if it throws, the catch
					// below replies with a null ServiceInfo.
					AdapterPerform.performErrorAdapter(new JexBIZException(code, new String[]{message}), getServiceInfo(strServiceId, request, response), this.getConfig(), reader);
				}
		}
		catch(Throwable t)
		{
			if( LOG.isError() ) LOG.error(String.valueOf(reader), t);
			// A message read but not dispatched (unknown service id) is answered with error data.
			if(buff != null)
			{
				// The error sent here is the caught throwable, not the business error built from
				// code and message.
				try { AdapterPerform.performErrorAdapter(t, null, getConfig(), reader); } catch(IOException e) {}
			}
		}
		finally
		{
			if(LOG.isDebug() && !bPrintReciveData)
			{
				if(buff!=null)
				{
					LOG.error("Receive data \n", StringUtil.setMessageDump("Receive data ["+reader+"]", buff, new Date()));
				}
				else
				{
					LOG.error("Receive data Null");
				}
			}
		}
	}
}
