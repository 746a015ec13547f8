/*
 * Runs a BCS service in the current thread, wrapping the call with context bookkeeping,
 * interceptor start and end hooks, and transaction start and end logs. A throwable becomes an
 * error result from the ErrorManager instead of propagating. The finally block undoes the context
 * changes: depth, call stack, interceptor end, then sub-service info. Async and pooled variants
 * are handed to the current JexContext.
 */
package jex.sys.perform.impl;

import jex.JexContext;
import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.exception.IJexExceptionInfo;
import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.log.SystemLoggerManager;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.sys.info.impl.BCSInfo;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.IBCSPerform;
import jex.util.DomainUtil;

public class PerformBCS_LOCAL implements IBCSPerform
{

	protected JexLogger LOG = JexLogFactory.getLogger(PerformBCS_LOCAL.class);

	public PerformBCS_LOCAL()
	{
	}

	public JexData performBCS(JexData data)
	{

		long lTime = System.currentTimeMillis();
		JexData result = null;
		BCSInfo info = null;
		JexContext context = null;
		boolean bDepth = false;
		try
		{
			// The info is looked up first, so a failed lookup leaves the context's call stack and
			// depth alone. Passing false allows no context; then call-stack, interceptor and depth
			// handling are all skipped.
			info = (BCSInfo) JexSystem.getServiceInfo(JexServiceType.BCS, data._getId());
			context = JexContext.getContext(false);
			SystemLoggerManager.initTrscStrLog(data);
			if (context != null)
			{
				context.pushCallStackData(data);
				context.setSubServiceInfo(info);
				if (context.getInterceptorChain() != null)
					context.getInterceptorChain().startBCS(info, data);
				SystemLoggerManager.makeTrscStrLog("BCS", data);
				// Depth is raised only after startBCS succeeds, and lowered in finally only when it
				// was raised.
				context.incrementTrscDepNo();
				bDepth = true;
			}
			result = invokeBCSService(info, data);
		} catch (Throwable t)
		{
			printErrorTrace(t);
			// Failures, including a failed info lookup or cast, become a result here instead of
			// reaching the caller.
			result = JexSystem.getClassManager().getErrorManager().makeBCSErrorResult(data, t);
		} finally
		{
			if (context != null)
			{
			    if (bDepth) context.decrementTrscDepNo();
				context.popCallStackData();
				if (context.getInterceptorChain() != null)
				{
					// When the result carries an error trace, the end hook receives it, so
					// interceptors also see failures that were turned into results.
					if (DomainUtil.getErrorTrace(result) != null)
					{
						context.getInterceptorChain().endBCS(info, data, DomainUtil.getErrorTrace(result), new Object[] { result });
					} else
					{
						context.getInterceptorChain().endBCS(info, data, result);
					}
				}
				context.removeSubServiceInfo();
			}
			// The end log is written whether or not a context exists, with the elapsed
			// milliseconds measured from method entry.
			SystemLoggerManager.makeTrscEndLog("BCS", data, result, System.currentTimeMillis() - lTime);
		}
		return result;
	}

	public boolean isClassTypeBCS()
	{
	    return true;
	}

	public void executeASyncBCS(JexData data) throws JexException
	{
		// Unlike performBCS, this uses the no-argument getContext and calls it without a null
		// check.
		JexContext context = JexContext.getContext();
		context.executeASyncBCS(data);
	}

	public void executeSyncPoolBCS(JexData data) throws JexException
	{
		JexContext context = JexContext.getContext();
		context.executeSyncPoolBCS(data);
	}

	/**
	 * Subclasses can override this to change how the resolved service is run; the base version
	 * delegates to the ServiceInfo.
	 */
	protected JexData invokeBCSService(ServiceInfo serviceInfo, JexData data) throws Throwable
	{
		return serviceInfo.invokeService(data);
	}

	protected void printErrorTrace(Throwable t)
	{

		Throwable tt = ErrorManager.getOriginalException(t);
		// Business exceptions, judged on the unwrapped exception, are not logged; any other
		// failure is logged with the unwrapped exception.
		if ((tt instanceof IJexExceptionInfo) && (((IJexExceptionInfo) tt).isBIZException()))
			return;
		LOG.error("BCS 실행중 오류", tt);

	}

}
