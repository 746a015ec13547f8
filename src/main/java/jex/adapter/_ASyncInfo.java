/*
 * Carries one received message, the socket reader to answer through and its config from the
 * receiving side to AdapterWorker.process; fields are set only in the constructor.
 */
package jex.adapter;

import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;

public class _ASyncInfo  {
	private byte[] _buffInput = null;
	private JexSocketReader _reader = null;
	private JexSocketConfig _config = null;
	
	public _ASyncInfo(byte[] buff, JexSocketReader reader, JexSocketConfig config) {
		_buffInput = buff;
		_reader = reader;
		_config = config;
	}
	
	public byte[] getInputBuff() {
		return _buffInput;
	}
	
	public JexSocketReader getSocketReader() {
		return _reader;
	}
	
	public JexSocketConfig getConfig() {
		return _config;
	}
}
