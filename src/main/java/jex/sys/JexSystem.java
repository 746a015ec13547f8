package jex.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.JexConst;
import jex.enums.JexServiceType;
import jex.exception.JexRuntimeException;
import jex.resource.net.socket.async.ASyncSocketAdapter;
import jex.sys.info.IServiceInfo;
import jex.sys.info.impl.BCSInfo;
import jex.sys.info.impl.ServiceInfo;
import jex.util.JexUtil;

/**
 * The system: its flags (jex.properties system.debug, system.check_required) and the registry of
 * services and BCS, each loaded from jex.properties on its first call.
 */
public class JexSystem {

	private static final JexSystem _instance = new JexSystem();
	private static final JexSystemClassManager _classManager = new JexSystemClassManager();
	private static final Map<String, IServiceInfo> _services = new ConcurrentHashMap<String, IServiceInfo>();
	/**
	 * Read and written only inside the synchronized getInstance, so the adapters start once.
	 */
	private static boolean _bStarted = false;

	/**
	 * The first call (at webapp start) starts the async socket adapters (async.&lt;ID&gt;.*).
	 */
	public static synchronized JexSystem getInstance() {
		if (!_bStarted) {
			_bStarted = true;
			ASyncSocketAdapter.startAll();
		}
		return _instance;
	}

	public static JexSystemClassManager getClassManager() {
		return _classManager;
	}

	public static boolean isDebugMode() {
		// Off when system.debug is not set.
		return JexUtil.toBoolean(JexConst.getProperty("system.debug"), false);
	}

	public static boolean isCheckRequired() {
		// On when system.check_required is not set.
		return JexUtil.toBoolean(JexConst.getProperty("system.check_required"), true);
	}

	/**
	 * @return a ServiceInfo (a BCSInfo for BCS), null when jex.properties has no such id
	 */
	public static IServiceInfo getServiceInfo(JexServiceType type, String id) {
		// Example: SVC and "a01" give "svc.a01"; the info is then read from the svc.a01.* keys.
		String strKey = type.name().toLowerCase() + "." + id;
		IServiceInfo result = _services.get(strKey);
		// A null id, or an id without a .class key, returns null and caches nothing.
		if (result == null && id != null && JexConst.getProperty(strKey + ".class") != null) {
			try {
				// Two callers may both build the same info; the later put replaces the first.
				result = type == JexServiceType.BCS ? new BCSInfo(id) : new ServiceInfo(type, id);
			} catch (ClassNotFoundException e) {
				// A .class key naming no loadable class fails as JEXS0000005.
				throw new JexRuntimeException("JEXS0000005", e);
			}
			_services.put(strKey, result);
		}
		return result;
	}
}
