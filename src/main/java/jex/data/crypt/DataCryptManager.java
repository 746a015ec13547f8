package jex.data.crypt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.JexConst;

/**
 * The crypts of jex.properties: crypt.&lt;id&gt;.key (16, 24 or 32 characters).
 */
public class DataCryptManager {

	private static final DataCryptManager _instance = new DataCryptManager();
	private final Map<String, IDataCrypt> _crypts = new ConcurrentHashMap<String, IDataCrypt>();

	public static DataCryptManager getInstance() {
		return _instance;
	}

	public IDataCrypt getDataCrypt(String id) throws IOException {
		return getDataCrypt(id, true, false);
	}

	/**
	 * @param required an unknown id throws instead of giving null
	 * @param fresh a new crypt instead of the shared one
	 */
	public IDataCrypt getDataCrypt(String id, boolean required, boolean fresh) throws IOException {
		// An absent or fresh entry reads the key again from the properties.
		IDataCrypt crypt = fresh ? null : _crypts.get(String.valueOf(id));
		if (crypt == null) {
			// The key goes through JexConst.getProperty, so ${...} is expanded and trimmed.
			String strKey = JexConst.getProperty("crypt." + id + ".key");
			if (strKey == null) {
				if (required) {
					throw new IOException("Unknown crypt id : " + id);
				}
				return null;
			}
			// Key bytes are UTF-8, so 16 characters give a 16-byte key only when all are ASCII.
			crypt = new DataCrypt(strKey.getBytes(StandardCharsets.UTF_8));
			if (!fresh) {
				// Two threads may build a crypt at once; both use the same key, and the later put
				// stays.
				_crypts.put(id, crypt);
			}
		}
		return crypt;
	}
}
