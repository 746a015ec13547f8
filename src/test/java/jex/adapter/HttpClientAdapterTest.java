/*
 * Tests the JSON HTTP adapter at /api through the embedded server. It covers JSON and form bodies
 * feeding the GREET service, error heads, the polling reply and encrypted bodies. head flattens
 * the reply's COMMON_HEAD into "error code message", so each check compares one string.
 */
package jex.adapter;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import jex.TestServer;
import jex.data.crypt.DataCryptManager;
import jex.json.JSONObject;

public class HttpClientAdapterTest {

	static JSONObject post(String path, String contentType, String body, String... headers) throws Exception {
		return JSONObject.fromObject(TestServer.post(path, contentType, body, headers));
	}

	static String head(JSONObject reply) {
		JSONObject head = reply.getJSONObject("COMMON_HEAD");
		return head.get("ERROR") + " " + head.get("CODE") + " " + head.get("MESSAGE");
	}

	@Test
	public void jsonBodyRunsTheService() throws Exception {
		JSONObject reply = post("/api/GREET.do", "application/json",
				"{\"NAME\":\"Kim\",\"ADDR\":{\"CITY\":\"Seoul\"},\"ITEMS\":[{\"QTY\":2},{\"QTY\":3}]}");
		assertEquals("Hello, Kim", reply.get("MESSAGE"));
		assertEquals("Seoul", reply.get("CITY"));
		// TOTAL sums QTY over ITEMS, 2 + 3 = 5, and the JSON parser gives it as a Long.
		assertEquals(5L, reply.get("TOTAL"));
		assertEquals("false  ", head(reply));
	}

	@Test
	public void formParametersFillSubAndRecordItems() throws Exception {
		// Colon-joined names address sub-items (ADDR:CITY), and a repeated name fills records:
		// ITEMS:QTY twice gives 4 + 5 = 9.
		JSONObject reply = post("/api/GREET.do", "application/x-www-form-urlencoded",
				"NAME=Lee&ADDR:CITY=Busan&ITEMS:QTY=4&ITEMS:QTY=5");
		assertEquals("Hello, Lee", reply.get("MESSAGE"));
		assertEquals("Busan", reply.get("CITY"));
		assertEquals(9L, reply.get("TOTAL"));
		assertEquals("Hello, Kim", post("/api/GREET.do", "application/x-www-form-urlencoded",
				"_JSON_=" + URLEncoder.encode(URLEncoder.encode("{\"NAME\":\"Kim\"}", "UTF-8"), "UTF-8")).get("MESSAGE"));
	}

	@Test
	public void errorsAnswerTheirCodeAndMessage() throws Exception {
		assertEquals("true JEXS0000004 Service not found : NOPE", head(post("/api/NOPE.do", "application/json", "{}")));
		assertEquals("true JEXU3000007 Required item missing : NAME", head(post("/api/GREET.do", "application/json", "{}")));
		assertEquals("true EXAM0000001 Name not allowed : ERROR",
				head(post("/api/GREET.do", "application/json", "{\"NAME\":\"ERROR\"}")));
	}

	@Test
	public void pollingHeaderGetsThePollingReply() throws Exception {
		// JEX_ID POLLING gets a plain success head even without NAME, which fails as a missing
		// item in the test above.
		assertEquals("false 0000 ", head(post("/api/GREET.do", "application/json", "{}", "JEX_ID", "POLLING")));
	}

	@Test
	public void encryptedBodyIsDecryptedWithTheNamedCrypt() throws Exception {
		for (String strCrypt : new String[] { "demo", "other" }) {
			byte[] buff = DataCryptManager.getInstance().getDataCrypt(strCrypt)
					.encrypt("{\"NAME\":\"Park\"}".getBytes(StandardCharsets.UTF_8));
			// The ciphertext is sent as URL-encoded Base64. "demo" goes without a Content-Encoding
			// header, while "other" is named by that header.
			String strBody = URLEncoder.encode(Base64.getEncoder().encodeToString(buff), "UTF-8");
			JSONObject reply = "demo".equals(strCrypt) ? post("/api/GREET.do", "application/json; jex-encrypt", strBody)
					: post("/api/GREET.do", "application/json; jex-encrypt", strBody, "Content-Encoding", strCrypt);
			assertEquals("Hello, Park", reply.get("MESSAGE"));
		}
	}
}
