/*
 * Holds per-id runtime state: an enable flag with its error code and message, plus counters of
 * successful, failed and in-progress calls. Each start is meant to be paired with one success or
 * failure. toJSON exports a snapshot, and updateJSON applies an enable or disable change received
 * as JSON.
 */
package jex.adapter;

import java.util.concurrent.atomic.AtomicLong;

import jex.json.JSONObject;
import jex.util.date.DateTime;

public class AdapterInfo {
 
	private String _strId  = null;
	private String _strName = null;
	/**
	 * Taken once at construction, so it records when this id was first requested from
	 * AdapterManager.
	 */
	private String _strStartDate = DateTime.getInstance().getDate("MM/DD HH24:MI:SS");
	/**
	 * volatile so a state change made on one thread is seen by request threads without locking.
	 */
	private volatile boolean _bEnables = true;
	private volatile String _strErrorCode = null;
	private volatile String _strErrorMessage = null;
	private AtomicLong _success = new AtomicLong(0);
	private AtomicLong _failure = new AtomicLong(0);
	/**
	 * start raises it and success or failure lowers it, so it counts calls in progress; a start
	 * without a matching end leaves it raised.
	 */
	private AtomicLong _userCount = new AtomicLong(0);
	
	private boolean _bSendName = false;
	
	protected AdapterInfo(String id){
		_strId = id;
	}
	
	public String getId(){
		return _strId;
	}
	
	public String getName(){
		return _strName;
	}
	
	protected void setName(String name){
		_strName = name;
	}
	
	public boolean isEnables(){
		return _bEnables;
	}
	
	protected void setEnalbes(boolean enables){
		_bEnables = enables;
	}
	
	public String getErrorCode(){
		return _strErrorCode;
	}
	
	protected void setErrorCode(String code){
		_strErrorCode = code;
	}
	
	public String getErrorMessage(){
		return _strErrorMessage;
	}
	
	protected void setErrorMessage(String message){
		_strErrorMessage = message;
	}
	
	public void start(Object request){
		_userCount.incrementAndGet();
	}

	public void success(Object request){
		_success.incrementAndGet();
		_userCount.decrementAndGet();
	}
	public void failure(Object request){
		failure(request, null);
	}
	
	public void failure(Object request, Throwable t){
		_failure.incrementAndGet();
		_userCount.decrementAndGet();
	}
	
	
	/**
	 * Short keys: S success, F failure, U in progress, SD start date, E enabled, C code, M
	 * message. Each counter is read on its own, so the three are not one atomic snapshot.
	 */
	public JSONObject toJSON(){
		JSONObject result = new JSONObject();		
		result.put("S" , _success.get());
		result.put("F" , _failure.get());
		result.put("U" , _userCount.get());
		result.put("SD", _strStartDate);
		result.put("E" , isEnables());
		result.put("C" , getErrorCode());
		result.put("M" , getErrorMessage());
		
		
		// The name goes out only in the first export after it becomes non-null; later exports
		// leave out "N".
		if (!_bSendName && getName() != null){
			_bSendName = true;
			result.put("N" ,  getName());
		}
		
		return result;
				
	}
	void updateJSON(JSONObject json){

		// A missing "E" counts as enabled and clears code and message; when disabled, an absent C
		// or M keeps its previous value.
		if (json.getBoolean("E",true)){
			_bEnables = true;
			_strErrorCode = null;
			_strErrorMessage = null;
		}else{
			_bEnables = false;
			
			if (json.get("C") != null){
				_strErrorCode = json.get("C").toString();
			}			
			if (json.get("M") != null){
				_strErrorMessage = json.get("M").toString();
			}
		}		
	}
}
