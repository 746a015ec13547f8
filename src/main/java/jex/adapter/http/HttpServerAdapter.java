package jex.adapter.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.adapter.AdapterUtil;
import jex.adapter.ext.AdapterConfig;
import jex.adapter.http.protocol.AbstractPerformReceiveProtocol;
import jex.adapter.http.protocol.DefaultReceiveProtocol;
import jex.adapter.http.protocol.v10.ReceiveProtocol;
import jex.data.JexData;
import jex.data.impl.svc.JexDataOutSVC;
import jex.data.item.DataItem;
import jex.data.util.JexDataUtil;
import jex.enums.JexDataFieldType;
import jex.enums.JexServiceType;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystem;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.util.CamelCaseMap;
import jex.util.JexUtil;
import jex.web.ext.WebRequest;

public class HttpServerAdapter extends AbstractHttpAdapter
{
	/**
	 * Logger
	 */
	protected static JexLogger LOG = JexLogFactory.getLogger(HttpServerAdapter.class);
	
	/**
	 * Session Error Logger
	 */
	protected static  JexLogger LOG_SESSION = JexLogFactory.getLogger("session_error", HttpServerAdapter.class);
	
	private static final long serialVersionUID = -2424054438772722355L;
	
	private AdapterConfig _config = null;
	
	private boolean _bNull2Void = false;
	
	private boolean _bTrim = false;
	
	/**
	 * Session 사용여부(default:true)
	 */
	private boolean _bUserSession = true;
	
	/**
	 * [Y]:Get지원, [ElSE] Post처리만 함(default:false)
	 */
	private boolean _bGetService = false;
	
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		 
		// init-param names are loaded through CamelCaseMap before building the adapter config.
		_config        = new AdapterConfig(getServletName(), toMap(config));
		
