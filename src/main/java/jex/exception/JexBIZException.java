package jex.exception;

import jex.data.JexData;
import jex.util.DomainUtil;

/**
 * Business error: an expected outcome, reported to the caller and not logged as a fault.
 */
public class JexBIZException extends JexException {

	private static final long serialVersionUID = 1L;

	public JexBIZException(String code, String[] args) {
		super(code, args);
	}

	/**
	 * Takes the code and message of an error result.
	 */
	public JexBIZException(JexData errorResult) {
		super(DomainUtil.getErrorCode(errorResult), new String[] { DomainUtil.getErrorMessage(errorResult) });
		// The error result's message is shown as it is, not looked up under msg.<code>.
		forceUserMessage();
	}

	@Override
	public boolean isBIZException() {
		return true;
	}
}
