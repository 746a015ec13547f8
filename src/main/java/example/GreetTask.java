package example;

import java.util.List;
import java.util.Map;

import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.task.AbstractTask;

/**
 * Service GREET: the greeting of BCS GREET_BCS for NAME, the CITY of the sub item ADDR and the
 * TOTAL of the QTY of the record item ITEMS.
 */
public class GreetTask extends AbstractTask {

	public JexData execute(JexData input) throws Throwable {
		// Built from GREET_BCS's own service info, so only items that BCS defines are kept.
		JexData bcsInput = ((ServiceInfo) JexSystem.getServiceInfo(JexServiceType.BCS, "GREET_BCS")).createInputData();
		bcsInput.put("NAME", input.get("NAME"));
		JexData bcsResult = executeBCS(bcsInput, true);

		JexData result = input.createReverseData();
		result.put("MESSAGE", bcsResult.get("MESSAGE"));
		// CITY is left unset when ADDR is absent or not a map.
		if (input.get("ADDR") instanceof Map) {
			result.put("CITY", ((Map<?, ?>) input.get("ADDR")).get("CITY"));
		}
		long lTotal = 0;
		if (input.get("ITEMS") instanceof List) {
			List<?> items = (List<?>) input.get("ITEMS");
			// Set before the loop, so when a row fails, the success count shows how many rows went
			// through.
			setTotalCount(items.size());
			for (Object row : items) {
				// String.valueOf accepts Long, Integer or numeric text, e.g. QTY 2 and "3" give
				// TOTAL 5. A null QTY or a row that is not a map throws.
				lTotal += Long.parseLong(String.valueOf(((Map<?, ?>) row).get("QTY")));
				incrementSuccessCount();
			}
		}
		result.put("TOTAL", lTotal);
		return result;
	}
}
