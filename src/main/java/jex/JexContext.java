package jex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jex.data.JexData;
import jex.resource.ResourceManager;
import jex.sys.InterceptorChain;
import jex.sys.RunnableWorker;
import jex.sys.TaskUtil;
import jex.sys.info.IServiceInfo;
import jex.sys.info.impl.ServiceInfo;
import jex.util.CommonUtil;
import jex.util.JexUtil;
import jex.util.executer.JexExecuter;
import jex.util.io.Reader;

/**
 * Context of the service that runs on the current thread: its service, call stack, transaction
 * attributes (log id, depth) and resources, and the sub contexts of the BCS that it runs on the
 * pool (system.bcs_max_thread) and waits for.
 */
public class JexContext {

	public static final String KEY_UUID = "_UUID_";
	public static final String KEY_TRSC_DEP_NO = "_TRSC_DEP_NO_";

	private static final ThreadLocal<JexContext> _current = new ThreadLocal<JexContext>();
	/**
	 * Pool size comes from system.bcs_max_thread, or 20; the pool is shared by every context in
	 * the JVM.
	 */
	private static final JexExecuter _subExecuter = new JexExecuter(RunnableWorker.class, 0, 1,
			JexUtil.toInt(JexConst.getProperty("system.bcs_max_thread"), 20), 5000);

	private final JexContext _parent;
	private IServiceInfo _serviceInfo;
	private Object _serviceData;
	private boolean _bAutoClose = true;
	private volatile boolean _bStop = false;
	private volatile boolean _bForceStop = false;
	/**
	 * Each top-level context starts with a fresh log id.
	 */
	private String _strUUId = UUID.randomUUID().toString();
	private String _strUserIP = null;
	private int _nTrscDepNo = 0;
	private int _nRunSubContext = 0;
	private Reader _reader = null;
	private final Map<String, Object> _attributes = new ConcurrentHashMap<String, Object>();
	private final Deque<JexData> _callStack = new ArrayDeque<JexData>();
	private final Deque<IServiceInfo> _subServiceInfos = new ArrayDeque<IServiceInfo>();
	private final ResourceManager _resourceManager = new ResourceManager();
	private final CommonUtil _commonUtil = new CommonUtil();

	protected JexContext(JexContext parent, IServiceInfo serviceInfo, Object serviceData) {
		_parent = parent;
		_serviceInfo = serviceInfo;
		_serviceData = serviceData;
		if (parent != null) {
			// A sub context logs under its parent's id, so one transaction keeps one id across
			// threads.
			_strUUId = parent.getLogUUId();
		}
	}

	public static JexContext getContext() {
		return getContext(true);
	}

	/**
	 * @param create false gives null when the thread has no context
	 */
	public static JexContext getContext(boolean create) {
		JexContext context = _current.get();
		if (context == null && create) {
			// The bare context is installed on the thread, so later calls on that thread see the
			// same one.
			context = setContext(new JexContext(null, null, null));
		}
		return context;
	}

	/**
	 * The thread's context, given the service and its data when it has none.
	 */
	public static JexContext getContext(ServiceInfo info, JexData data) {
		JexContext context = getContext();
		// Fills only what is unset; a service already on the context is kept.
		if (context._serviceInfo == null) {
			context._serviceInfo = info;
		}
		if (context._serviceData == null) {
			context._serviceData = data;
		}
		return context;
	}

	/**
	 * A new context for the service, in place of the thread's one.
	 */
	public static JexContext createContext(ServiceInfo info, JexData data) {
		// The previous context of the thread is replaced, not closed.
		return setContext(new JexContext(null, info, data));
	}

	protected static JexContext setContext(JexContext context) {
		_current.set(context);
		return context;
	}

	public static boolean hasContext() {
		return _current.get() != null;
	}

	/**
	 * Releases the context and its resources.
	 */
	public void close() {
		// Marks force stop before releasing resources, so work still running can see it.
		_bForceStop = true;
		_resourceManager.close();
		// The thread-local is cleared only from the owning thread; closing from elsewhere leaves
		// the other thread's entry alone.
		if (_current.get() == this) {
			_current.remove();
		}
	}

	public void setAutoClose(boolean autoClose) {
		_bAutoClose = autoClose;
	}

	public boolean isAutoClose() {
		return _bAutoClose;
	}

	public void setSocketReader(Reader reader) {
		_reader = reader;
	}

	public Reader getSocketReader() {
		return _reader;
	}

	public void setUUId(String uuid) {
		_strUUId = uuid;
	}

