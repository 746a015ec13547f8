package jex.data.impl.imo;

import java.util.List;

import jex.data.AbstractJexData;
import jex.data.item.DataItem;

/**
 * Input data of a service.
 */
public class JexDataIMO extends AbstractJexData {

	private byte[] _buffData = null;

	public JexDataIMO(String id, List<DataItem> items, List<DataItem> reverseItems) {
		super(id, items, reverseItems);
	}

	/**
	 * The message that a parser made the data from (null when none).
	 */
	public byte[] _getData() {
		// Not kept in step with the item values after parsing.
		return _buffData;
	}

	public void _setData(byte[] data) {
		_buffData = data;
	}
}
