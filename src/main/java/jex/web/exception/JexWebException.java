/*
 * An error raised for web services that passes a message code and its argument strings on to
 * JexException.
 */
package jex.web.exception;

import jex.exception.JexException;

/**
 * Error of a web service.
 */
public class JexWebException extends JexException {

	private static final long serialVersionUID = 1L;

	public JexWebException(String code, String[] args) {
		super(code, args);
	}
}
