/*
 * Normalises String keys on put, get, containsKey and remove, so "user_id", "USER-ID" and "userId"
 * all reach one entry; keys of other types pass through unchanged.
 */
package jex.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HashMap whose String keys with '_' or '-' are stored in camel case ("result_maker" -> "resultMaker").
 */
public class CamelCaseMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	@Override
	public V put(K key, V value) {
		return super.put((K) toKey(key), value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V get(Object key) {
		return super.get(toKey(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(toKey(key));
	}

	@Override
	public V remove(Object key) {
		return super.remove(toKey(key));
	}

	private static Object toKey(Object key) {
		if (!(key instanceof String)) {
			return key;
		}
		String s = (String) key;
		// Keys without separators keep their case, so "USERID" stays as it is.
		if (s.indexOf('_') < 0 && s.indexOf('-') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		boolean upper = false;
		for (char c : s.toLowerCase(Locale.ENGLISH).toCharArray()) {
			if (c == '_' || c == '-') {
				// A leading separator uppercases nothing, and a run of separators still uppercases
				// only the next letter: "__a__b" gives "aB".
				upper = sb.length() > 0;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sb.toString();
	}
}
