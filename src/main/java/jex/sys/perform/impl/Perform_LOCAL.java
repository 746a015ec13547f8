/*
 * Runs a service in the calling process and turns its outcome into a result JexData, with start
 * and end monitoring logs around the call. performService(JexData) looks up the service by the
 * data's id. performService(ServiceInfo, JexData) either hands async services off or prepares a
 * JexContext and logs. The private overload checks required items, and performSyncService pushes
 * call-stack data, calls the interceptor chain and invokes the service. Exceptions raised by the
 * service become error results from the error manager. A Map-based entry point wraps all of this,
 * converting the input map to JexData and the result back to maps.
 */
package jex.sys.perform.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.JexContext;
import jex.data.JexData;
import jex.data.item.DataItem;
import jex.data.loader.JexDataCreator;
import jex.enums.JexServiceType;
import jex.exception.IJexExceptionInfo;
import jex.exception.JexRuntimeException;
import jex.json.parser.IDataFormatter;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.log.SystemLoggerManager;
import jex.sys.ASyncTaskUtil;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.sys.TaskUtil;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.AbstractPerform;
import jex.sys.perform.PerformUtil;
import jex.util.DomainUtil;
import jex.util.JexUtil;

/**
 * Perform that runs services locally in the current process.
 */
public class Perform_LOCAL extends AbstractPerform {

	/**
	 * Attribute key set on a JexData by setSVCIntercepterStart; while it is set,
	 * performSyncService skips both the interceptor chain's startService and endService calls for
	 * that data.
	 */
	private static final String KEY_SVC_START_INTERCEPTER = Perform_LOCAL.class.getName() + ".SVC_START";

	/**
	 * Shared by every instance; registered under the "system" category with TaskUtil as its class.
	 */
	protected static JexLogger  LOG = JexLogFactory.getLogger("system", TaskUtil.class);

	/**
	 * get performance id
	 */
	private String              _strId              = null;

	/**
	 * Making start log or not
	 */
	private boolean             _bCreateStartMonLog = true;

	/**
	 * Making End log or not
	 */
	private boolean             _bCreateEndMonLog   = true;

	/**
	 * Create Perform
	 */
	public Perform_LOCAL() {
		// Both start and end monitoring logs are on by default.
		this(true, true);
	}

	public Perform_LOCAL(boolean createStartMonLog, boolean createEndMonLog) {
		_bCreateStartMonLog = createStartMonLog;
		_bCreateEndMonLog = createEndMonLog;
	}

	public boolean isCreateStartMonitoringLog() {
		return _bCreateStartMonLog;
	}

	public boolean isCreateEndMonitoringLog() {
		return _bCreateEndMonLog;
	}

	/**
	 * get performance id
	 */
	public String getId() {
		return _strId;
	}

	/**
	 * set performance id
	 */
	public void setId(String id) {
		_strId = id;
	}

	public String getAdapter() {
		// No adapter is held: this returns null and setAdapter ignores its argument.
		return null;
	}

	public void setSVCIntercepterStart(JexData data) {
		// The flag lives on this JexData only, so other requests still go through the interceptor
		// chain.
		data.setAttribute(KEY_SVC_START_INTERCEPTER, true);

	}

	public boolean isSVCIntercepterLog(JexData data) {
		return JexUtil.toBoolean(data.getAttribute(KEY_SVC_START_INTERCEPTER));
	}

	public void setAdapter(String id) {
	}

	/**
	 * JEX Data formatter for send to client
	 */
	protected IDataFormatter getFormatter() {
		// No formatter is used here; subclasses may return one.
		return null;
	}

	/**
	 * Hook called after the service has run; does nothing here.
	 */
	protected void unloadContextData(final JexData result) {

	}

	/**
	 * Hook called before the service runs; does nothing here.
	 */
	protected void loadContextData(final JexData data) {

	}

	/**
	 * processing service/<br>
	 * server usable method util.
	 * 
	 * @param data Input From Client
	 */
	public JexData performService(JexData data) {
		// The service is looked up as type SVC using the id carried by the data itself.
		ServiceInfo info = (ServiceInfo) JexSystem.getServiceInfo(JexServiceType.SVC, data._getId());
		// An unknown id is answered with the error result of JEXS0000004.
		if (info == null)
			return JexSystem.getClassManager().getErrorManager().makeErrorResult(data, new JexRuntimeException("JEXS0000004", new String[] { data._getId() }));
		return performService(info, data);
	}

