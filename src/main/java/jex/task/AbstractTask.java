/*
 * Base task giving access to the context's resource manager and to BCS calls (sync, async or
 * pooled). Its progress counters and stop checks read the current JexContext's service info, which
 * must implement ITaskMonitor for the counters to work. Without a context or monitor, counter
 * writes do nothing and reads return -1.
 */
package jex.task;

import jex.JexContext;
import jex.data.JexData;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.exception.JexResourceNotFoundException;
import jex.resource.ResourceManager;
import jex.sys.ASyncTaskUtil;
import jex.sys.JexSystem;
import jex.sys.TaskUtil;
import jex.sys.info.IServiceInfo;
import jex.util.DomainUtil;

/**
 * This class is abstract business control class.
 */
public abstract class AbstractTask implements ITask {

	public ResourceManager getResourceManager() {
		return getResourceManager(true);
	}

	/**
	 * With throwException false, a missing resource manager yields null instead of
	 * JexResourceNotFoundException.
	 */
	public ResourceManager getResourceManager(boolean throwException) {

		ResourceManager ret = JexContext.getContext().getResourceManager();
		if (ret == null && throwException) {
			throw new JexResourceNotFoundException("JEXR0000000", new String[] { "JEXResourceManager null" });
		}

		return ret;
	}

	public boolean isDebugMode() {
		return JexSystem.isDebugMode();
	}

	public void executeASyncService(JexData data)
	{
		ASyncTaskUtil.performASyncService(data);
	}

	public JexData executeBCS(JexData data)
	        throws JexException, JexBIZException {
		return executeBCS(data, false);
	}

	public JexData executeBCS(JexData data, boolean throwException)
	        throws JexException, JexBIZException {
		JexData result = TaskUtil.performBCS(data);
		// An error result is thrown as a JexBIZException carrying that result only when
		// throwException is true; otherwise it is returned like a normal result.
		if (throwException && DomainUtil.isError(result))
			throw new JexBIZException(result);
		else
			return result;
	}

	public void executeASyncBCS(JexData data)
	        throws JexException {
		ASyncTaskUtil.performASyncBCS(data);
	}

	public void executeSyncPoolBCS(JexData data)
	        throws JexException {
		TaskUtil.performSyncPoolBCS(data);
	}

	private IServiceInfo getJexServiceInfo() {
		if (JexContext.hasContext()) {
			return JexContext.getContext().getServiceInfo();
		}
		else {
			return null;
		}
	}

	public void setTotalCount(int count) {
		// Every counter write calls initCount on the monitor before setting a value.
		ITaskMonitor mon = getTaskMonitor();
		if (mon != null) {
			mon.initCount();
			mon.setTotalCount(count);
		}
	}

	public void incrementTotalCount() {
		ITaskMonitor mon = getTaskMonitor();
		if (mon != null) {
			mon.initCount();
			// Example: a total of 4 becomes 5. The value is read and then written back, so it is
			// never cached in the task.
			mon.setTotalCount(mon.getTotalCount() + 1);
		}
	}

	public int getTotalCount() {
		ITaskMonitor mon = getTaskMonitor();
		if (mon != null) {
			return mon.getTotalCount();
		}
		// -1 means no monitor is present, which keeps it distinct from a real count of zero.
		return -1;
	}

	public void setSuccessCount(int count) {
		ITaskMonitor mon = getTaskMonitor();
		if (mon != null) {
			mon.initCount();
			mon.setSuccessCount(count);
		}
	}

	public void incrementSuccessCount() {
		ITaskMonitor mon = getTaskMonitor();
		if (mon != null) {
			mon.initCount();
			mon.setSuccessCount(mon.getSuccessCount() + 1);
		}
	}

	public int getSuccessCount() {
		ITaskMonitor mon = getTaskMonitor();
		if (mon != null) {
			return mon.getSuccessCount();
		}
		return -1;
	}

	public void setErrorCount(int count) {
		ITaskMonitor mon = getTaskMonitor();
		if (mon != null) {
			mon.initCount();
			mon.setErrorCount(count);
		}

	}

	public void incrementErrorCount() {
		ITaskMonitor mon = getTaskMonitor();
		if (mon != null) {
			mon.initCount();
			mon.setErrorCount(mon.getErrorCount() + 1);
		}

	}

	public int getErrorCount() {
		ITaskMonitor mon = getTaskMonitor();
		if (mon != null) {
			return mon.getErrorCount();
		}
		return -1;
	}

	private ITaskMonitor getTaskMonitor() {
		IServiceInfo serviceInfo = getJexServiceInfo();
		if (serviceInfo != null && serviceInfo instanceof ITaskMonitor) {
			return (ITaskMonitor) serviceInfo;
		}
		else {
			return null;
		}
	}

	public boolean isStop() {

		// If the current context or its parent is stopped or force-stopped, the answer is true.
		// When a parent exists, the parent decides and the monitor is not consulted. Only contexts
		// without a parent, or no context at all, fall through to the monitor's isStopTask.
		if (JexContext.hasContext()) {
			JexContext context = JexContext.getContext();
			if (context.isStop() || context.isForceStop()) {
				return true;
			}
			if (context.getParentContext() != null) {
				context = context.getParentContext();
				if (context.isStop() || context.isForceStop()) {
					return true;
				}
				else {
					return false;
				}
			}
		}

		IServiceInfo serviceInfo = getJexServiceInfo();
		if (serviceInfo != null && serviceInfo instanceof ITaskMonitor) {
			if (((ITaskMonitor) serviceInfo).isStopTask()) {
				return true;
			}
		}
		return false;
	}

	public boolean isForceStop() {
		// Only the current context is checked, not its parent or the task monitor.
		if (JexContext.hasContext()) {
			if (JexContext.getContext().isForceStop()) {
				return true;
			}
		}
		return false;
	}

}
