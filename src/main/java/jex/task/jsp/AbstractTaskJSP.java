/*
 * Servlet base for task pages written as JSP. It hands BCS calls and async work to static task
 * utilities and writes progress into the current context's service info. The counter and stop
 * methods look up the thread's context on every call. When there is no context, or its service
 * info is null or not a task monitor, counter updates are skipped and the stop checks fall back to
 * false. getResourceManager and executeBCS each come in a strict and a lenient form.
 */
package jex.task.jsp;

import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.HttpJspPage;

import jex.JexContext;
import jex.data.JexData;
import jex.data.impl.bcs.JexDataInBCS;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.exception.JexResourceNotFoundException;
import jex.resource.ResourceManager;
import jex.sys.ASyncTaskUtil;
import jex.sys.JexSystem;
import jex.sys.TaskUtil;
import jex.sys.info.IServiceInfo;
import jex.task.ITaskMonitor;
import jex.util.DomainUtil;

/*
 * task 관련된 기본 구현 클래스
 */
public abstract class AbstractTaskJSP extends HttpServlet implements HttpJspPage {
	private static final long serialVersionUID = -8608792975739326826L;
	
	public ResourceManager getResourceManager() {
		// Defaults to strict mode, so callers get an exception instead of null when no resource
		// manager is set.
		return getResourceManager(true);
	}

	/**
	 * resource manager
	 * @param _throw RM이 null인 경우 exception처리여부.
	 * @return resource manager
	 */
	public ResourceManager getResourceManager(boolean _throw) {
		ResourceManager rm = JexContext.getContext().getResourceManager();
		// With _throw false the caller receives null and must check for it.
		if( rm == null && _throw )
			throw new JexResourceNotFoundException("JEXR0000000", new String[]{"JEXResourceManager null"});

		return rm;
	}

	public boolean isDebugMode() {
		return JexSystem.isDebugMode();
	}

	public void executeASyncService(JexData dataIn) {
		ASyncTaskUtil.performASyncService(dataIn);
	}

	public JexData executeBCS(JexData dataIn) throws JexException, JexBIZException {
		// Error results come back as ordinary data here; use the two-argument form to have them
		// raised.
		return executeBCS(dataIn, false);
	}
	
	public JexData executeBCS(JexData dataIn, boolean throwBIZException) throws JexException, JexBIZException {
		JexData jdOut = TaskUtil.performBCS(dataIn);
		// When throwBIZException is set, an output the domain utility marks as an error is raised
		// as a JexBIZException carrying that output; otherwise the caller must inspect jdOut
		// itself.
		if(throwBIZException && DomainUtil.isError(jdOut)) {
			throw new JexBIZException(jdOut);
		}
		return jdOut;
	}
	public void executeASyncBCS(JexData dataIn) throws JexException {
		ASyncTaskUtil.performASyncBCS(dataIn);
	}

		
	public void executeSyncPoolBCS(JexDataInBCS dataIn) throws JexException {
		TaskUtil.performSyncPoolBCS(dataIn);
	}

	
	
	/**
	 * service info를 반환한다.
	 */
	private IServiceInfo getServiceInfo() {
		JexContext jc = null;
		// The hasContext guard turns the counter and stop methods into no-ops when they are called
		// outside a context.
		if(JexContext.hasContext())
			jc = JexContext.getContext();
		else 
			return null;
		return jc.getServiceInfo();
	}
	
	public void setTotalCount(int nTotalCount) {
		IServiceInfo si = getServiceInfo();
		
		if(si == null) 
			return;
		
		// Starting a new total also resets the success and error counts to 0, so set the total
		// before any increments.
		if(si instanceof ITaskMonitor) {
			((ITaskMonitor) si).setTotalCount(nTotalCount);
			((ITaskMonitor) si).setSuccessCount(0);
			((ITaskMonitor) si).setErrorCount(0);
		}
	}

	public void setSuccessCount(int successCount) {
		IServiceInfo si = getServiceInfo();
		
		if(si == null) 
			return;
		
		if(si instanceof ITaskMonitor) {
			((ITaskMonitor) si).setSuccessCount(successCount);
		}
	}

	public void incrementSuccessCount() {
		IServiceInfo si = getServiceInfo();
		
		if(si == null) 
			return;
		
		if(si instanceof ITaskMonitor) {
			ITaskMonitor tm = (ITaskMonitor) si;
			int nCount = tm.getSuccessCount();
			// A negative count is treated as unset, so incrementing -1 gives 1, not 0; a count of
			// 4 becomes 5.
			if(nCount < 0) {
				tm.setSuccessCount(1);
			} else {
				nCount += 1;
				tm.setSuccessCount(nCount);
			}
		}
	}

	public void setErrorCount(int errorCount) {
		IServiceInfo si = getServiceInfo();
		
		if(si == null) 
			return;
		
		if(si instanceof ITaskMonitor) {
			((ITaskMonitor) si).setErrorCount(errorCount);
		}
	}

	public void incrementErrorCount() {
		IServiceInfo si = getServiceInfo();
		
		if(si == null) 
			return;
		
		if(si instanceof ITaskMonitor) {
			ITaskMonitor tm = (ITaskMonitor) si;
			int nCount = tm.getErrorCount();
			// As with successes, a negative error count restarts at 1 instead of adding to it.
			if(nCount < 0) {
				tm.setErrorCount(1);
			} else {
				nCount += 1;
				tm.setErrorCount(nCount);
			}
		}
	}
	
	public boolean isStop() {
		if (JexContext.hasContext()) {
			JexContext jc = JexContext.getContext();
			// Either a normal or a forced stop on the context counts; if neither is set, the task
			// monitor's own stop flag is checked next.
			if(jc.isStop() || jc.isForceStop()) {
				return true;
			}
		}
		
		IServiceInfo si = getServiceInfo();
		
		if(si == null) 
			return false;
		
		if(si instanceof ITaskMonitor) {
			if(((ITaskMonitor) si).isStopTask()) {
				return true;
				}
		}
		
		return false;
	}
	
	public boolean isForceStop() {
		if (JexContext.hasContext()) {
			JexContext jc = JexContext.getContext();
			// Only the forced flag counts here, and unlike isStop the service info's stop flag is
			// never consulted.
			if(jc.isForceStop()) {
				return true;
			}
		}
		
		
		return false;
	}
}
