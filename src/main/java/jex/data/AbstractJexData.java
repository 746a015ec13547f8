/*
 * Holds a data object's item definitions, its values and its attributes. Values are stored only
 * for ids that one of the item definitions carries. createReverseData swaps the item lists, so the
 * output of a service is built from the reverse items.
 */
package jex.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jex.data.impl.svc.JexDataOutSVC;
import jex.data.item.DataItem;
import jex.data.util.JexDataUtil;

public abstract class AbstractJexData implements JexData {

	private final String _strId;
	private final List<DataItem> _items;
	private final List<DataItem> _reverseItems;
	/**
	 * Values keep insertion order and are keyed by item id.
	 */
	private final Map<String, Object> _values = new LinkedHashMap<String, Object>();
	/**
	 * A synchronized map; getAttributes copies its keys while holding the map's lock.
	 */
	private final Map<String, Object> _attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private String _strTarget = null;

	/**
	 * @param reverseItems items of the data that createReverseData() makes (the output of a
	 *            service)
	 */
	protected AbstractJexData(String id, List<DataItem> items, List<DataItem> reverseItems) {
		_strId = id;
		// With null items the data defines nothing, so every put is dropped.
		_items = items == null ? new ArrayList<DataItem>() : items;
		// With null reverse items, the reverse data uses the same items as this data.
		_reverseItems = reverseItems == null ? _items : reverseItems;
	}

	public String _getId() {
		return _strId;
	}

	/**
	 * The perform that the data is sent to, overriding the service's own.
	 */
	public String _getTarget() {
		return _strTarget;
	}

	public void _setTarget(String target) {
		_strTarget = target;
	}

	public int _getItemSize() {
		return _items.size();
	}

	public DataItem _getDataItem(int index) {
		return _items.get(index);
	}

	/**
	 * This is a linear search; if ids repeat, the first match wins.
	 */
	public DataItem _getDataItem(String id) {
		for (DataItem item : _items) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	public Object get(String id) {
		return _values.get(id);
	}

	public void put(String id, Object value) {
		// Values of undefined ids are dropped silently, but a null value for a defined item is
		// stored.
		if (_getDataItem(id) != null) {
			_values.put(id, value);
		}
	}

	public void putAll(Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Keys are turned into text with String.valueOf, so a null key is looked up as "null".
			put(String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	/**
	 * Only items that both data objects define are copied. Such an item that is unset in data is
	 * stored as null here.
	 */
	public void putAll(JexData data) {
		for (DataItem item : _items) {
			if (data._getDataItem(item.getId()) != null) {
				put(item.getId(), data.get(item.getId()));
			}
		}
	}

	public JexData createReverseData() {
		// The new data takes this data's reverse items as its items and this data's items as its
		// reverse items, so reversing twice gives back the original item lists. Values and
		// attributes are not carried over.
		return new JexDataOutSVC(_strId, _reverseItems, _items);
	}

	public Object getAttribute(String key) {
		return _attributes.get(key);
	}

	public void setAttribute(String key, Object value) {
		_attributes.put(key, value);
	}

	public void removeAttribute(String key) {
		_attributes.remove(key);
	}

	public Iterator<String> getAttributes() {
		// The key copy is taken under the map's lock, so iterating it cannot clash with a
		// setAttribute on another thread.
		synchronized (_attributes) {
			return new ArrayList<String>(_attributes.keySet()).iterator();
		}
	}

	public Object toJSON() {
		return JexDataUtil.toJSON(null, this, false);
	}

	@Override
	public String toString() {
		return JexDataUtil.toJSONString(this);
	}
}
