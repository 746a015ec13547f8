/*
 * Tests the transport-JSON server adapter at /jex and its async variant at /jexasync, sending
 * requests through the framework's own HttpClientAdapter. send sets a JSON content type, adds the
 * caller's headers in pairs and switches to POST only when there is a body; json parses the reply
 * as UTF-8. Cases cover choosing the service by JEX_ID or path, protocol versions, encrypted
 * replies, file-transfer bodies and async runs on the pool.
 */
package jex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import jex.TestServer;
import jex.data.crypt.DataCryptManager;
import jex.data.crypt.IDataCrypt;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.resource.net.http.HttpClientAdapter;
import jex.resource.net.http.HttpParameter;
import jex.resource.net.http.HttpResult;
import jex.util.StreamUtil;
import jextest.LaterTask;

public class HttpServerAdapterTest {

	static HttpResult send(String path, byte[] body, String... headers) throws Exception {
		HttpParameter param = new HttpParameter();
		param.setURL(TestServer.url(path));
		param.setHeader("Content-Type", "application/json");
		for (int i = 0; i < headers.length; i += 2) {
			param.setHeader(headers[i], headers[i + 1]);
		}
		if (body != null) {
			param.setPOST();
			param.setBytesData(body);
		}
		return new HttpClientAdapter("test", null).execute(param);
	}

	static JSONObject json(String path, String body, String... headers) throws Exception {
		return JSONObject.fromObject(send(path, body == null ? null : body.getBytes("UTF-8"), headers).getResultString("UTF-8"));
	}

	@Test
	public void jexIdRunsTheServiceAndAnswersTransportJson() throws Exception {
		// The default protocol takes input wrapped under the service id, trims the padded NAME and
		// includes CITY even when it was not sent. V10 takes the bare body and leaves CITY out.
		JSONObject greet = json("/jex", "{\"GREET\":{\"NAME\":\" Kim \"}}", "JEX_ID", "GREET").getJSONObject("GREET");
		assertEquals("Hello, Kim", greet.get("MESSAGE"));
		assertTrue(greet.containsKey("CITY"));
		greet = json("/jex", "{\"NAME\":\"Kim\"}", "JEX_ID", "GREET", "Jex-Protocol-Version", "V10").getJSONObject("GREET");
		assertEquals("Hello, Kim", greet.get("MESSAGE"));
		assertFalse(greet.containsKey("CITY"));
		// With no body and no JEX_ID, the service comes from the path ECHO.do, and an unsent NAME
		// echoes as empty.
		assertEquals("", json("/jex/ECHO.do", null).getJSONObject("ECHO").get("NAME"));
		// Errors come back as attribute.ERROR_CODE rather than in a COMMON_HEAD.
		assertEquals("JEXS0000004", json("/jex", "{}", "JEX_ID", "NOPE").getJSONObject("attribute").get("ERROR_CODE"));
	}

	@Test
	public void encryptedBodyGetsAnEncryptedReply() throws Exception {
		IDataCrypt crypt = DataCryptManager.getInstance().getDataCrypt("demo");
		HttpResult reply = send("/jex", crypt.encrypt("{\"NAME\":\"Park\"}".getBytes("UTF-8")), "JEX_ID", "GREET",
				"Jex-Encrypt-Type", "demo");
		// The reply is read whole (length -1) and decrypted with the same named crypt, whose name
		// the reply echoes in Jex-Encrypt-Type.
		byte[] buff = crypt.decrypt(StreamUtil.loadStream(reply.getInputStream(), -1));
		assertEquals("demo", reply.getHeader("Jex-Encrypt-Type"));
		assertEquals("Hello, Park", JSONObject.fromObject(new String(buff, "UTF-8")).getJSONObject("GREET").get("MESSAGE"));
	}

	@Test
	public void fileTransModeCarriesFilesBothWays() throws Exception {
		// The file-transfer body is a JSON header of Jex-FileHeader-Length characters followed by
		// the raw file bytes. FILE::1 in the data points to the file entry with that UUID, whose
		// SIZE 5 covers "hello".
		String strHead = "[{\"ECHO\":{\"NAME\":\"a\",\"DOC\":\"FILE::1\"}},{\"UUID\":\"FILE::1\",\"NAME\":\"a.txt\",\"SIZE\":5}]";
		HttpResult reply = send("/jex", (strHead + "hello").getBytes("UTF-8"), "JEX_ID", "ECHO", "Jex-Content-Type",
				"JEX/FileTrans;charset=UTF-8", "Jex-FileHeader-Length", String.valueOf(strHead.length()));
		String strReply = reply.getResultString("UTF-8");
		int nHead = Integer.parseInt(reply.getHeader("Jex-FileHeader-Length"));
		JSONArray head = JSONObject.fromArray(strReply.substring(0, nHead));
		// On the way back the reference is rewritten in a FILES:: form, and the file bytes follow
		// the reply header unchanged.
		assertTrue(head.getJSONObject(0).getJSONObject("ECHO").get("DOC").toString().startsWith("FILES::"));
		assertEquals("a.txt", head.getJSONObject(1).get("NAME"));
		assertEquals("hello", strReply.substring(nHead));
	}

	@Test
	public void asyncAdapterAnswersFirstAndRunsTheServiceOnItsPool() throws Exception {
		// The async adapter replies at once with its input, before the service has run.
		assertEquals("hi", json("/jexasync", "{\"MESSAGE\":\"hi\"}", "JEX_ID", "T_LATER").getJSONObject("T_LATER").get("MESSAGE"));
		String strHead = "[{\"T_LATER\":{\"MESSAGE\":\"doc\",\"DOC\":\"FILE::1\"}},{\"UUID\":\"FILE::1\",\"NAME\":\"a.txt\",\"SIZE\":5}]";
		send("/jexasync", (strHead + "hello").getBytes("UTF-8"), "JEX_ID", "T_LATER", "Jex-Content-Type",
				"JEX/FileTrans;charset=UTF-8", "Jex-FileHeader-Length", String.valueOf(strHead.length())).getResultString("UTF-8");
		// Neither run is done before GO counts down. Both then finish on JexExecuter pool threads
		// in either order, and the file run reports its message with the file content, "doc
		// hello".
		assertTrue(LaterTask.DONE.isEmpty());
		LaterTask.GO.countDown();
		String strDone = LaterTask.DONE.poll(10, TimeUnit.SECONDS) + "," + LaterTask.DONE.poll(10, TimeUnit.SECONDS);
		assertTrue(strDone, strDone.matches("(hi|doc hello) JexExecuter-.*,(hi|doc hello) JexExecuter-.*"));
	}
}
