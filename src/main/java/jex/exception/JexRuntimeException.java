/*
 * Unchecked counterpart of the coded checked exception: it carries a message code and arguments,
 * and builds its text from them through the shared message lookup.
 */
package jex.exception;

public class JexRuntimeException extends RuntimeException implements IJexExceptionInfo {

	private static final long serialVersionUID = 1L;

	private String _strCode = null;
	private String[] _args = null;

	/**
	 * Wraps a cause without a code, so getCode returns null and getMessage falls back to the plain
	 * cause text.
	 */
	public JexRuntimeException(Throwable cause) {
		super(cause);
	}

	public JexRuntimeException(String code, String[] args) {
		super(code);
		_strCode = code;
		_args = args;
	}

	/**
	 * The cause's text is the argument of the message.
	 */
	public JexRuntimeException(String code, Throwable cause) {
		super(code, cause);
		_strCode = code;
		_args = new String[] { String.valueOf(cause) };
	}

	public String getCode() {
		return _strCode;
	}

	@Override
	public String getMessage() {
		if (_strCode == null) {
			return super.getMessage();
		}
		return JexException.makeMessage(_strCode, _args);
	}

	public boolean isBIZException() {
		return false;
	}
}
