package jex.net.socket.nio;

import jex.JexConst;

/**
 * Makes the server sockets of jex.properties (socket.&lt;id&gt;.*).
 */
public class JexServerSocketManager {

	public static JexServerSocket createJexServerSocket(String socketId) {
		// JexServerSocket reads the returned settings under the keys host and port.
		return new JexServerSocket(socketId, JexConst.getProperties("socket." + socketId + "."));
	}
}
