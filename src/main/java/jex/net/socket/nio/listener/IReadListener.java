package jex.net.socket.nio.listener;

import java.io.IOException;
import java.nio.channels.ByteChannel;

/**
 * Reads from a registered connection of a JexServerSocket when data has come.
 */
public interface IReadListener {
	/**
	 * Runs on the selector's thread; an IOException closes the channel.
	 */
	void read(ByteChannel channel) throws IOException;
}
