package jex.resource.net.socket.async;

import java.io.IOException;

/**
 * Base of the async socket adapters: send writes a message to the peer.
 */
public abstract class AbstractASyncSocketAdapter implements IASyncSocketAdapter {

	/**
	 * @param option not used (the adapters send no requests that wait for their answer): null
	 */
	public abstract void send(byte[] buff, Object option) throws IOException;
}
