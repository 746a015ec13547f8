package jex.adapter.ext;

import java.util.Map;

import jex.data.JexData;

/**
 * 분석 결과에 대한 Job 을 부여하고, 결과에 대해서 정리 하여 응답을 보내기 위한 추상화 INTERFACE
 *
 */
public interface IResultMaker {
	/**
	 * 설정값으로 초기화한다.
	 * @param config
	 */
	public void initiation(Map<?, ?> config);
	/***
	 * 결과 데이터를 정리한다.
	 * @param data 
	 * @return
	 */
	public JexData makeResult(JexData data, JexData out);
	
	/***
	 * 에러에 대한 결과 데이터를 정리한다.
	 * @return
	 */
	public JexData makeExceptionResult(JexData data, Throwable t) ;
}
