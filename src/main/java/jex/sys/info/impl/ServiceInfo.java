package jex.sys.info.impl;

import java.util.List;

import jex.JexConst;
import jex.JexContext;
import jex.data.JexData;
import jex.data.impl.bcs.JexDataInBCS;
import jex.data.impl.imo.JexDataIMO;
import jex.data.item.DataItem;
import jex.enums.JexServiceType;
import jex.sys.JexSystemClassManager;
import jex.task.IAsyncService;
import jex.task.ITask;
import jex.task.ITaskMonitor;
import jex.web.JexContextWeb;

/**
 * A service, BCS or web service of jex.properties: &lt;svc|bcs|web&gt;.&lt;id&gt;.class (task class),
 * in and out (items, see DataItem.parse) and perform (perform id), with the task counters of its
 * current run.
 */
public class ServiceInfo extends AbstractServiceInfo implements ITaskMonitor {

	private final String _strId;
	private final JexServiceType _type;
	private final Class<?> _taskClass;
	private final List<DataItem> _inItems;
	private final List<DataItem> _outItems;
	private final String _strPerformId;

	private volatile JexContext _countContext = null;
	private volatile int _nTotal = 0, _nSuccess = 0, _nError = 0;
	private volatile boolean _bStopTask = false;

	public ServiceInfo(JexServiceType type, String id) throws ClassNotFoundException {
		// The prefix, for example "svc.a01.", for the use and time keys.
		super(type.name().toLowerCase() + "." + id + ".");
		String strPrefix = type.name().toLowerCase() + "." + id + ".";
		_strId = id;
		_type = type;
		// The class key must name a loadable class; if it does not, this constructor throws and
		// JexSystem caches nothing.
		_taskClass = JexSystemClassManager.getClass(JexConst.getProperty(strPrefix + "class"));
		_inItems = DataItem.parse(JexConst.getProperty(strPrefix + "in"));
		_outItems = DataItem.parse(JexConst.getProperty(strPrefix + "out"));
		// A null perform id sends the service to the local perform in TaskUtil.
		_strPerformId = JexConst.getProperty(strPrefix + "perform");
	}

	public String getId() {
		return _strId;
	}

	public JexServiceType getServiceType() {
		return _type;
	}

	public String getPerformId() {
		return _strPerformId;
	}

	public JexData createInputData() {
		if (_type == JexServiceType.BCS) {
			// BCS get JexDataInBCS, which TaskUtil routes to the BCS perform.
			return new JexDataInBCS(_strId, _inItems, _outItems);
		}
		return new JexDataIMO(_strId, _inItems, _outItems);
	}

	public JexContext createContext(JexData data) {
		// a web service runs in its web context
		return _type == JexServiceType.WEB ? JexContextWeb.createContext(this, data) : JexContext.createContext(this, data);
	}

	public boolean isAsyncService() {
		// A service is async exactly when its task class implements IAsyncService.
		return IAsyncService.class.isAssignableFrom(_taskClass);
	}

	public JexData invokeService(JexData data) throws Throwable {
		// A new task for each call, so task fields are never shared between calls.
		Object task = _taskClass.newInstance();
		// a page-class task (HttpJspPage) runs on the request of its web context
		return task instanceof ITask ? ((ITask) task).execute(data) : JexContextWeb.invokePage(task, data);
	}

	/**
	 * Starts the counters anew when the context of the run that counts is not the last one's.
	 */
	public synchronized void initCount() {
		// Climbs to the root context, so nested calls under one run share the counters.
		JexContext context = JexContext.getContext(false);
		while (context != null && context.getParentContext() != null) {
			context = context.getParentContext();
		}
		// Compared by identity: a new root context starts the counters again, and no context
		// counts as a root of its own.
		if (context != _countContext) {
			_countContext = context;
			_nTotal = _nSuccess = _nError = 0;
		}
	}

	/**
	 * The setters are not synchronized; volatile only makes each value visible to other threads.
	 */
	public void setTotalCount(int count) {
		_nTotal = count;
	}

	public int getTotalCount() {
		return _nTotal;
	}

	public void setSuccessCount(int count) {
		_nSuccess = count;
	}

	public int getSuccessCount() {
		return _nSuccess;
	}

	public void setErrorCount(int count) {
		_nError = count;
	}

	public int getErrorCount() {
		return _nError;
	}

	public boolean isStopTask() {
		return _bStopTask;
	}

	/**
	 * Asks the running tasks of the service to stop (they read it through isStop()).
	 */
	public void setStopTask(boolean stop) {
		// The flag stays until it is set to false again; initCount does not clear it.
		_bStopTask = stop;
	}
}
