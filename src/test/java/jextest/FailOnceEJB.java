package jextest;

import java.util.concurrent.atomic.AtomicInteger;

import jex.sys.perform.ejb.JexEJBBean;

/**
 * EJB whose first instance fails every call; the later ones run the service.
 */
public class FailOnceEJB extends JexEJBBean {

	public static final AtomicInteger MADE = new AtomicInteger();

	/**
	 * The initializer runs once per instance. Only the first instance made in the JVM fails.
	 */
	private final boolean _bFail = MADE.incrementAndGet() == 1;

	public String performService(String json) throws Throwable {
		if (_bFail) {
			throw new IllegalStateException("bean down");
		}
		return super.performService(json);
	}
}
