/*
 * Wraps a java.util.logging Logger with varargs methods that map debug, info and error to FINE,
 * INFO and SEVERE and concatenate their arguments into one message.
 */
package jex.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger over java.util.logging that joins its arguments into one message.
 */
public class JexLogger {
	private final Logger _logger;

	JexLogger(Logger logger) {
		_logger = logger;
	}

	public boolean isDebug() {
		return _logger.isLoggable(Level.FINE);
	}

	public boolean isInfo() {
		return _logger.isLoggable(Level.INFO);
	}

	public boolean isError() {
		return _logger.isLoggable(Level.SEVERE);
	}

	public void debug(Object... msg) {
		log(Level.FINE, msg);
	}

	public void info(Object... msg) {
		log(Level.INFO, msg);
	}

	public void error(Object... msg) {
		log(Level.SEVERE, msg);
	}

	/**
	 * Skips building the text when the level is off. Each Throwable argument becomes the logged
	 * exception instead of text, and the last one wins; for example, ("Accept ", e) logs "Accept "
	 * with e's stack trace.
	 */
	private void log(Level level, Object[] msg) {
		if (!_logger.isLoggable(level)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		Throwable thrown = null;
		if (msg != null) {
			for (Object o : msg) {
				if (o instanceof Throwable) {
					thrown = (Throwable) o;
				} else {
					sb.append(String.valueOf(o));
				}
			}
		}
		_logger.log(level, sb.toString(), thrown);
	}
}
