package jex.resource.net.socket;

import java.io.IOException;

/**
 * Answers a polling message, one whose service id is the config's `polling`, by sending it back.
 */
public class JexSocketPolling {

	private final String _strId;
	private final JexSocketConfig _config;

	public JexSocketPolling(String id, JexSocketConfig config) {
		_strId = id;
		_config = config;
	}

	public boolean isPolling(byte[] msg, JexSocketReader reader) throws IOException {
		// Compared with the trimmed ID, so padding in the message does not matter.
		if (!_strId.equals(_config.toTRXId(msg))) {
			return false;
		}
		// The message itself goes back unchanged as the reply.
		reader.sendTransactionData(msg, _config);
		return true;
	}
}