	public JexData performService(ServiceInfo serviceInfo, JexData data) {

		// Async services return at once with the data's reverse data, skipping context setup and
		// both monitoring logs.
		if (isAsyncService(serviceInfo, data))
			return performASyncServiceImpl(serviceInfo, data);

		JexContext context = null;
		boolean bCreateContext = false;
		JexData result = null;
		try {

			// bCreateContext records that no context existed beforehand. Only then is the context
			// closed in finally, so a caller's context is never closed here.
			context = JexContext.getContext(false);
			bCreateContext = context == null;
			// An existing context is reused only when it already carries both service info and
			// service data; otherwise one is obtained for this service and data.
			if (context == null || context.getServiceInfo() == null || context.getServiceData() == null) {
				context = JexContext.getContext(serviceInfo, data);
			}

			// The start log stores a process time keyed by the input; makeServiceEndLog removes it
			// again to time the call.
			if (isCreateStartMonitoringLog())
				makeServiceStartLog(serviceInfo, data, context);

			result = performService(context, serviceInfo, data);
		} finally {
			// Runs in finally, so the end log is written even when the call throws; then result is
			// still null. An error trace stored on the data takes priority over the result.
			if (isCreateEndMonitoringLog())
				makeServiceEndLog(serviceInfo, data, DomainUtil.getErrorTraceObject(data) != null ? DomainUtil.getErrorTraceObject(data) : result, context);

			// Close failures are swallowed so they cannot replace the result or an exception
			// already in flight.
			if (bCreateContext && context != null && context.isAutoClose()) {
				try {
					context.close();
				}
				catch (Throwable e) {
				}
			}
		}

		return result;
	}

	private JexData performService(JexContext context, ServiceInfo serviceInfo, JexData data) {
		try {
			// Example: with required checking on, a required item whose value is null raises
			// JEXU3000007 with that item's id. The catch below turns it into an error result, so
			// the service is never invoked.
			PerformUtil.checkServiceInfo(serviceInfo);
			if (JexSystem.isCheckRequired()) {
				DataItem item = null;
				for (int i = 0, nMax = data._getItemSize(); i < nMax; i++) {
					item = data._getDataItem(i);
					if (item.isRequired()) {
						Object objVal = DomainUtil.getValue(data, item);
						if (objVal == null) {
							throw new JexRuntimeException("JEXU3000007", new String[] { item.getId() });
						}
					}
				}
			}

			return performSyncService(serviceInfo, data);

		}
		catch (Throwable t) {
			// Any Throwable, including the required-item failure, ends as an error result rather
			// than propagating.
			printErrorTrace(t);
			return JexSystem.getClassManager().getErrorManager().makeErrorResult(data, t);
		}
	}

	protected void printErrorTrace(Throwable t) {
		// The exception is unwrapped first; business exceptions are left out of the error log, and
		// everything else is logged.
		Throwable tt = ErrorManager.getOriginalException(t);
		if (!(tt instanceof IJexExceptionInfo) || !((IJexExceptionInfo) tt).isBIZException())
			LOG.error(tt);
	}

	protected boolean isAsyncService(ServiceInfo info, JexData request) {
		// A request that already carries the _ASYNC_TASK_ attribute runs synchronously here, even
		// for an async service.
		if (info.isAsyncService() && request.getAttribute("_ASYNC_TASK_") == null)
			return true;
		return false;
	}

	protected JexData performASyncServiceImpl(ServiceInfo info, JexData data) {
		ASyncTaskUtil.performASyncService(data);
		return data.createReverseData();
	}

	protected JexData performSyncService(ServiceInfo serviceInfo, JexData data) {

		JexData result = null;
		JexContext context = null;
		try {
			// Process time is keyed by this perform object here, separate from the input-keyed
			// time used by the monitoring logs; the finally block removes it.
			context = JexContext.getContext(true);
			context.getCommonUtil().setProcessTime(this);
			loadContextData(data);
			// Pushed before the interceptor start and popped in finally before the interceptor
			// end, so the stack stays balanced on success and on failure.
			context.pushCallStackData(data);

			if (!isSVCIntercepterLog(data) && JexContext.hasContext() && JexContext.getContext().getInterceptorChain() != null)
				JexContext.getContext().getInterceptorChain().startService(serviceInfo, data);

			result = invokeSyncService(serviceInfo, data);

			// Before returning, waits up to the context's maximum async BCS run time for sub
			// contexts started during the call.
			context.waitRunSubContext(context.getMaxASyncBCSRunTime());
			return result;
		}
		catch (Throwable e) {
			Throwable tt = ErrorManager.getOriginalException(e);
			if (LOG.isError() && (!(tt instanceof IJexExceptionInfo) || !((IJexExceptionInfo) tt).isBIZException())) {
				LOG.error(tt);
			}
			// The error result is also what endService and unloadContextData receive in finally.
			result = JexSystem.getClassManager().getErrorManager().makeErrorResult(data, e);
			return result;
		}
		finally {
			context.popCallStackData();
			if (!isSVCIntercepterLog(data) && JexContext.hasContext() && JexContext.getContext().getInterceptorChain() != null) {
				JexContext.getContext().getInterceptorChain().endService(serviceInfo, data, result);
			}
			unloadContextData(result);
			context.getCommonUtil().removeProcessTime(this);
		}
	}

