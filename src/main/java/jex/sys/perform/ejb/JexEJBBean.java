package jex.sys.perform.ejb;

import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.json.JSONObject;
import jex.sys.JexSystem;
import jex.sys.TaskUtil;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.IEJB;
import jex.sys.perform.PerformUtil;
import jex.util.DomainUtil;

/**
 * The EJB behind IEJB: runs here, with the local perform, the service of the JSON that Perform_EJB
 * sends. The transport JSON of a JexData (it has "attribute") is answered with the transport JSON
 * of the result, {id: map} with {id: resultMap} (items, and "attribute" with the error).
 */
@SuppressWarnings("unchecked")
public class JexEJBBean implements IEJB {

	public String performService(String json) throws Throwable {
		JSONObject request = JSONObject.fromObject(json);
		String strId = null;
		// The service id is the last key that is not "attribute"; one such key is expected.
		for (Object key : request.keySet()) {
			if (!"attribute".equals(key)) {
				strId = (String) key;
			}
		}
		// An unknown id gives null info here, and the call fails with a NullPointerException.
		JexData input = ((ServiceInfo) JexSystem.getServiceInfo(JexServiceType.SVC, strId)).createInputData();
		PerformUtil.toTransJexData(input, null, request);
		// Always the local perform, whatever the service's own perform id.
		JexData result = TaskUtil.getPerform(null).performService(input);
		// The answer takes the same form as the request.
		if (request.containsKey("attribute")) {
			return PerformUtil.toTransJSONObject(result, null).toJSONString();
		}
		JSONObject resultMap = new JSONObject();
		DomainUtil.setJexData2Map(resultMap, result);
		JSONObject reply = new JSONObject();
		reply.put(strId, resultMap);
		return reply.toJSONString();
	}
}
