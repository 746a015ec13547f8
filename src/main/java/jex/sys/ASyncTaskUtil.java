package jex.sys;

import jex.JexConst;
import jex.data.JexData;
import jex.exception.JexException;
import jex.util.JexUtil;
import jex.util.executer.JexExecuter;

/**
 * Runs services on their own, on a pool of system.async_max_thread workers.
 */
public class ASyncTaskUtil {

	private static final JexExecuter _executer = new JexExecuter(RunnableWorker.class, 0, 1,
			JexUtil.toInt(JexConst.getProperty("system.async_max_thread"), 10), 5000);

	/**
	 * Queues the service; the data is marked _ASYNC_TASK_ so that it runs there synchronously.
	 */
	public static void performASyncService(final JexData data) {
		data.setAttribute("_ASYNC_TASK_", true);
		_executer.execute(new Runnable() {
			public void run() {
				TaskUtil.performService(data);
			}
		});
	}

	public static void performASyncBCS(JexData data) throws JexException {
		TaskUtil.getBCSPerform().executeASyncBCS(data);
	}
}
