/*
 * Turns any failure into error data: getOriginalException peels reflective and code-less wrappers,
 * makeErrorResult stamps either the cause's own code or the system code through
 * DomainUtil.setError, and the Map and BCS forms reuse that same path.
 */
package jex.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

import jex.data.JexData;
import jex.data.impl.svc.JexDataOutSVC;
import jex.exception.IJexExceptionInfo;
import jex.exception.JexException;
import jex.exception.JexRuntimeException;
import jex.util.DomainUtil;

/**
 * Makes the error result of a call: the reverse data of its input with the error code, message and
 * trace.
 */
public class ErrorManager {

	public static final String CODE_SYSTEM_ERROR = "JEXS9999999";

	/**
	 * Loops until no rule applies; e.g. an InvocationTargetException around a JexRuntimeException
	 * with null code around an IOException yields the IOException, while any wrapper with no cause
	 * is returned as it is.
	 */
	public static Throwable getOriginalException(Throwable t) {
		while (true) {
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			} else if (t instanceof UndeclaredThrowableException && t.getCause() != null) {
				t = t.getCause();
			} else if (t instanceof JexRuntimeException && ((JexRuntimeException) t).getCode() == null && t.getCause() != null) {
				t = t.getCause();
			} else {
				return t;
			}
		}
	}

	public JexData makeErrorResult(JexData input, Throwable t) {
		// With null input a bare JexDataOutSVC carries the error instead of reverse data.
		JexData result = input == null ? new JexDataOutSVC(null, null, null) : input.createReverseData();
		Throwable tt = getOriginalException(t);
		String strCode = tt instanceof IJexExceptionInfo ? ((IJexExceptionInfo) tt).getCode() : null;
		// A cause without a code of its own gets the system code, with its toString as the message
		// argument.
		if (strCode == null) {
			strCode = CODE_SYSTEM_ERROR;
			DomainUtil.setError(result, strCode, JexException.makeMessage(strCode, new String[] { String.valueOf(tt) }), tt);
		} else {
			DomainUtil.setError(result, strCode, tt.getMessage(), tt);
		}
		return result;
	}

	public Map<String, Object> makeErrorResult(Map<String, Object> input, Throwable t) {
		Map<String, Object> result = new HashMap<String, Object>();
		DomainUtil.setJexData2Map(result, makeErrorResult((JexData) null, t));
		return result;
	}

	public JexData makeBCSErrorResult(JexData input, Throwable t) {
		return makeErrorResult(input, t);
	}
}
