/*
 * Marks the input data of a BCS and passes its arguments straight to JexDataIMO.
 */
package jex.data.impl.bcs;

import java.util.List;

import jex.data.impl.imo.JexDataIMO;
import jex.data.item.DataItem;

/**
 * Input data of a BCS.
 */
public class JexDataInBCS extends JexDataIMO {

	public JexDataInBCS(String id, List<DataItem> items, List<DataItem> reverseItems) {
		super(id, items, reverseItems);
	}
}
