/*
 * Service T_BCS calls BCS in the way MODE selects and answers with what it observed. sync and
 * throw call GREET_BCS and copy its MESSAGE and error code, pool runs T_REC once async and once
 * through the sync pool, and any other MODE, including none, sets and reads the task counters and
 * the stop flag.
 */
package jextest;

import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.task.AbstractTask;
import jex.util.DomainUtil;

/**
 * Service T_BCS: calls BCS in the way MODE names and answers what it saw.
 */
public class BcsCallTask extends AbstractTask {

	/**
	 * Looks up the BCS by id, creates its input data and sets NAME.
	 */
	static JexData bcs(String id, Object name) {
		JexData data = ((ServiceInfo) JexSystem.getServiceInfo(JexServiceType.BCS, id)).createInputData();
		data.put("NAME", name);
		return data;
	}

	public JexData execute(JexData input) throws Throwable {
		JexData result = input.createReverseData();
		String strMode = (String) input.get("MODE");
		if ("sync".equals(strMode) || "throw".equals(strMode)) {
			// The second argument is true only in throw mode. In that mode the BCS error ends this
			// service, so the puts below never run.
			JexData out = executeBCS(bcs("GREET_BCS", input.get("NAME")), "throw".equals(strMode));
			result.put("RESULT", out.get("MESSAGE"));
			// In sync mode an error from GREET_BCS is copied here, for example EXAM0000001.
			result.put("CODE", DomainUtil.getErrorCode(out));
		} else if ("pool".equals(strMode)) {
			executeASyncBCS(bcs("T_REC", input.get("NAME") + "-async"));
			executeSyncPoolBCS(bcs("T_REC", input.get("NAME") + "-pool"));
		} else {
			// Total 3, two successes and one error give the "3 2 1" that the tests expect; STOP is
			// sent as text.
			setTotalCount(3);
			incrementSuccessCount();
			incrementSuccessCount();
			incrementErrorCount();
			result.put("TOTAL", getTotalCount());
			result.put("SUCCESS", getSuccessCount());
			result.put("ERROR", getErrorCount());
			result.put("STOP", String.valueOf(isStop()));
		}
		return result;
	}
}
