package example;

import java.util.HashMap;
import java.util.Map;

import jex.data.JexData;
import jex.sys.TaskUtil;
import jex.task.AbstractTask;

/**
 * Service GREET_MAP: runs service GREET_EJB in map form with NAME and answers its result map as
 * RESULT.
 */
public class GreetMapTask extends AbstractTask {

	/**
	 * Only NAME is passed; RESULT keeps the map only if the output defines a RESULT item.
	 */
	public JexData execute(JexData input) throws Throwable {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("NAME", input.get("NAME"));
		JexData result = input.createReverseData();
		result.put("RESULT", TaskUtil.performService("GREET_EJB", map));
		return result;
	}
}
