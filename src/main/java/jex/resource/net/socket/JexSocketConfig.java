package jex.resource.net.socket;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.ResourceSpec;
import jex.util.CamelCaseMap;
import jex.util.JexUtil;
import jex.util.StringUtil;

/**
 * Id and settings of a socket or adapter; keys are read in snake or camel case alike. A message
 * starts with LENGTH (length_size digits: the bytes after it), service ID (id_size bytes) and UUID
 * (uuid_size bytes); a reply then has CODE (code_size bytes).
 */
public class JexSocketConfig {

	protected static JexLogger LOG = JexLogFactory.getLogger(JexSocketConfig.class);

	private final String _strId;
	/**
	 * CamelCaseMap lets length_size and lengthSize name the same entry.
	 */
	private final Map<String, String> _config = new CamelCaseMap<String, String>();

	public JexSocketConfig(ResourceSpec spec) {
		this(spec.getId(), spec.getConfig());
	}

	public JexSocketConfig(String id, Map<String, String> config) {
		_strId = id;
		if (config != null) {
			// Copied, so later changes to the given map do not reach this config.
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

	public String getCharset() {
		return StringUtil.null2void(_config.get("charset"), "UTF-8");
	}

	/**
	 * @return class of the IJexParser, null for JexIMOParser
	 */
	public String getParserClass() {
		return _config.get("parser_class");
	}

	public boolean isKeepAlive() {
		return JexUtil.toBoolean(_config.get("keep_alive"), false);
	}

	/**
	 * Defaults: LENGTH 4 digits, ID 10 bytes, no UUID, CODE 11 bytes.
	 */
	public int getLengthSize() {
		return JexUtil.toInt(_config.get("length_size"), 4);
	}

	public int getIdSize() {
		return JexUtil.toInt(_config.get("id_size"), 10);
	}

	public int getUUIdSize() {
		return JexUtil.toInt(_config.get("uuid_size"), 0);
	}

	public int getCodeSize() {
		return JexUtil.toInt(_config.get("code_size"), 11);
	}

	/**
	 * The service id: the ID field, trimmed.
	 */
	public String toTRXId(byte[] msg) throws IOException {
		// Example: with the defaults, the ID is bytes 4 to 13; a shorter message throws
		// IndexOutOfBoundsException.
		return new String(msg, getLengthSize(), getIdSize(), getCharset()).trim();
	}

	/**
	 * The UUID field, null when uuid_size is 0.
	 */
	public byte[] getTRXUUId(byte[] msg) {
		// Example: length_size 4, id_size 10 and uuid_size 8 give bytes 14 to 21; past the
		// message's end, copyOfRange fills zero bytes.
		int nStart = getLengthSize() + getIdSize();
		return getUUIdSize() < 1 ? null : Arrays.copyOfRange(msg, nStart, nStart + getUUIdSize());
	}

	/**
	 * @return null unless `polling` names the service id of polling messages
	 */
	public JexSocketPolling getJexSocketPolling() {
		String strId = _config.get("polling");
		// A blank value turns polling off, as a missing one does.
		return StringUtil.isBlank(strId) ? null : new JexSocketPolling(strId, this);
	}

	@Override
	public String toString() {
		return _strId + _config;
	}
}
