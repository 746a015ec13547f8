/*
 * Helpers for the socket adapter flow: looking up a service by type and id, setting up a context
 * from the reader, running a service with optional AdapterConfig hooks, and building error
 * replies. executeService and makeErrorData both consult the AdapterConfig's result maker, so
 * normal and error replies can be shaped by the same config.
 */
package jex.adapter;

import java.io.IOException;

import jex.JexContext;
import jex.adapter.ext.AdapterConfig;
import jex.data.AbstractJexData;
import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystem;
import jex.sys.TaskUtil;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;
import jex.util.StringUtil;

public class AdapterUtil {

	private static JexLogger LOG = JexLogFactory
			.getLogger(AdapterUtil.class);

	/**
	 * Order matters: the input checker can reject the input by throwing before the service runs,
	 * and the target is set on the input. After the service, an error trace stored in the result
	 * is thrown so callers treat it as a failure. Only then does the result maker rewrite the
	 * output.
	 */
	public static JexData executeService(JexSocketConfig config,
			ServiceInfo serviceInfo, JexData input) throws Throwable {
		JexData result = null;
		if (config instanceof AdapterConfig) {
			AdapterConfig aconfig = ((AdapterConfig) config);
			if (aconfig.getInputChecker() != null) {
				aconfig.getInputChecker().checkInputTask(input);
			}
			
			if (aconfig.getTarget() != null && input instanceof  AbstractJexData){
				
				((AbstractJexData) input)._setTarget(aconfig.getTarget());				
			}
		}

	 
		 
			result = TaskUtil.performService(input);
			

			if (DomainUtil.getErrorTrace(result) != null) {
				throw DomainUtil.getErrorTrace(result);
			}

			if (config instanceof AdapterConfig) {
				AdapterConfig aconfig = ((AdapterConfig) config);
				if (aconfig.getResultMaker() != null) {
					result = aconfig.getResultMaker().makeResult(input, result);
				}
			}
	 
		return result;
	}

	public static JexContext initContext(ServiceInfo info, JexData request,
			JexSocketReader reader) throws IOException {
		return initContext(info, request, reader, null);
	}
	
	
	
	public static JexContext initContext(ServiceInfo info, JexData request,
			JexSocketReader reader,String uuid) throws IOException {
		JexContext context = info.createContext(request);
		// Auto close is off, so the caller must close the context, as performAdapter does in its
		// finally block.
		context.setAutoClose(false);

		
		
		if (reader != null) {
			context.setSocketReader(reader);
			
			String strUUId = uuid;
			
			// A blank uuid falls back to reader.getUUID(false); if that is blank too, no UUID is
			// set on the context.
			if (StringUtil.isBlank(strUUId)) {
				strUUId = reader.getUUID(false);
			}			
			if (!StringUtil.isBlank(strUUId)) {
				context.setUUId(strUUId);
			}
			
			context.setUserIP(reader.getRemoteAddr());

			// Exposes the reader's streams to the service under fixed attribute keys.
			if (reader.getInputStream() != null) {
				context.setAttribute("_INPUT_STREAM_", reader.getInputStream());
			}
			if (reader.getOutputStream() != null) {
				context.setAttribute("_OUTPUT_STREAM_", reader
						.getOutputStream());
			}

		}

		context.loadTrasactionAttribute(request);

		return context;
	}

	/**
	 * Only copies result attributes into the context; input is not used, and a null context does
	 * nothing.
	 */
	public static void freeContext(JexContext context, JexData input,
			JexData result) {
		if (context != null) {
			context.setResultTransactionAttribute(result);
		}
	}

	public static ServiceInfo getServiceInfo(String id) throws JexException {
		return getServiceInfo(JexServiceType.SVC, id);
	}

	public static ServiceInfo getServiceInfo(JexServiceType serviceType,
			String id) throws JexException {

		ServiceInfo result = (ServiceInfo) JexSystem.getServiceInfo(
				serviceType, id);

		// An unknown id raises error JEXS0000004 with the id as its argument instead of returning
		// null.
		if (result == null) {
			throw ExceptionManager.toJexException("JEXS0000004",
					new String[] { id });
		}

		return result;
	}

	/**
	 * Unwraps to the original exception first and does not log JexBIZException. Fallback order:
	 * the config's result maker, then the system error manager, then reversed input. The result is
	 * null when none of these applies and input is null.
	 */
	public static JexData makeErrorData(Throwable tt, JexData input,JexSocketConfig config,
			JexSocketReader reader) {

		Throwable t = ExceptionManager.getOriginalException(tt);
		JexData result = null;

		if (LOG.isError()) {
			if (!(t instanceof JexBIZException)) {
				LOG.error(new Object[] { "요청 전문 처리중 오류 : ", reader, t });
			} 
		}
		
		if (config instanceof AdapterConfig) {
			AdapterConfig aconfig = ((AdapterConfig) config);
			if (aconfig.getResultMaker() != null) {
				result = aconfig.getResultMaker().makeExceptionResult(input, t);
			}
		}
		
		if (result == null){
			if (JexSystem.getClassManager().getErrorManager() != null) {
				result = JexSystem.getClassManager().getErrorManager()
						.makeErrorResult(input, t);
			} else if (input != null) {
				result = input.createReverseData();
			}
		}

		return result;

	}
}
