/*
 * Static helpers that unwrap causes through ErrorManager and build Jex exceptions from a code and
 * message arguments.
 */
package jex.sys.excepiton;

import jex.exception.JexException;
import jex.exception.JexRuntimeException;
import jex.sys.ErrorManager;

public class ExceptionManager {

	public static Throwable getOriginalException(Throwable t) {
		return ErrorManager.getOriginalException(t);
	}

	public static JexException toJexException(String code, String[] args) {
		return new JexException(code, args);
	}

	/**
	 * A JexRuntimeException is returned as it is; any other exception is wrapped in a new one.
	 */
	public static JexRuntimeException toJexRuntimeException(Exception e) {
		return e instanceof JexRuntimeException ? (JexRuntimeException) e : new JexRuntimeException(e);
	}
}
