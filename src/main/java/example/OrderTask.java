package example;

import jex.data.JexData;
import jex.task.AbstractTask;

/**
 * Service ORDER (fixed-length messages): the TOTAL of QTY pieces of ITEM at PRICE.
 */
public class OrderTask extends AbstractTask {

	public JexData execute(JexData input) throws Throwable {
		JexData result = input.createReverseData();
		result.put("ITEM", input.get("ITEM"));
		// QTY and PRICE must be Long values, and a missing one throws on unboxing. Example: 3 at
		// 250 gives 750. The product wraps on long overflow.
		result.put("TOTAL", ((Long) input.get("QTY")) * ((Long) input.get("PRICE")));
		return result;
	}
}
