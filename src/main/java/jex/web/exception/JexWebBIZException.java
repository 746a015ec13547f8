package jex.web.exception;

/**
 * Business error of a web service.
 */
public class JexWebBIZException extends JexWebException {

	private static final long serialVersionUID = 1L;

	public JexWebBIZException(String code, String[] args) {
		super(code, args);
	}

	/**
	 * Lets callers tell this business error apart from other JexWebExceptions.
	 */
	@Override
	public boolean isBIZException() {
		return true;
	}
}
