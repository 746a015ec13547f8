package jex.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.JexConst;
import jex.JexContext;
import jex.data.AbstractJexData;
import jex.data.JexData;
import jex.data.impl.bcs.JexDataInBCS;
import jex.enums.JexServiceType;
import jex.exception.JexException;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.IBCSPerform;
import jex.sys.perform.IPerform;
import jex.sys.perform.impl.PerformBCS_LOCAL;
import jex.sys.perform.impl.Perform_LOCAL;

/**
 * Routes a service to its perform: a web service (in its JexContextWeb) runs here, others go to
 * the data's target, else the service's perform in jex.properties (perform.&lt;id&gt;.class, adapter
 * and the other perform.&lt;id&gt;.* keys as its config), else Perform_LOCAL. Each perform is made
 * once.
 */
public class TaskUtil {

	/**
	 * A single BCS perform serves every BCS call.
	 */
	private static final IBCSPerform _bcsPerform = new PerformBCS_LOCAL();
	private static final Map<String, IPerform> _performs = new ConcurrentHashMap<String, IPerform>();

	public static JexData performService(JexData data) {
		try {
			JexContext context = JexContext.getContext(false);
			// a web service runs here, as the service of the web context that holds its data
			if (context != null && context.getServiceData() == data
					&& ((ServiceInfo) context.getServiceInfo()).getServiceType() == JexServiceType.WEB) {
				// getPerform(null) always gives the Perform_LOCAL instance, so the cast holds.
				return ((Perform_LOCAL) getPerform(null)).performService((ServiceInfo) context.getServiceInfo(), data);
			}
			// a BCS (an adapter with service_type BCS) runs as a BCS
			if (data instanceof JexDataInBCS) {
				// BCS data goes to the BCS perform and skips the perform lookup.
				return performBCS(data);
			}
			String strTarget = data instanceof AbstractJexData ? ((AbstractJexData) data)._getTarget() : null;
			// The data's target comes before the service's perform id; a null id at this point
			// means the local perform.
			return getPerform(strTarget != null ? strTarget : getServiceInfo(data._getId()).getPerformId()).performService(data);
		} catch (Throwable t) {
			// Never throws: any failure, an unknown service included, comes back as error data.
			return JexSystem.getClassManager().getErrorManager().makeErrorResult(data, t);
		}
	}

	public static Map<String, Object> performService(String serviceId, Map<String, Object> input) {
		try {
			// Same as above for map input; failures come back as an error map.
			return getPerform(getServiceInfo(serviceId).getPerformId()).performService(serviceId, input);
		} catch (Throwable t) {
			return JexSystem.getClassManager().getErrorManager().makeErrorResult(input, t);
		}
	}

	public static JexData performBCS(JexData data) {
		return _bcsPerform.performBCS(data);
	}

	public static void performSyncPoolBCS(JexData data) throws JexException {
		_bcsPerform.executeSyncPoolBCS(data);
	}

	static IBCSPerform getBCSPerform() {
		return _bcsPerform;
	}

	private static ServiceInfo getServiceInfo(String id) throws JexException {
		ServiceInfo info = (ServiceInfo) JexSystem.getServiceInfo(JexServiceType.SVC, id);
		if (info == null) {
			// An unknown service id fails as JEXS0000004.
			throw ExceptionManager.toJexException("JEXS0000004", new String[] { id });
		}
		return info;
	}

	public static IPerform getPerform(String id) throws Throwable {
		// A null id means the local perform. It is keyed as "" because ConcurrentHashMap takes no
		// null keys.
		String strKey = id == null ? "" : id;
		IPerform perform = _performs.get(strKey);
		if (perform == null) {
			// Checked again under the lock, so each perform is made and initiated once.
			synchronized (_performs) {
				perform = _performs.get(strKey);
				if (perform == null) {
					String strClass = id == null ? Perform_LOCAL.class.getName() : JexConst.getProperty("perform." + id + ".class");
					if (strClass == null) {
						// An id without perform.<id>.class fails as JEXS0000006.
						throw ExceptionManager.toJexException("JEXS0000006", new String[] { id });
					}
					perform = (IPerform) JexSystemClassManager.getClass(strClass).newInstance();
					perform.setId(id == null ? "LOCAL" : id);
					perform.setAdapter(id == null ? null : JexConst.getProperty("perform." + id + ".adapter"));
					perform.initiation(id == null ? null : JexConst.getProperties("perform." + id + "."));
					// Cached only after initiation succeeds, so a perform whose initiation failed
					// is tried again on the next call.
					_performs.put(strKey, perform);
				}
			}
		}
		return perform;
	}
}
