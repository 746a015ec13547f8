package jex.adapter.ext;

import java.util.Map;

import jex.data.JexData;
import jex.exception.JexBIZException;
import jex.exception.JexException;

/**
 * 입력값 검증을 위한 추상화 INTERFACE
 *
 */
public interface IInputChecker {
	/**
	 * Called once with the adapter configuration right after the checker is instantiated.
	 */
	public void initiation(Map<?, ?> config);
	/**
	 * 입력값의 검증을 수행한다. 
	 * job 이 수행되기 전에 호출된다.
	 * 잘못 되었을 경우 Exception 처리하여야 함.
	 * @param data
	 * @throws JexBIZException
	 * @throws JexException
	 */
	public JexData  checkInputTask(JexData data) throws JexBIZException, JexException ;
}
