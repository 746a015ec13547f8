/*
 * Socket configuration extended with adapter settings read from a map. It can hold a result maker
 * and an input checker, each made by reflection from a class name and initialized with the whole
 * config. It also holds an optional target string and the service type, which defaults to SVC.
 * Every load error is logged and wrapped as a runtime exception, so construction fails.
 */
package jex.adapter.ext;

import java.util.Map;

import jex.enums.JexServiceType;
import jex.resource.ResourceSpec;
import jex.resource.net.socket.JexSocketConfig;
import jex.sys.excepiton.ExceptionManager;
import jex.util.CamelCaseMap;
import jex.util.StringUtil;

public class AdapterConfig extends JexSocketConfig {
	public final static String KEY_RESULT_MAKER = "result_maker";
	public final static String KEY_INPUT_CHEKER = "input_checker";
	public final static String KEY_SERVICE_TARGET = "target";
	public final static String KEY_SERVICE_TYPE = "service_type";
	
	private IResultMaker _resultMaker = null;
	private IInputChecker _inputChecker = null;
	private String _strTarget = null;
	private JexServiceType _serviceType = null;
	
	/**
	 * This constructor does not call init, so all four adapter settings stay null, including the
	 * service type.
	 */
	public AdapterConfig(ResourceSpec spec) {
		super(spec);
	}
	
	public AdapterConfig(String id, Map<?, ?> config) {
		super(id, (Map) config);
		init(config);
	}
	
	private void init(Map<?, ?> configMap) {
		// Keys are read from a CamelCaseMap copy of the given map, not from the map itself.
		CamelCaseMap<Object, Object> config = new CamelCaseMap<Object, Object>();
		config.putAll(configMap);
		try {
			if(StringUtil.isBlank(config.get(KEY_RESULT_MAKER)) == false) {
				// The class name is trimmed and must have a public no-argument constructor;
				// initiation then receives the same copied config.
				_resultMaker = (IResultMaker) Class.forName(config.get(KEY_RESULT_MAKER).toString().trim()).newInstance();
				_resultMaker.initiation(config);
			}
		} catch(Exception e) {
			if(LOG.isError()) {
				LOG.error(e);
			}
			throw ExceptionManager.toJexRuntimeException(e);
		}
		try {
			if(StringUtil.isBlank(config.get(KEY_INPUT_CHEKER)) == false) {
				_inputChecker = (IInputChecker) Class.forName(config.get(KEY_INPUT_CHEKER).toString().trim()).newInstance();
				_inputChecker.initiation(config);
			}
		} catch(Exception e) {
			if(LOG.isError()) {
				LOG.error(e);
			}
			throw ExceptionManager.toJexRuntimeException(e);
		}
		
		// The target stays null when the key is blank or absent.
		if(StringUtil.isBlank(config.get(KEY_SERVICE_TARGET)) == false) {
			_strTarget = config.get(KEY_SERVICE_TARGET).toString().trim();
		}
		
		try {
			if(StringUtil.isBlank(config.get(KEY_SERVICE_TYPE)) == false) {
				// The value must match an enum constant name exactly after trimming, for example
				// "SVC"; an unknown name throws and is wrapped.
				_serviceType = JexServiceType.valueOf(config.get(KEY_SERVICE_TYPE).toString().trim());
			} else {
				_serviceType = JexServiceType.SVC;
			}
		} catch(Exception e) {
			if(LOG.isError()) {
				LOG.error(e);
			}
			throw ExceptionManager.toJexRuntimeException(e);
		}
	}
	
	public IResultMaker getResultMaker() {
		return _resultMaker;
	}
	
	public IInputChecker getInputChecker() {
		return _inputChecker;
	}
	
	/**
	 * Adapter 가 대상으로 하는 대상
	 * @return
	 */
	public String getTarget() {
		return _strTarget;
	}
	
	/**
	 * Adapter가 대상으로 하는 Service Type
	 * @return
	 */
	public JexServiceType getJexServiceType() {
		return _serviceType;
	}
}
