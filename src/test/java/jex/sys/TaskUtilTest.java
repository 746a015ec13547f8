/*
 * Runs services through TaskUtil and checks their results, error codes and the monitoring log
 * lines. A handler registered once when the class loads copies every message of the system logger
 * into LOGS, after removing a space followed by 36 hex digits or dashes, so the lines compare as
 * fixed text. Tests that read LOGS clear it first, and the async test polls it because the service
 * logs from another thread. Tests that change a service's stop flag or open a context put it back
 * in finally blocks.
 */
package jex.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import jex.JexContext;
import jex.data.JexData;
import jex.data.loader.JexDataCreator;
import jex.enums.JexServiceType;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;
import jextest.RecordBCS;

public class TaskUtilTest {

	/**
	 * CopyOnWriteArrayList lets log lines from pool threads be added while a test thread iterates
	 * or prints the list.
	 */
	static final List<String> LOGS = new CopyOnWriteArrayList<String>();

	static {
		Logger logger = Logger.getLogger("jex.log.SystemLoggerManager");
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				// The pattern removes tokens shaped like a UUID, so "[START] SVC GREET" plus such
				// a token becomes "[START] SVC GREET".
				LOGS.add(record.getMessage().replaceAll(" [0-9a-f-]{36}", ""));
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	/**
	 * The values are name/value pairs starting at index 0. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	static JexData input(String id, String... values) {
		JexData data = ((ServiceInfo) JexSystem.getServiceInfo(JexServiceType.SVC, id)).createInputData();
		for (int i = 0; i < values.length; i += 2) {
			data.put(values[i], values[i + 1]);
		}
		return data;
	}

	/**
	 * Joins the code and the message with one space, for example "JEXS0000004 Service not found :
	 * NOPE".
	 */
	static String error(JexData result) {
		return DomainUtil.getErrorCode(result) + " " + DomainUtil.getErrorMessage(result);
	}

	@Test
	public void localServiceRunsInItsContextWithMonitoringLogs() throws Exception {
		LOGS.clear();
		JexData result = TaskUtil.performService(input("GREET", "NAME", "Kim"));
		assertEquals("Hello, Kim", result.get("MESSAGE"));
		// No context is left on the calling thread once performService returns.
		assertFalse(jex.JexContext.hasContext());
		assertEquals("[START] SVC GREET", LOGS.get(0));
		assertEquals("[START] BCS GREET_BCS", LOGS.get(1));
		// Only the service's end line is checked, as a pattern, because the elapsed milliseconds
		// vary.
		assertTrue(LOGS.get(3), LOGS.get(3).matches("\\[END\\] SVC GREET \\d+ms"));
	}

	@Test
	public void checksRefuseTheCall() throws Throwable {
		assertEquals("JEXS3000006 The service is closed.", error(TaskUtil.performService(input("T_OFF", "NAME", "Kim"))));
		assertEquals("JEXS3000000 Closed at night", error(TaskUtil.performService(input("T_HOURS", "NAME", "Kim"))));
		assertEquals("JEXU3000007 Required item missing : NAME", error(TaskUtil.performService(input("GREET"))));
		// getPerform(null) returns a default perform, which handles input data created with only
		// an id.
		assertEquals("JEXS0000004 Service not found : NOPE", error(TaskUtil.getPerform(null).performService(JexDataCreator.createCMOData("NOPE"))));
	}

	@Test
	public void asyncServiceAnswersAtOnceAndRunsOnItsOwn() throws Exception {
		LOGS.clear();
		JexData result = TaskUtil.performService(input("NOTICE", "MESSAGE", "hi"));
		assertFalse(DomainUtil.isError(result));
		assertEquals(null, result.get("MESSAGE"));
		// Waits at most 100 × 50 ms, five seconds, for the async end line.
		for (int i = 0; i < 100 && !LOGS.toString().contains("[END] A:SVC NOTICE"); i++) {
			Thread.sleep(50);
		}
		assertTrue(LOGS.toString(), LOGS.toString().contains("[END] A:SVC NOTICE"));
	}

	@Test
	public void mapEntryPoint() throws Exception {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("NAME", "Kim");
		assertEquals("Hello, Kim", TaskUtil.performService("GREET", input).get("MESSAGE"));
		// In map form an error comes back as a nested attribute map holding ERROR_CODE.
		Map<?, ?> attribute = (Map<?, ?>) TaskUtil.performService("NOPE", input).get("attribute");
		assertEquals("JEXS0000004", attribute.get("ERROR_CODE"));
	}

	@Test
	public void executeBCSReturnsOrThrows() throws Exception {
		assertEquals("Hello, Kim", TaskUtil.performService(input("T_BCS", "MODE", "sync", "NAME", "Kim")).get("RESULT"));
		// In sync mode the BCS error comes back inside its output, and the service still answers
		// normally with that code.
		assertEquals("EXAM0000001", TaskUtil.performService(input("T_BCS", "MODE", "sync", "NAME", "ERROR")).get("CODE"));
		// In throw mode the same BCS error ends the service, and its code and message become the
		// service's error.
		assertEquals("EXAM0000001 Name not allowed : ERROR", error(TaskUtil.performService(input("T_BCS", "MODE", "throw", "NAME", "ERROR"))));
		JexContext context = JexContext.getContext();
		try {
			assertEquals("JEXS0000005", DomainUtil.getErrorCode(TaskUtil.performBCS(JexDataCreator.createCMOData("T_GONE"))));
			// After the failed call the nesting depth is back at 0. The context is opened by
			// getContext and closed in the finally block.
			assertEquals(0, context.getTrscDepNo());
		} finally {
			context.close();
		}
	}

	@Test
	public void pooledBCSRunBeforeTheServiceEnds() throws Exception {
		RecordBCS.NAMES.clear();
		TaskUtil.performService(input("T_BCS", "MODE", "pool", "NAME", "Lee"));
		// Both names are present as soon as performService returns, though RecordBCS sleeps 200 ms
		// before recording each one.
		assertTrue(RecordBCS.NAMES.contains("Lee-async"));
		assertTrue(RecordBCS.NAMES.contains("Lee-pool"));
	}

	@Test
	public void countersAndStopFlagReachTheMonitor() throws Exception {
		JexData result = TaskUtil.performService(input("T_BCS", "MODE", "count"));
		assertEquals("3 2 1 false", result.get("TOTAL") + " " + result.get("SUCCESS") + " " + result.get("ERROR") + " " + result.get("STOP"));
		ServiceInfo info = (ServiceInfo) JexSystem.getServiceInfo(JexServiceType.SVC, "T_BCS");
		// Turns on the stop flag for one run; the finally block turns it off so later T_BCS calls
		// see false.
		info.setStopTask(true);
		try {
			assertEquals("true", TaskUtil.performService(input("T_BCS", "MODE", "count")).get("STOP"));
		} finally {
			info.setStopTask(false);
		}
		assertEquals(1, info.getErrorCount());
	}
}
