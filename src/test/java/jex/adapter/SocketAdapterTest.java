/*
 * Drives the socket and stream adapters end to end with length-framed text messages and checks the
 * replies byte for byte. The helpers build a frame (msg), open a client socket with retries
 * (connect), read one framed reply (read) and do both in turn (call). Each test compares what came
 * back with a frame built by msg, so sent and expected messages share one layout. The stream test
 * also turns the adapter off through the monitor and must turn it back on in its finally block, or
 * later posts to /stream would keep getting the maintenance reply.
 */
package jex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import jex.TestServer;
import jex.json.JSONObject;

public class SocketAdapterTest {

	/**
	 * Eleven spaces fill the slot where a reply carries an 11-character error code such as
	 * JEXS0000004, so a success reply is OK followed by the data.
	 */
	static final String OK = "           ";

	/** LENGTH, the ID in 10 bytes, then data */
	static String msg(String id, String data) {
		// Pads the id to 10 characters but never cuts it, so an id longer than 10 pushes the data
		// right; for example "ORDER" becomes "ORDER" plus five spaces.
		String strBody = String.format("%-10s", id) + data;
		// Prefixes the body length as four digits, so msg("POLLING", "") gives "0010POLLING   ".
		// The length counts characters, and the reader counts bytes, so both agree only for
		// one-byte text.
		return String.format("%04d", strBody.length()) + strBody;
	}

	static Socket connect(String socketId) throws Exception {
		// TestServer is touched before the first connection attempt.
		TestServer.url("");
		// Makes 51 attempts, from i = 0 to 50, with 100 ms between them, so a listener has about
		// five seconds to open before the last ConnectException is rethrown.
		for (int i = 0;; i++) {
			try {
				// The port comes from the system property jex.port.<socketId>. Integer.getInteger
				// returns null when the property is not set, and unboxing null throws
				// NullPointerException rather than retrying.
				Socket socket = new Socket("127.0.0.1", Integer.getInteger("jex.port." + socketId));
				// With this timeout a reply that never comes ends a read with
				// SocketTimeoutException after 10 seconds, rather than hanging the test.
				socket.setSoTimeout(10000);
				return socket;
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	static String read(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] head = new byte[4];
		in.readFully(head);
		// The four header bytes are read as a decimal body length, so "0010" reads exactly ten
		// more bytes. readFully blocks until every byte arrives or throws EOFException if the
		// stream ends early.
		byte[] body = new byte[Integer.parseInt(new String(head, "UTF-8"))];
		in.readFully(body);
		// The header is put back in front of the body so the result can be compared with a frame
		// built by msg.
		return new String(head, "UTF-8") + new String(body, "UTF-8");
	}

	static String call(Socket socket, String msg) throws Exception {
		socket.getOutputStream().write(msg.getBytes("UTF-8"));
		return read(socket);
	}

	@Test
	public void tcpServerAnswersOneMessagePerConnection() throws Exception {
		Socket socket = connect("TCP");
		// The sent data is 002 and 0001500, and the expected amount is 0000003000, ten digits.
		assertEquals(msg("ORDER", OK + "pen       0000003000"), call(socket, msg("ORDER", "pen       0020001500")));
		// -1 means the server closed the stream after its one reply, so each further message needs
		// a new connection.
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
		socket = connect("TCP");
		assertEquals(msg("POLLING", ""), call(socket, msg("POLLING", "")));
		socket.close();
		socket = connect("TCP");
		// For an unknown service the reply's id field is blank and the data carries the not-found
		// code and message.
		assertEquals(msg("", "JEXS0000004Service not found : NOPE"), call(socket, msg("NOPE", "")));
		socket.close();
		try {
			// The port of system JEX02 must refuse connections; opening it fails the test.
			new Socket("127.0.0.1", Integer.getInteger("jex.port.JEX02")).close();
			fail("socket of system JEX02 opened");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void keepAliveConnectionCarriesSeveralMessages() throws Exception {
		Socket socket = connect("KEEP");
		assertEquals(msg("ORDER", OK + "pen       0000000020"), call(socket, msg("ORDER", "pen       0020000010")));
		// The middle message stops after the quantity, so the service answers with an error under
		// the same id, and the connection stays open for the third message.
		assertEquals(msg("ORDER", "JEXU3000007Required item missing : PRICE"), call(socket, msg("ORDER", "pen       002")));
		assertEquals(msg("ORDER", OK + "ink       0000000030"), call(socket, msg("ORDER", "ink       0030000010")));
		socket.close();
	}

	@Test
	public void workerOfWorkerCreateClassHandsMessagesToThePool() throws Exception {
		Socket socket = connect("ASYNC");
		// Both frames go out in one write, so the server has to split them by their length
		// headers.
		socket.getOutputStream().write((msg("ORDER", "pen       0010000001") + msg("ORDER", "ink       0010000002")).getBytes("UTF-8"));
		// The replies are compared as sets because the pool may answer them in either order.
		assertEquals(new HashSet<String>(Arrays.asList(msg("ORDER", OK + "pen       0000000001"), msg("ORDER", OK + "ink       0000000002"))),
				new HashSet<String>(Arrays.asList(read(socket), read(socket))));
		socket.close();
	}

	@Test
	public void streamAdapterAnswersThePostedMessage() throws Exception {
		byte[] body = msg("ORDER", "pen       0020001500").getBytes("UTF-8");
		assertEquals(msg("ORDER", OK + "pen       0000003000"), TestServer.call("POST", "/stream", body).get("body"));
		assertEquals(msg("", "JEXS0000004Service not found : NOPE"), TestServer.call("POST", "/stream", msg("NOPE", "").getBytes("UTF-8")).get("body"));
		AdapterMonitorTest.Monitor monitor = new AdapterMonitorTest.Monitor();
		AdapterManager.initListener(monitor);
		try {
			// Turns the stream adapter off with code M001. The expected reply then carries M001
			// padded to 11 characters in the code slot, followed by the message.
			monitor.manager.setAdapterState("stream", false, "M001", "maintenance");
			assertEquals(msg("ORDER", "M001       M001 [maintenance]"), TestServer.call("POST", "/stream", body).get("body"));
		} finally {
			// Setting the state from an empty JSON object puts the adapter back in service for the
			// tests that follow.
			monitor.manager.updateAdapterState("stream", new JSONObject());
		}
	}
}
