/*
 * Tests adapter monitoring against the running test server. It covers the request counters kept
 * per adapter, switching adapters off and on through the manager handed to a registered listener,
 * and servlet init-params taking effect. The monitor test re-enables both adapters it touched in a
 * finally block, so later tests see them switched on.
 */
package jex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jex.TestServer;
import jex.json.JSONObject;

public class AdapterMonitorTest {

	/**
	 * Listener object given to AdapterManager.initListener; the manager it receives through
	 * _initManager is what the test uses to change adapter states.
	 */
	public static class Monitor {
		AdapterManager manager;

		public void _initManager(AdapterManager manager) {
			this.manager = manager;
		}
	}

	@Test
	public void adapterInfoCountsRequests() throws Exception {
		AdapterInfo info = AdapterManager.getAdapterInfo("counted");
		info.start(null);
		// U counts requests started but not yet ended. The sequence start, failure, start, success
		// ends as S 1, F 1, U 0.
		assertEquals(1L, info.toJSON().get("U"));
		info.failure(null);
		info.start(null);
		info.success(null);
		JSONObject json = info.toJSON();
		assertEquals("1 1 0", json.get("S") + " " + json.get("F") + " " + json.get("U"));

		TestServer.post("/api/GREET.do", "application/json", "{\"NAME\":\"Kim\"}");
		// the reply is sent before the servlet counts its success
		for (int i = 0; i < 50 && !Long.valueOf(0).equals(AdapterManager.getAdapterInfo("json").toJSON().get("U")); i++) {
			Thread.sleep(20);
		}
		long lSuccess = (Long) AdapterManager.getAdapterInfo("json").toJSON().get("S");
		TestServer.post("/api/GREET.do", "application/json", "{\"NAME\":\"Kim\"}");
		for (int i = 0; i < 50 && !Long.valueOf(lSuccess + 1).equals(AdapterManager.getAdapterInfo("json").toJSON().get("S")); i++) {
			Thread.sleep(20);
		}
		assertEquals(lSuccess + 1, AdapterManager.getAdapterInfo("json").toJSON().get("S"));
	}

	@Test
	public void monitorDisablesAnAdapter() throws Exception {
		Monitor monitor = new Monitor();
		AdapterManager.initListener(monitor);
		TestServer.call("POST", "/upload", new byte[0], "FName", "init.txt");
		try {
			// While switched off, the json adapter still answers, with COMMON_HEAD marking an
			// error and carrying the given code and message.
			monitor.manager.setAdapterState("json", false, "M001", "maintenance");
			assertEquals("true M001 maintenance",
					HttpClientAdapterTest.head(HttpClientAdapterTest.post("/api/GREET.do", "application/json", "{\"NAME\":\"Kim\"}")));
			JSONObject state = new JSONObject();
			state.put("E", false);
			state.put("C", "M002");
			monitor.manager.updateAdapterState("upload", state);
			// The switched-off upload adapter answers with HTTP status 503 rather than a JSON
			// head.
			assertEquals("503", TestServer.call("POST", "/upload", new byte[1], "FName", "x.txt").get("status"));
		} finally {
			JSONObject enable = new JSONObject();
			// An empty state object switches each adapter back on, as the final assertion shows
			// for json.
			monitor.manager.updateAdapterState("json", enable);
			monitor.manager.updateAdapterState("upload", enable);
		}
		assertEquals("Hello, Kim", HttpClientAdapterTest.post("/api/GREET.do", "application/json", "{\"NAME\":\"Kim\"}").get("MESSAGE"));
	}

	@Test
	public void adapterConfigParamsTakeEffect() throws Exception {
		// Per the init-params set in TestServer, the checked servlet's result maker adds "!" to
		// the message, and its input checker refuses NAME BAD.
		assertEquals("Hello, Kim!", HttpClientAdapterTest.post("/checked/GREET.do", "application/json", "{\"NAME\":\"Kim\"}").get("MESSAGE"));
		assertEquals("true MK-CHK0001 CHK0001",
				HttpClientAdapterTest.head(HttpClientAdapterTest.post("/checked/GREET.do", "application/json", "{\"NAME\":\"BAD\"}")));
		// A raw fixed-width BCS message is posted to the stream servlet mapped with service_type
		// BCS.
		assertTrue(TestServer.call("POST", "/bcsstream", "0030GREET_BCS Kim                 ".getBytes()).get("body").contains("Hello, Kim"));
		assertEquals("true JEXS0000006 Perform not found : NOWHERE",
				HttpClientAdapterTest.head(HttpClientAdapterTest.post("/target/GREET.do", "application/json", "{\"NAME\":\"Kim\"}")));
	}
}
