package example;

import jex.data.JexData;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.task.AbstractAsyncTask;

/**
 * Async service NOTICE: answers at once, then logs MESSAGE on its own.
 */
public class NoticeTask extends AbstractAsyncTask {

	private static final JexLogger LOG = JexLogFactory.getLogger(NoticeTask.class);

	public JexData execute(JexData input) throws Throwable {
		// Logs first; the echoed MESSAGE is dropped unless the output defines it.
		LOG.info("NOTICE : ", input.get("MESSAGE"));
		JexData result = input.createReverseData();
		result.put("MESSAGE", input.get("MESSAGE"));
		return result;
	}
}
