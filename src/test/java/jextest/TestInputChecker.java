/*
 * An input checker that refuses the name BAD with code CHK0001 and passes every other input
 * through unchanged.
 */
package jextest;

import java.util.Map;

import jex.adapter.ext.IInputChecker;
import jex.data.JexData;
import jex.exception.JexBIZException;

/**
 * Refuses the name BAD with CHK0001.
 */
public class TestInputChecker implements IInputChecker {

	public void initiation(Map<?, ?> config) {
	}

	public JexData checkInputTask(JexData data) throws JexBIZException {
		// The constant goes first, so input without NAME is passed rather than throwing.
		if ("BAD".equals(data.get("NAME"))) {
			// The error carries no message arguments.
			throw new JexBIZException("CHK0001", new String[0]);
		}
		return data;
	}
}
