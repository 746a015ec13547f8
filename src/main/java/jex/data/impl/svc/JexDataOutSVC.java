package jex.data.impl.svc;

import java.util.List;

import jex.data.impl.imo.JexDataIMO;
import jex.data.item.DataItem;

/**
 * Output data of a service or BCS.
 */
public class JexDataOutSVC extends JexDataIMO {

	public JexDataOutSVC(String id, List<DataItem> items, List<DataItem> reverseItems) {
		// Adds nothing to JexDataIMO; createReverseData always returns this type.
		super(id, items, reverseItems);
	}
}
