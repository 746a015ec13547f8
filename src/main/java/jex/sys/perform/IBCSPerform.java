/*
 * Runs BCS data directly, asynchronously or through a synchronous pool.
 */
package jex.sys.perform;

import jex.data.JexData;
import jex.exception.JexException;

public interface IBCSPerform {

	public JexData performBCS(JexData data);

	public void executeASyncBCS(JexData data) throws JexException;

	public void executeSyncPoolBCS(JexData data) throws JexException;
}
