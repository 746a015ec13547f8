/*
 * TaskUtil.getPerform builds each perform once and calls setId, setAdapter and initiation in that
 * order before any performService call reaches it.
 */
package jex.sys.perform;

import java.util.Map;

import jex.data.JexData;

/**
 * Runs a service here or on another server.
 */
public interface IPerform {

	public String getId();

	public void setId(String id);

	public void setAdapter(String id);

	public void initiation(Map<String, String> config) throws Throwable;

	public JexData performService(JexData data);

	public Map<String, Object> performService(String serviceId, Map<String, Object> input);
}
