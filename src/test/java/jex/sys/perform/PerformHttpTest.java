/*
 * Calls remote services through the HTTP perform, checks both the data form and the map form, and
 * sends a file item both ways over two performs. The @BeforeClass method touches TestServer once
 * before any test runs. The last test also checks the connection probe against a reachable perform
 * and an unreachable one.
 */
package jex.sys.perform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import jex.JexContext;
import jex.TestServer;
import jex.data.JexData;
import jex.data.impl.JexDataFile;
import jex.enums.JexServiceType;
import jex.sys.JexSystem;
import jex.sys.TaskUtil;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.impl.Perform_HTTP;
import jex.util.DomainUtil;

public class PerformHttpTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.url("");
	}

	/**
	 * Builds service input from name/value pairs, in the same way as TaskUtilTest.
	 */
	static JexData input(String id, String... values) {
		JexData data = ((ServiceInfo) JexSystem.getServiceInfo(JexServiceType.SVC, id)).createInputData();
		for (int i = 0; i < values.length; i += 2) {
			data.put(values[i], values[i + 1]);
		}
		return data;
	}

	@Test
	public void remoteServiceRunsInDataAndMapForm() throws Exception {
		assertEquals("Hello, Han", TaskUtil.performService(input("RGREET", "NAME", "Han")).get("MESSAGE"));
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("NAME", "Choi");
		assertEquals("Hello, Choi", TaskUtil.performService("RGREET", map).get("MESSAGE"));
	}

	@Test
	public void fileItemTravelsBothWaysPlainAndEncrypted() throws Throwable {
		File file = File.createTempFile("doc", ".txt");
		Files.write(file.toPath(), "file body".getBytes("UTF-8"));
		// The same round trip runs through both named performs, and each must return the file with
		// its original name and content.
		for (String strPerform : new String[] { "http_plain", "http_self" }) {
			JexData data = input("ECHO", "NAME", "Kim");
			data.put("DOC", file);
			// The DOC item comes back as a JexDataFile, with its contents readable from its path.
			JexDataFile doc = (JexDataFile) TaskUtil.getPerform(strPerform).performService(data).get("DOC");
			assertEquals(file.getName(), doc.getName());
			assertEquals("file body", new String(Files.readAllBytes(doc.toPath()), "UTF-8"));
		}
		// Closes the context left open on this thread before deleting the temporary file.
		JexContext.getContext().close();
		file.delete();
	}

	@Test
	public void pollingAndAnUnreachableServer() throws Throwable {
		assertTrue(((Perform_HTTP) TaskUtil.getPerform("http_plain")).checkConnection());
		Perform_HTTP down = (Perform_HTTP) TaskUtil.getPerform("http_down");
		assertFalse(down.checkConnection());
		// The call to the unreachable server still returns data, carrying a JEXN error with the
		// connect failure's text.
		JexData result = down.performService(input("ECHO"));
		assertEquals("JEXN0000001 Remote call failed : java.net.ConnectException: Connection refused",
				DomainUtil.getErrorCode(result) + " " + DomainUtil.getErrorMessage(result));
		// After that failure the perform reports no connection.
		assertFalse(down.isConnection());
	}
}
