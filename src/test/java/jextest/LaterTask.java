package jextest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jex.data.JexData;
import jex.task.AbstractTask;

/**
 * Test service T_LATER: waits for GO, then hands its MESSAGE, the text of its DOC and its thread's
 * name to DONE.
 */
public class LaterTask extends AbstractTask {

	public static final CountDownLatch GO = new CountDownLatch(1);
	public static final BlockingQueue<String> DONE = new LinkedBlockingQueue<String>();

	public JexData execute(JexData input) throws Throwable {
		// After 10 s, await returns false and the task goes on regardless.
		GO.await(10, TimeUnit.SECONDS);
		File doc = (File) input.get("DOC");
		// The file is read with the platform's default charset. A null DOC adds no text. The
		// thread name shows which thread ran the task.
		DONE.add(input.get("MESSAGE") + (doc == null ? "" : " " + new String(Files.readAllBytes(doc.toPath()))) + " " + Thread.currentThread().getName());
		return input.createReverseData();
	}
}
