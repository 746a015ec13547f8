package jex.data;

import java.util.Iterator;
import java.util.Map;

import jex.data.item.DataItem;

/**
 * Data of a service call: an id, ordered item definitions, their values and attributes.
 */
public interface JexData {

	public String _getId();

	public int _getItemSize();

	public DataItem _getDataItem(int index);

	/** null when the data has no such item */
	public DataItem _getDataItem(String id);

	/**
	 * null when the item is unset or not defined.
	 */
	public Object get(String id);

	/** Values of items that the data does not define are dropped. */
	public void put(String id, Object value);

	public void putAll(Map<?, ?> map);

	public void putAll(JexData data);

	/**
	 * Empty data whose items are this data's reverse items.
	 */
	public JexData createReverseData();

	public Object getAttribute(String key);

	public void setAttribute(String key, Object value);

	public void removeAttribute(String key);

	/**
	 * A snapshot of the attribute keys.
	 */
	public Iterator<String> getAttributes();

	public Object toJSON();
}
