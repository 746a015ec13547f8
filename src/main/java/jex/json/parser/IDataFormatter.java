package jex.json.parser;

import jex.data.item.DataItem;

/**
 * Converts item values between the transport JSON and data.
 */
public interface IDataFormatter {

	/**
	 * Direction JSON to data; toJSONFormat goes the other way.
	 */
	public Object toJexDataFormat(DataItem item, String id, Object value);

	public Object toJSONFormat(DataItem item, String id, Object value);
}
