package jex.task;

/**
 * Counters and stop flag of a service's run.
 */
public interface ITaskMonitor {

	/**
	 * ServiceInfo resets the counters only when the run's root context changes.
	 */
	public void initCount();

	public void setTotalCount(int count);

	public int getTotalCount();

	public void setSuccessCount(int count);

	public int getSuccessCount();

	public void setErrorCount(int count);

	public int getErrorCount();

	public boolean isStopTask();
}