	public String getLogUUId() {
		return _strUUId;
	}

	public void setUserIP(String ip) {
		_strUserIP = ip;
	}

	public String getUserIP() {
		return _strUserIP;
	}

	public void setAttribute(String key, Object value) {
		_attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return _attributes.get(key);
	}

	/**
	 * Takes the transaction attributes (log id, depth) that the caller sent with the request.
	 */
	public void loadTrasactionAttribute(JexData request) {
		if (request == null) {
			return;
		}
		if (request.getAttribute(KEY_UUID) != null) {
			_strUUId = request.getAttribute(KEY_UUID).toString();
		}
		if (request.getAttribute(KEY_TRSC_DEP_NO) != null) {
			// An unparsable depth keeps the current depth.
			_nTrscDepNo = JexUtil.toInt(request.getAttribute(KEY_TRSC_DEP_NO), _nTrscDepNo);
		}
	}

	/**
	 * Gives the log id to data that is sent to another server.
	 */
	public void setTransactionAttribute(JexData data) {
		// Only the log id is sent; the depth stays with this server.
		data.setAttribute(KEY_UUID, _strUUId);
	}

	public void loadResultTransactionAttribute(JexData result) {
		if (result != null && result.getAttribute(KEY_UUID) != null) {
			_strUUId = result.getAttribute(KEY_UUID).toString();
		}
	}

	public void setResultTransactionAttribute(JexData result) {
		if (result != null) {
			result.setAttribute(KEY_UUID, _strUUId);
		}
	}

	public IServiceInfo getServiceInfo() {
		return _serviceInfo;
	}

	public Object getServiceData() {
		return _serviceData;
	}

	public ResourceManager getResourceManager() {
		return _resourceManager;
	}

	public boolean isStop() {
		return _bStop;
	}

	public boolean isForceStop() {
		return _bForceStop;
	}

	public JexContext getParentContext() {
		return _parent;
	}

	public CommonUtil getCommonUtil() {
		return _commonUtil;
	}

	public synchronized void pushCallStackData(JexData data) {
		_callStack.push(data);
	}

	public synchronized void popCallStackData() {
		_callStack.poll();
	}

	/**
	 * No interceptors are configured.
	 */
	public InterceptorChain getInterceptorChain() {
		return null;
	}

	public void setSubServiceInfo(IServiceInfo info) {
		_subServiceInfos.push(info);
	}

	public void removeSubServiceInfo() {
		_subServiceInfos.poll();
	}

	public void incrementTrscDepNo() {
		_nTrscDepNo++;
	}

	public void decrementTrscDepNo() {
		_nTrscDepNo--;
	}

	public int getTrscDepNo() {
		return _nTrscDepNo;
	}

	public long getMaxASyncBCSRunTime() {
		// In ms; 60000 when the property is unset.
		return JexUtil.toInt(JexConst.getProperty("system.max_async_bcs_time"), 60000);
	}

	/**
	 * Waits up to max ms for the sub contexts; those still running then see isStop() on their
	 * parent.
	 */
	public synchronized void waitRunSubContext(long max) throws InterruptedException {
		// Example: max 60000 ends the wait at most 60 s from now.
		long lEnd = System.currentTimeMillis() + max;
		while (_nRunSubContext > 0 && System.currentTimeMillis() < lEnd) {
			// At least 1 ms, because wait(0) would block until notified. The loop re-checks after
			// every wake-up.
			wait(Math.max(1, lEnd - System.currentTimeMillis()));
		}
		if (_nRunSubContext > 0) {
			// Set on this context, which the sub contexts see as their parent.
			_bStop = true;
		}
	}

	/**
	 * Runs the BCS on the pool in a sub context.
	 */
	public void executeASyncBCS(final JexData data) {
		// The sub context shares this context's service and data but has its own resources.
		final JexContext sub = new JexContext(this, _serviceInfo, _serviceData);
		synchronized (this) {
			// Counted before submitting, so a waitRunSubContext that starts right after cannot
			// miss it.
			_nRunSubContext++;
		}
		_subExecuter.execute(new Runnable() {
			public void run() {
				setContext(sub);
				try {
					TaskUtil.performBCS(data);
				} finally {
					// The sub context's resources are released before the counter drops, so a
					// woken waiter never sees them still open.
					sub.close();
					synchronized (JexContext.this) {
						_nRunSubContext--;
						JexContext.this.notifyAll();
					}
				}
			}
		});
	}

	public void executeSyncPoolBCS(JexData data) {
		executeASyncBCS(data);
	}
}
