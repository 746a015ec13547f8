package jex.sys;

import jex.JexConst;
import jex.JexContext;
import jex.data.JexData;
import jex.exception.JexException;
import jex.sys.info.IServiceInfo;
import jex.util.JexUtil;
import jex.util.executer.JexExecuter;
import jex.web.JexContextWeb;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;

/**
 * Runs services on their own, on a pool of system.async_max_thread workers.
 */
public class ASyncTaskUtil {

	/**
	 * The pool's maximum is system.async_max_thread, or 10 when that is not set.
	 */
	private static final JexExecuter _executer = new JexExecuter(RunnableWorker.class, 0, 1,
			JexUtil.toInt(JexConst.getProperty("system.async_max_thread"), 10), 5000);

	/**
	 * Queues the service; the data is marked _ASYNC_TASK_ so that it runs there synchronously. A web
	 * service (the data of the thread's web context) runs there in a web context of its own, with a
	 * request and response apart from the call's.
	 */
	public static void performASyncService(final JexData data) {
		// Set before queueing, so the worker always sees the mark.
		data.setAttribute("_ASYNC_TASK_", true);
		JexContext context = JexContext.getContext(false);
		// Read on the caller's thread, whose context the worker does not have. It is used only
		// when this data is that web context's own service data.
		final IServiceInfo webInfo = context instanceof JexContextWeb && context.getServiceData() == data ? context.getServiceInfo() : null;
		_executer.execute(new Runnable() {
			public void run() {
				// A new request and response, not the caller's.
				JexContext web = webInfo == null ? null : JexContextWeb.getContext(webInfo, data, new WebRequest(), new WebResponse());
				try {
					TaskUtil.performService(data);
				} finally {
					// Closes the web context made for this run, even when the service throws.
					if (web != null) web.close();
				}
			}
		});
	}

	public static void performASyncBCS(JexData data) throws JexException {
		TaskUtil.getBCSPerform().executeASyncBCS(data);
	}
}
