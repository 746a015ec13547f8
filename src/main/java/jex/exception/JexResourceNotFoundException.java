/*
 * Unchecked error with a message code, formatted like its parent's message.
 */
package jex.exception;

public class JexResourceNotFoundException extends JexRuntimeException {

	private static final long serialVersionUID = 1L;

	public JexResourceNotFoundException(String code, String[] args) {
		super(code, args);
	}
}