	public void makeServiceStartLog(ServiceInfo service, JexData input, JexContext context) {
		context.getCommonUtil().setProcessTime(input);
		// Async-task inputs are logged with an "A:" prefix before the service type, so async and
		// direct runs can be told apart in the logs.
		SystemLoggerManager.makeServiceStrLog((JexUtil.toBoolean(input.getAttribute("_ASYNC_TASK_"), false) ? "A:" : "") + service.getServiceType(), service, input);
	}

	public void makeServiceEndLog(ServiceInfo service, JexData input, Object result, JexContext context) {

		SystemLoggerManager.makeServiceEndLog((JexUtil.toBoolean(input.getAttribute("_ASYNC_TASK_"), false) ? "A:" : "") + service.getServiceType(), service, result, context.getCommonUtil()
		        .removeProcessTime(input));
	}

	/**
	 * send input data to JEX system
	 * 
	 * @param serviceInfo service to invoke
	 * @param data input from client
	 * @return JexData result from JEX system
	 */
	protected JexData invokeSyncService(ServiceInfo serviceInfo, JexData data) throws Throwable {
		return serviceInfo.invokeService(data);
	}

	public Map<String, Object> performService(String serviceId, Map<String, Object> inputMap) {
		JexData input = null;
		Map<String, Object> resultMap = null;
		try {

			ServiceInfo serviceInfo = (ServiceInfo) JexSystem.getServiceInfo(JexServiceType.SVC, serviceId);
			// Builds data shaped for this service, then copies the map's entries into it.
			// performService then looks the service up again by the data's id.
			input = JexDataCreator.createSVCData(serviceInfo);
			DomainUtil.setMap2JexData(input, inputMap);
			JexData result = performService(input);

			// Result values are copied into a fresh map. Attributes go into a nested map under
			// "attribute", which is added only when at least one attribute survives the filter.
			resultMap = new ConcurrentHashMap<String, Object>();
			DomainUtil.setJexData2Map(resultMap, result);

			Iterator<String> ite = result.getAttributes();
			if (ite != null) {
				Object objValue = null;
				String strKey = null;
				Map<String, Object> attribute = new HashMap<String, Object>();
				while (ite.hasNext()) {

					strKey = ite.next();
					// Framework keys version, _resource_ and _reverse_class_ are skipped, and so
					// are attributes whose value is null.
					if ("version".equals(strKey))
						continue;
					if ("_resource_".equals(strKey))
						continue;
					if ("_reverse_class_".equals(strKey))
						continue;

					objValue = result.getAttribute(strKey);
					if (objValue == null)
						continue;

					attribute.put(strKey, objValue);
				}
				if (attribute.size() > 0)
					resultMap.put("attribute", attribute);
			}

			return resultMap;
		}
		catch (Throwable t) {
			if (LOG.isError()) {
				Throwable tt = ErrorManager.getOriginalException(t);
				if (!(tt instanceof IJexExceptionInfo) || !((IJexExceptionInfo) tt).isBIZException()) {
					LOG.error(tt);
				}
			}
			// On failure the error result is converted to a map the same way, but without the
			// "attribute" entry.
			JexData result = JexSystem.getClassManager().getErrorManager().makeErrorResult(input, t);

			resultMap = new ConcurrentHashMap<String, Object>();
			DomainUtil.setJexData2Map(resultMap, result);
		}
		return resultMap;
	}

	/**
	 * No connection is held: the timeout is ignored and reads as 0, close does nothing, and both
	 * connection checks report true.
	 */
	public void setSoTimeout(int n) {
	}

	public int getSoTimeout() {
		return 0;
	}

	public void close() {

	}

	public boolean isConnection() {
		return true;
	}

	public boolean checkConnection() {
		return true;
	}
}
