/*
 * Gives jex exceptions a shared message code and a business-error flag.
 */
package jex.exception;

public interface IJexExceptionInfo {

	public String getCode();

	public boolean isBIZException();
}
