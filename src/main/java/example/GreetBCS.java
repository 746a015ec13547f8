package example;

import jex.data.JexData;
import jex.exception.JexBIZException;
import jex.task.AbstractBCS;

/**
 * BCS GREET_BCS: "Hello, NAME"; the name ERROR is refused with EXAM0000001.
 */
public class GreetBCS extends AbstractBCS {

	public JexData execute(JexData input) throws Throwable {
		// The constant comes first, so a null NAME is not refused and gives "Hello, null".
		if ("ERROR".equals(input.get("NAME"))) {
			throw new JexBIZException("EXAM0000001", new String[] { "ERROR" });
		}
		JexData result = input.createReverseData();
		result.put("MESSAGE", "Hello, " + input.get("NAME"));
		return result;
	}
}
