package jex.exception;

import java.text.MessageFormat;

import jex.JexConst;

/**
 * Checked exception with a message code; its text is the code's message in jex.properties
 * (msg.&lt;code&gt;) formatted with the arguments, or the first argument once forceUserMessage() is
 * called.
 */
public class JexException extends Exception implements IJexExceptionInfo {

	private static final long serialVersionUID = 1L;

	private String _strCode = null;
	private String[] _args = null;
	private boolean _bUserMessage = false;

	public JexException(String code, String[] args) {
		super(code);
		_strCode = code;
		_args = args;
	}

	public String getCode() {
		return _strCode;
	}

	public void forceUserMessage() {
		_bUserMessage = true;
	}

	@Override
	public String getMessage() {
		// A user message applies only when there is at least one argument; otherwise the code's
		// message is used.
		if (_bUserMessage && _args != null && _args.length > 0) {
			return _args[0];
		}
		return makeMessage(_strCode, _args);
	}

	public boolean isBIZException() {
		return false;
	}

	public static String makeMessage(String code, String[] args) {
		// Example: code E001 with no msg.E001 property and args {a} gives "E001 [a]".
		String strMsg = JexConst.getProperty("msg." + code);
		if (strMsg == null) {
			return args == null || args.length == 0 ? code : code + " " + java.util.Arrays.toString(args);
		}
		// Arguments fill {0}, {1} and so on of the property text; with null args the placeholders
		// stay as written.
		return MessageFormat.format(strMsg, (Object[]) args);
	}
}
