/*
 * Tests async socket adapters that connect out to a peer. The test plays the peer by listening on
 * the adapter's configured port, sends two framed ORDER messages and checks the replies. One test
 * needs replies in send order. The other accepts either order from a pooled listener and then
 * checks that a destroyed listener sends nothing.
 */
package jex.adapter;

import static jex.adapter.SocketAdapterTest.OK;
import static jex.adapter.SocketAdapterTest.msg;
import static jex.adapter.SocketAdapterTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import jex.JexConst;
import jex.TestServer;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.async.AbstractASyncSocketAdapter;
import jex.resource.net.socket.async.ASyncSocketServiceCallDataListener2;

public class ASyncSocketAdapterTest {

	/** The peer of async adapter id: the connection the adapter makes to it. */
	static Socket peer(String id) throws Exception {
		// Starting the server first sets the jex.port.<id> properties read on the next line.
		TestServer.url("");
		// A backlog of 1 and a 10-second accept timeout make the test fail instead of hang if the
		// adapter never connects. The listening socket closes once the single connection is taken.
		ServerSocket server = new ServerSocket(Integer.getInteger("jex.port." + id), 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		Socket socket = server.accept();
		server.close();
		socket.setSoTimeout(10000);
		return socket;
	}

	@Test
	public void listenerRunsEachMessageOnTheReceivingThreadInOrder() throws Exception {
		Socket socket = peer("CALL");
		socket.getOutputStream().write((msg("ORDER", "pen       0020001500") + msg("ORDER", "ink       0030000010")).getBytes("UTF-8"));
		// Replies must arrive in send order. The expected amounts match the first three digits
		// times the other seven, for example 002 × 0001500 = 3000 and 003 × 0000010 = 30.
		assertEquals(msg("ORDER", OK + "pen       0000003000"), read(socket));
		assertEquals(msg("ORDER", OK + "ink       0000000030"), read(socket));
		socket.close();
	}

	@Test
	public void poolListenerAnswersThePeerUntilDestroyed() throws Exception {
		Socket socket = peer("POOL");
		socket.getOutputStream().write((msg("ORDER", "pen       0010000001") + msg("ORDER", "ink       0010000002")).getBytes("UTF-8"));
		// A pooled listener may finish the two messages in either order, so the replies are
		// compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList(msg("ORDER", OK + "pen       0000000001"), msg("ORDER", OK + "ink       0000000002"))),
				new HashSet<String>(Arrays.asList(read(socket), read(socket))));
		socket.close();
		final List<byte[]> sent = new ArrayList<byte[]>();
		ASyncSocketServiceCallDataListener2 listener = new ASyncSocketServiceCallDataListener2();
		listener.setJexSocketConfig(new JexSocketConfig("POOL", JexConst.getProperties("async.POOL.")));
		// The listener is destroyed before it gets data, so the message passed next must lead to
		// no send.
		listener.destroy();
		listener.processUnregisteData(new AbstractASyncSocketAdapter() {
			public void send(byte[] buff, Object option) {
				sent.add(buff);
			}
		}, msg("ORDER", "pen       0010000001").getBytes("UTF-8"));
		// Half a second gives any pooled work time to call send before the list is checked to be
		// empty.
		Thread.sleep(500);
		assertTrue(sent.isEmpty());
	}
}
