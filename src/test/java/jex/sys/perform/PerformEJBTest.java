/*
 * Calls services over the HTTP API whose work runs through a bean found by lookup, and checks
 * results and COMMON_HEAD errors. The last test relies on FailOnceEJB, whose first instance throws
 * and later ones run the service, to show that a failed call is followed by a fresh lookup.
 */
package jex.sys.perform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jex.TestServer;
import jex.json.JSONObject;
import jextest.FailOnceEJB;

public class PerformEJBTest {

	static JSONObject call(String id, String name) throws Exception {
		// The body carries NAME and a nested ADDR object with CITY, so the reply can show that
		// nested data reached the service.
		return JSONObject.fromObject(TestServer.post("/api/" + id + ".do", "application/json", "{\"NAME\":\"" + name + "\",\"ADDR\":{\"CITY\":\"Seoul\"}}"));
	}

	static String head(JSONObject reply) {
		JSONObject head = reply.getJSONObject("COMMON_HEAD");
		// Joins the ERROR flag, CODE and MESSAGE of COMMON_HEAD with single spaces.
		return head.get("ERROR") + " " + head.get("CODE") + " " + head.get("MESSAGE");
	}

	@Test
	public void serviceRunsThroughTheBeanInBothForms() throws Exception {
		JSONObject reply = call("GREET_EJB", "Kim");
		assertEquals("Hello, Kim Seoul", reply.get("MESSAGE") + " " + reply.get("CITY"));
		assertEquals("true EXAM0000001 Name not allowed : ERROR", head(call("GREET_EJB", "ERROR")));
		// The map form answers under RESULT, and its errors sit in RESULT's attribute map.
		assertEquals("Hello, Kim", call("GREET_MAP", "Kim").getJSONObject("RESULT").get("MESSAGE"));
		assertEquals("EXAM0000001", call("GREET_MAP", "ERROR").getJSONObject("RESULT").getJSONObject("attribute").get("ERROR_CODE"));
	}

	@Test
	public void failedLookupOrCallGivesAnErrorAndTheNextCallLooksUpAfresh() throws Exception {
		assertEquals("true JEXS9999999 System error : javax.naming.NameNotFoundException: ejb/None", head(call("T_EJB_NONE", "Kim")));
		assertEquals("true JEXS9999999 System error : java.lang.IllegalStateException: bean down", head(call("T_EJB_ONCE", "Kim")));
		assertEquals("Hello, Kim", call("T_EJB_ONCE", "Kim").get("MESSAGE"));
		// Two beans were made: the first one, which failed, and the one the next call looked up.
		assertEquals(2, FailOnceEJB.MADE.get());
	}
}
