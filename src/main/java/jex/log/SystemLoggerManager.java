/*
 * Writes start and end lines for transactions and services to one logger, each tagged with the
 * current context's log id. Start and end lines carry the same type and id; end lines add elapsed
 * milliseconds and, for an error result, its code. Each method checks the level first, so nothing
 * is built when logging is off.
 */
package jex.log;

import jex.JexContext;
import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;

/**
 * Monitoring logs of services and BCS (logger jex.log.SystemLoggerManager, level INFO).
 */
public class SystemLoggerManager {

	private static final JexLogger LOG = JexLogFactory.getLogger(SystemLoggerManager.class);

	public static void initTrscStrLog(JexData data) {
		if (LOG.isDebug()) {
			// INIT lines go out at FINE level, below the INFO level of start and end lines.
			LOG.debug("[INIT] ", data._getId(), " ", logId());
		}
	}

	public static void makeTrscStrLog(String type, JexData data) {
		if (LOG.isInfo()) {
			LOG.info("[START] ", type, " ", data._getId(), " ", logId());
		}
	}

	public static void makeTrscEndLog(String type, JexData data, JexData result, long elapsed) {
		if (LOG.isInfo()) {
			LOG.info("[END] ", type, " ", data._getId(), " ", logId(), " ", elapsed, "ms", errorOf(result));
		}
	}

	public static void makeServiceStrLog(String type, ServiceInfo service, JexData data) {
		if (LOG.isInfo()) {
			LOG.info("[START] ", type, " ", service.getId(), " ", logId());
		}
	}

	public static void makeServiceEndLog(String type, ServiceInfo service, Object result, long elapsed) {
		if (LOG.isInfo()) {
			LOG.info("[END] ", type, " ", service.getId(), " ", logId(), " ", elapsed, "ms",
					result instanceof JexData ? errorOf((JexData) result) : result instanceof Throwable ? " ERROR " + result : "");
		}
	}

	private static String logId() {
		// When no context is returned, the id logs as "-".
		JexContext context = JexContext.getContext(false);
		return context == null ? "-" : context.getLogUUId();
	}

	private static String errorOf(JexData result) {
		return DomainUtil.isError(result) ? " ERROR " + DomainUtil.getErrorCode(result) : "";
	}
}
