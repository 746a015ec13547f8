package jex.net.socket.nio.listener;

import java.io.IOException;
import java.nio.channels.ByteChannel;

/**
 * Takes each connection that a JexServerSocket accepts.
 */
public interface IAcceptListener {
	/**
	 * Runs on the selector's thread; setRegister(false) on the NIOChannel keeps it from the
	 * selector.
	 */
	void accept(ByteChannel channel) throws IOException;
}
