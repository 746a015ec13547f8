/*
 * A result maker that appends "!" to MESSAGE and prefixes "MK-" to the error code, so CHK0001
 * becomes MK-CHK0001.
 */
package jextest;

import java.util.Map;

import jex.adapter.ext.IResultMaker;
import jex.data.JexData;
import jex.exception.IJexExceptionInfo;
import jex.util.DomainUtil;

/**
 * Adds "!" to MESSAGE, and "MK-" to the code of an error.
 */
public class TestResultMaker implements IResultMaker {

	public void initiation(Map<?, ?> config) {
	}

	public JexData makeResult(JexData data, JexData out) {
		// If MESSAGE is missing, string concatenation stores "null!".
		out.put("MESSAGE", out.get("MESSAGE") + "!");
		return out;
	}

	public JexData makeExceptionResult(JexData data, Throwable t) {
		JexData result = data.createReverseData();
		// The throwable must implement IJexExceptionInfo; any other kind fails this cast with
		// ClassCastException. The error reply is built from the request data rather than from any
		// output.
		DomainUtil.setError(result, "MK-" + ((IJexExceptionInfo) t).getCode(), t.getMessage(), null);
		return result;
	}
}
