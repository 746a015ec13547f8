/*
 * Caches one logger wrapper per name over java.util.logging, so repeated lookups for the same
 * class or category share one instance.
 */
package jex.log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Hands out one JexLogger per logger name.
 */
public class JexLogFactory {
	private static final ConcurrentHashMap<String, JexLogger> LOGGERS = new ConcurrentHashMap<String, JexLogger>();

	public static JexLogger getLogger(Class<?> c) {
		return get(c.getName());
	}

	public static JexLogger getLogger(String category, Class<?> c) {
		return get(category + "." + c.getName());
	}

	/**
	 * putIfAbsent settles a race: if two threads create a wrapper at once, both return whichever
	 * one was stored first.
	 */
	private static JexLogger get(String name) {
		JexLogger log = LOGGERS.get(name);
		if (log == null) {
			JexLogger created = new JexLogger(Logger.getLogger(name));
			log = LOGGERS.putIfAbsent(name, created);
			if (log == null) {
				log = created;
			}
		}
		return log;
	}
}
