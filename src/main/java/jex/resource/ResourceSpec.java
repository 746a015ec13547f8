/*
 * Holds a resource id and its settings map, stored as given without copying.
 */
package jex.resource;

import java.util.Map;

/**
 * Id and settings of a resource.
 */
public class ResourceSpec {

	private final String _strId;
	private final Map<String, String> _config;

	public ResourceSpec(String id, Map<String, String> config) {
		_strId = id;
		_config = config;
	}

	public String getId() {
		return _strId;
	}

	public Map<String, String> getConfig() {
		return _config;
	}
}
