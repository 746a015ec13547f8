/*
 * Keeps one AdapterInfo per id in a process-wide singleton pool and creates entries on first
 * lookup. The static getAdapterInfo is the entry point for filters and servlets. The instance
 * methods that check, change or list entries are reached through getInstance, or through the
 * object initListener passes to a listener.
 */
package jex.adapter;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

import jex.json.JSONObject;

public class AdapterManager {
	 
	private static final AdapterInfo[] INFO_ZERO = new AdapterInfo[0];
	private static final AdapterManager _instance = new AdapterManager();

	protected static AdapterManager getInstance() {
		return _instance;
	}

	@Deprecated
	public static AdapterInfo getMonitoringInfo(String id) {
		return getInstance().getAdapterInfoImpl(id);
	}

	public static AdapterInfo getAdapterInfo(String id) {
		return getInstance().getAdapterInfoImpl(id);
	}

	/**
	 * Reflectively calls a public _initManager(AdapterManager) on target, handing it the
	 * singleton; any failure, including a missing method, is silently ignored.
	 */
	public static void initListener(Object target) {
		Class<?> listener = target.getClass();
		Method method;
		try {
			method = listener.getMethod("_initManager",
					new Class[] { AdapterManager.class });
			method.invoke(target, new Object[] { AdapterManager.getInstance() });
		} catch (Throwable e) {			 
		}		 
	}

	private Map<String, AdapterInfo> _pool = new Hashtable<String, AdapterInfo>();

	private AdapterManager() {

	}

	/**
	 * synchronized so the get-then-put runs as one step and two threads asking for a new id get
	 * the same object; Hashtable alone only guards single calls.
	 */
	synchronized protected AdapterInfo getAdapterInfoImpl(String id) {
		AdapterInfo result = _pool.get(id);
		if (result == null) {
			result = new AdapterInfo(id);
			_pool.put(id, result);
		}
		return result;
	}
	

	
	public boolean hasAdapterInfo(String id) {
		if (_pool.get(id) != null){
			return true;
		}else{
			return false;
		}
	}
	 
	
	
	/**
	 * An unknown id is ignored, not created.
	 */
	public void setAdapterState(String id,boolean enable,String code,String message){
		
		AdapterInfo info =  _pool.get(id); 
		if (info != null){
			info.setEnalbes(enable);
			info.setErrorCode(code);
			info.setErrorMessage(message);			
		}
		
	}
	
	
	
	public void updateAdapterState(String id,JSONObject json){
		
		AdapterInfo info =  _pool.get(id); 
		if (info != null){
			info.updateJSON(json);
		}
		
	}
	
	
	public AdapterInfo[] getAdapterInfos(){
		// The empty array only supplies the element type; toArray allocates a correctly sized one.
		return _pool.values().toArray(INFO_ZERO);
	}
}
