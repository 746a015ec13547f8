/*
 * Checks the web service adapter over HTTP and over the stream adapter, and checks what page
 * classes return: counters, stop flag, a not-found code for an unknown page and the closed-service
 * error. Two tests attach a log handler to a logger under example and wait on a queue for a line
 * written by a task that runs apart from the request. Each handler is removed in a finally block,
 * so no later test keeps feeding an old queue.
 */
package jex.adapter;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import jex.TestServer;
import jex.json.JSONObject;

public class WebServiceAdapterTest {

	@Test
	public void jexRequestRunsTheWebServiceInAWebContext() throws Exception {
		// NAME is nested under PAGE here. The later test sends it at the top level and gets the
		// same greeting.
		JSONObject page = HttpServerAdapterTest.json("/web", "{\"PAGE\":{\"NAME\":\"Kim\"}}", "JEX_ID", "PAGE").getJSONObject("PAGE");
		assertEquals("Hello, Kim at /web", page.get("MESSAGE"));
		assertEquals("true", page.get("WEB"));
		// An unknown page id gives the not-found code in the attribute part rather than under a
		// PAGE key.
		assertEquals("JEXS0000004", HttpServerAdapterTest.json("/web", "{}", "JEX_ID", "PAGE2").getJSONObject("attribute").get("ERROR_CODE"));
		JSONObject off = HttpServerAdapterTest.json("/web", "{\"NAME\":\"Kim\"}", "JEX_ID", "W_OFF").getJSONObject("attribute");
		assertEquals("JEXS3000006", off.get("ERROR_CODE"));
		assertEquals("The service is closed.", off.get("ERROR_MESSAGE"));
	}

	@Test
	public void streamMessageRunsTheWebService() throws Exception {
		// NAME is padded to a fixed 20 characters, the width the stream layout expects for it.
		byte[] body = SocketAdapterTest.msg("PAGE", String.format("%-20s", "Lee")).getBytes("UTF-8");
		// The expected reply is the OK slot, the greeting padded to 40 characters, the counter
		// text padded to 8 ("2/1/1" plus three spaces), then two flags written as "false".
		assertEquals(SocketAdapterTest.msg("PAGE", SocketAdapterTest.OK + String.format("%-40s", "Hello, Lee at /webstream") + "2/1/1   falsefalse"),
				TestServer.call("POST", "/webstream", body).get("body"));
	}

	@Test
	public void pageClassesCallTheirBcsAsyncServiceCountersAndStopFlag() throws Exception {
		BlockingQueue<String> notices = new LinkedBlockingQueue<String>();
		Logger log = Logger.getLogger("example.NoticeTask");
		Handler handler = listen(log, notices);
		try {
			JSONObject page = HttpServerAdapterTest.json("/web", "{\"NAME\":\"Park\"}", "JEX_ID", "PAGE").getJSONObject("PAGE");
			assertEquals("Hello, Park at /web", page.get("MESSAGE"));
			assertEquals("2/1/1", page.get("COUNT"));
			assertEquals("false", page.get("STOP"));
			// poll returns null if nothing arrives within 10 seconds, which makes this assertion
			// fail rather than hang.
			assertEquals("NOTICE : Hello, Park at /web", notices.poll(10, TimeUnit.SECONDS));
		} finally {
			log.removeHandler(handler);
		}
	}

	@Test
	public void asyncPageAnswersAtOnceThenRunsInAWebContextOfItsOwn() throws Exception {
		BlockingQueue<String> notices = new LinkedBlockingQueue<String>();
		Logger log = Logger.getLogger("example.NoticePage");
		Handler handler = listen(log, notices);
		try {
			// The page answers with no MESSAGE at all; the log line shows that its work ran
			// afterward.
			assertEquals(null, HttpServerAdapterTest.json("/web", "{\"MESSAGE\":\"kai\"}", "JEX_ID", "NOTICE_PAGE").getJSONObject("NOTICE_PAGE").get("MESSAGE"));
			assertEquals("NOTICE_PAGE : kai", notices.poll(10, TimeUnit.SECONDS));
		} finally {
			log.removeHandler(handler);
		}
	}

	/**
	 * Adds a handler that copies each record's message text into the queue and returns it so the
	 * caller can remove it. flush and close have nothing to do because nothing is buffered.
	 */
	static Handler listen(Logger log, final BlockingQueue<String> messages) {
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		log.addHandler(handler);
		return handler;
	}
}
