package jex.data.impl.imo;

import java.util.List;

import jex.data.AbstractJexData;
import jex.data.item.DataItem;

/**
 * Input data of a service.
 */
public class JexDataIMO extends AbstractJexData {

	public JexDataIMO(String id, List<DataItem> items, List<DataItem> reverseItems) {
		super(id, items, reverseItems);
	}
}
