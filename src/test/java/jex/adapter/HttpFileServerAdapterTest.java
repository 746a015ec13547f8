/*
 * Tests the upload endpoint. Files land under target/upload/<FPath>, and a second upload of the
 * same name is saved with a numeric prefix rather than overwriting. A name that climbs out of the
 * folder is refused with an empty reply.
 */
package jex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import jex.TestServer;
import jex.util.file.FileUtil;

public class HttpFileServerAdapterTest {

	@Test
	public void uploadSavesNumbersAndRefuses() throws Exception {
		File dir = new File("target/upload/sub");
		// Clears earlier runs so the first a.txt is new and the second becomes 0_a.txt.
		FileUtil.delete(dir);
		assertEquals("a.txt", TestServer.call("POST", "/upload", "one".getBytes(), "FName", "a.txt", "FPath", "sub").get("body"));
		TestServer.call("POST", "/upload", "two".getBytes(), "FName", "a.txt", "FPath", "sub");
		assertEquals("one", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
		assertEquals("two", new String(Files.readAllBytes(new File(dir, "0_a.txt").toPath())));

		assertEquals("", TestServer.call("POST", "/upload", "x".getBytes(), "FName", "../../escaped.txt", "FPath", "sub").get("body"));
		assertFalse(new File("target/escaped.txt").exists());
	}
}
