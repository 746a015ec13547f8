package jex.resource.net.socket;

import java.util.Map;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.ResourceSpec;
import jex.util.CamelCaseMap;

/**
 * Id and settings of a socket or adapter; keys are read in snake or camel case alike.
 */
public class JexSocketConfig {

	protected static JexLogger LOG = JexLogFactory.getLogger(JexSocketConfig.class);

	private final String _strId;
	private final Map<String, String> _config = new CamelCaseMap<String, String>();

	public JexSocketConfig(ResourceSpec spec) {
		this(spec.getId(), spec.getConfig());
	}

	public JexSocketConfig(String id, Map<String, String> config) {
		_strId = id;
		if (config != null) {
			_config.putAll(config);
		}
	}

	public String getId() {
		return _strId;
	}

	public Map<String, String> getConfig() {
		return _config;
	}

	public Object getAttribute(String key) {
		return _config.get(key);
	}

	@Override
	public String toString() {
		return _strId + _config;
	}
}