		// Each flag keeps its field default when the init-param is absent; the defaults are
		// null2void=false, trim=false, session=true and doGetService=false.
		_bNull2Void    = JexUtil.toBoolean(config.getInitParameter("null2void"), _bNull2Void);
		_bTrim         = JexUtil.toBoolean(config.getInitParameter("trim"), _bTrim);
		_bUserSession  = JexUtil.toBoolean(config.getInitParameter("session"), _bUserSession);
		_bGetService   = JexUtil.toBoolean(config.getInitParameter("doGetService"), _bGetService);
		
		
		StringBuilder sb = new StringBuilder();
		sb.append("================================================================================").append("\n");
		sb.append("          ").append(HttpServerAdapter.class.getName()).append("[").append(getServletName()).append(")").append("\n");
		sb.append("================================================================================").append("\n");
		sb.append(" null2void     : ").append(_bNull2Void).append("\n");
		sb.append(" trimData      : ").append(_bTrim).append("\n");
		sb.append(" UserSession   : ").append(_bUserSession).append("\n");
		sb.append(" GET Service   : ").append(_bGetService).append("\n");
		sb.append(" AdapterConfig : ").append(_config).append("\n");
		sb.append(" MappingId     : ").append(_config.getAttribute("mapping_id")).append("\n");
		sb.append("================================================================================").append("\n");
		System.out.println(sb.toString());
    }
	
	
	/**
	 * Adapter 설정정보를 반환한다.
	 *
	 * @return AdapterConfig 설정정보
	 */
	public AdapterConfig getAdapterConfig() 
	{
		return _config;
	}

	/**
	 * 입력항목에 '좌/우' 공백전문을 Trim할지 결정
	 * 
	 * @return true/false
	 */
	public boolean isTrimData()
	{
		return _bTrim;
	}
	
	/**
	 * 입력항목에 'null' 전문을 공백처리할지 결정 
	 * 
	 * @return true/false
	 */
	public boolean isNull2Void()
	{
		return _bNull2Void;
	}
	
	/**
	 * Web Service GET방식을 지원할지 결정함
	 * 
	 * @return true/false
	 */
	public boolean isGetService()
	{
		return _bGetService;
	}
	
	/**
	 * Http에 대한 Session을 사용할지 결정(default:true)
	 * 
	 * @return true/false
	 */
	public boolean isUserSession()
	{
		return( _bUserSession );
	}
	
	/**
	 * 서블릿 init-param을 읽어서 map에 적재 
	 * 
	 */
	private Map<String,String> toMap(ServletConfig config)
	{
		Map<String, String> result     = new CamelCaseMap();
	
		Enumeration<String> enu = config.getInitParameterNames();
		
		// An empty or null enumeration yields an empty map; null keys and null values are skipped.
		if(enu!=null)
		{
			while( enu.hasMoreElements() )
			{	
				Object objKey = enu.nextElement();		    	
				if( objKey == null ) continue;
				
				String strValue = config.getInitParameter(objKey.toString());
		    	if( strValue != null )
		    	{
		    		result.put(objKey.toString(), strValue);
		    	}
			}
		}
		
		return result;
	}
	
	/**
	 * 서비스에 필요한 context 를 설정
	 * 
	 * @param context {@link JexContext}
	 * @param input JexData 서비스 호출에 필요한 입력 {@link JexData}
	 * @param request HTTP 클라이언트가 넣어준 정보
	 * @param response HTTP 클라이어언트가 응답을 받기 위한 정보
	 * 
	 * @return JexContext {@link JexContext}
	 */
	protected JexContext initContext(JexContext context, JexData input, HttpServletRequest request, HttpServletResponse response)
	{	
		// Auto-close is turned off because doPost closes the context itself in its finally block.
		context.setAutoClose(false);
		return context;
	}
	
	/**
	 * 아답터를 통해 호출된 서비스가 JexSystem에 등록되었는지 체크
	 * 
	 * @param id ID 서비스ID
	 * @return ServiceInfo 서비스 정보 {@link ServiceInfo}
	 * 
	 * @throws JexException 서비스정보가 없는 경우 발생
	 */
	protected ServiceInfo getServiceInfo(String id) throws JexException
	{
		ServiceInfo result = (ServiceInfo)JexSystem.getServiceInfo(JexServiceType.SVC, id);
		
		if( result == null )
		{
			// An unregistered service ID fails here, and doPost turns that failure into error
			// response data.
			throw ExceptionManager.toJexException("JEXS0000004", new String[]{id});
		}

		return result;
	}
	
	/**
	 * JexData를 생성
	 * 
	 * @param info ServicInfo {@link ServiceInfo}
	 * @return JexData 서비스 입력정보 {@link JexData}
	 */
	protected JexData createJexData(ServiceInfo info)
	{
		return info.createInputData();
	}
	
	/**
	 * Applies trim and null2void to the STRING items of the input read.
	 */
	protected void applyInputOptions(JexData input)
	{
		for(int i = 0; i < input._getItemSize(); i++)
		{
			DataItem item = input._getDataItem(i);
			if(item.getFieldType() != JexDataFieldType.STRING) continue;
			Object value = input.get(item.getId());
			if(value == null && isNull2Void()) input.put(item.getId(), "");
			else if(value instanceof String && isTrimData()) input.put(item.getId(), ((String)value).trim());
		}
	}
	
	
	
	/**
	 * 
	 * @param request HTTP 클라이언트가 넣어준 정보
	 * @param response HTTP 클라이어언트가 응답을 받기 위한 정보
	 * 
	 * @return 프로토콜 버전에 따른 {@link AbstractPerformReceiveProtocol} 구현체
	 */
	protected AbstractPerformReceiveProtocol createPerformProtocol(HttpServletRequest request, HttpServletResponse response)
	{
		// Only the exact header value "V10" selects the v1.0 protocol; any other value, or no
		// header, uses the default protocol.
		if( "V10".equals(request.getHeader("Jex-Protocol-Version")) ) return new ReceiveProtocol(getAdapterConfig().getConfig(), request, response);
		
		// 기본 프로토콜로 처리하도록 한다.
		return new DefaultReceiveProtocol(getAdapterConfig().getConfig(), request, response);
	}
	
	/**
	 * <pre>
	 * GET방식으로 호출되는 경우 URI의 마지막 경로(확장자 제외)를 JEX_ID로 설정하고
	 * POST와 동일하게 처리한다.
	 * </pre>
	 *
	 * @param request 요청정보
	 * @param response 응답정보
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if(isGetService())
		{
			String strURL = request.getRequestURI();
			
			// The service ID is the last URI segment with its extension cut at the last dot, e.g.
			// "/app/svc/ABC001.do" gives "ABC001".
			int nIndex = strURL.lastIndexOf("/");
			if(nIndex!=-1)
			{
				strURL = strURL.substring(nIndex + 1);	
				
				nIndex = strURL.lastIndexOf(".");
				if(nIndex!=-1)
				{
					strURL = strURL.substring(0, nIndex);
				}
			}
			
			// The ID is passed as the JEX_ID request attribute, and doPost handles the request
			// from there.
			request.setAttribute("JEX_ID", strURL);
			doPost(request, response);
		}
		else
		{
			super.doGet(request, response);
		}
		
	}

	/**
	 * <pre>
	 * [0] 프로토콜 생성
	 * [1] ServiceInfo 조회 및 JexData 생성
	 * [2] 입력 읽기
	 * [3] JexContext 생성
	 * [4] Service 실행
	 * [5] 응답 전송
	 * 
	 * 오류가 발생하면 에러데이터로 응답한다.
	 * </pre>
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		JexData                       input        = null;
		JexData                       result       = null;
		JexContext                    context      = null;
		ServiceInfo                   serviceInfo  = null;
		boolean                       bPrintLog    = false;
		WebRequest                    webRequest   = null;
		JexSocketReader               reader       = null;
		AbstractPerformReceiveProtocol protocol    = null;
		
		try
		{
			// v1.0 프로토콜 체크(헤더값등을 읽에서 처리하도록 한다)
			protocol = createPerformProtocol(request, response);
			
			//----------------------------------------------------------------------------------------
			// [2] 서비스에 대한 서비스 설정정보를 JexSystemInfo에서 조회하고 JexData를 생성
			//----------------------------------------------------------------------------------------
			try
			{
				// 서비스 정보를 조회
				serviceInfo = getServiceInfo(protocol.getId());
				
				//--------------------------------------------------------------------------------------------------------------
				// JexData를 생성
				input = createJexData(serviceInfo);
				
				// The reader wraps this request and response so AdapterUtil can build the context
				// and error data from it.
				reader = new JexSocketReader(request, response);
				
				//--------------------------------------------------------------------------------------------------------------
				// 프로토콜에 따른 입력을 읽는다...
				//--------------------------------------------------------------------------------------------------------------
				protocol.read(input);
				applyInputOptions(input);
				
				// bPrintLog records whether the input has already been logged, so the error path
				// does not log it twice.
				if( LOG.isDebug() )
				{
					bPrintLog = true;
					LOG.debug("INPUT JSON : ", input);
				}
				
				
				//--------------------------------------------------------------------------------------------------------------
				// JexContext 생성 및 상태설정
				//--------------------------------------------------------------------------------------------------------------
				context = AdapterUtil.initContext(serviceInfo, input, reader);
				
				//--------------------------------------------------------------------------------------------------------------
				// Session 사용여부에 따라 요청정보를 감싸서 context를 설정
				//--------------------------------------------------------------------------------------------------------------
				if(! isUserSession())
				{
					// When sessions are off, the request is wrapped in a WebRequest so the service
					// sees the session setting.
					webRequest = new WebRequest(request, this.getServletContext(), isUserSession());
					context    = initContext(context, input, webRequest, response);
				}
				else
				{
					context    = initContext(context, input, request, response);	
				}
				
				
				//--------------------------------------------------------------------------------------------------------------
				// Service를 실행하고, 실행결과에 대한 JexData를 반환...
				//--------------------------------------------------------------------------------------------------------------
				result = AdapterUtil.executeService(getAdapterConfig(), serviceInfo, input);
				
				// The session check runs only after the service has executed and only in the
				// wrapped, no-session case.
				if(! isUserSession() && webRequest != null)
				{
					webRequest.checkSession();
				}
			}
			catch(Throwable tt)
			{
				//----------------------------------------------------------------------------------------
				// [2] 에러가 발생한 경우
				// 에러데이터를 생성한다.
				//----------------------------------------------------------------------------------------
				Throwable t = ExceptionManager.getOriginalException(tt); 
				
				//Error난 경우 이전에 로깅하지 못한 경우 로깅
				if(!bPrintLog && LOG.isDebug())
				{
					LOG.debug("INPUT JSON : ", input);
				}

				// 에러 데이터로 생성한다.
				result = (JexDataOutSVC)AdapterUtil.makeErrorData(t, input, getAdapterConfig(), reader);
			}
			
			//----------------------------------------------------------------------------------------
			// [3] 로직 수행 후 응답처리자 실행
			//----------------------------------------------------------------------------------------
			if(result != null)
			{
				if( LOG.isDebug() )
				{
					//마스킹 정보에서 민감정보로 체크된 정보에 대해 전문에서 마스킹처리를 한다.
					LOG.debug("JSON RESULT [SESSION:", isUserSession(), ":", request.getSession(false), "]:: ", JexDataUtil.toJSONMaskString(result));
				}
				
				
				// The context is freed before writing the response; the finally block still closes
				// it afterwards.
				AdapterUtil.freeContext(context, input, result);
				// 응답처리를 한다
				protocol.write(result);
			}
		}
		catch(Throwable t)
		{
			// 여기서 에러가 발생할 수 있으므로 이때 에러로깅해서 처리자에게 정보를 제공한다.
			if( LOG.isError() ) LOG.error("응답 전송중 오류", t);
		}
		finally
		{
			// 리소스 종료.
			if(protocol!=null)
			{
				// Close failures are ignored so that closing the protocol cannot skip closing the
				// context.
				try{ protocol.close(); }catch(Throwable t){}
			}
			
			if( context  != null )
			{
				try{ context.close(); }catch(Throwable t){}
			}
		}
	}

	@Override
	public void disable(HttpServletRequest request, HttpServletResponse response, String code, String message) throws IOException, ServletException
	{
		JexData                        input       = null;
		JexData                        result      = null;
		ServiceInfo                    serviceInfo = null;
		AbstractPerformReceiveProtocol protocol    = null;
		
		try
		{
			// v1.0 프로토콜 체크(헤더값등을 읽에서 처리하도록 한다)
			protocol = createPerformProtocol(request, response);
			
			//----------------------------------------------------------------------------------------
			// [2] 서비스에 대한 서비스 설정정보를 JexSystemInfo에서 조회하고 JexData를 생성
			//----------------------------------------------------------------------------------------
			// 서비스 정보를 조회
			serviceInfo = getServiceInfo(protocol.getId());
			
			//--------------------------------------------------------------------------------------------------------------
			// JexData를 생성
			input = createJexData(serviceInfo);
			
			//----------------------------------------------------------------------------------------
			// [2] 에러데이터를 생성한다.
			//----------------------------------------------------------------------------------------
			result = (JexDataOutSVC)AdapterUtil.makeErrorData(new JexBIZException(code, new String[]{message}), input, getAdapterConfig(), null);
			if( LOG.isDebug() )
			{
				//마스킹 정보에서 민감정보로 체크된 정보에 대해 전문에서 마스킹처리를 한다.
				LOG.debug("JSON RESULT [SESSION:", isUserSession(), ":", request.getSession(false), "]:: ", JexDataUtil.toJSONMaskString(result));
			}
			
			protocol.write(result);
		}
		catch(Throwable t)
		{
			// 여기서 에러가 발생할 수 있으므로 이때 에러로깅해서 처리자에게 정보를 제공한다.
			if( LOG.isError() ) LOG.error("응답 전송중 오류", t);
		}
		finally
		{
			// 리소스 종료.
			if(protocol!=null)
			{
				try{ protocol.close(); }catch(Throwable t){}
			}
			
		}
	}
}
