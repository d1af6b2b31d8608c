// Stand-in for WebObjects Foundation: a mutable NSDictionary, written from this project's callers.
package com.webobjects.foundation;

import java.util.Map;
import java.util.Set;

public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {

	public NSMutableDictionary() {
		super();
	}

	public NSMutableDictionary(int capacity) {
		super();
	}

	public NSMutableDictionary(V value, K key) {
		super(value, key);
	}

	public NSMutableDictionary(V[] values, K[] keys) {
		super(values, keys);
	}

	public NSMutableDictionary(Map<? extends K, ? extends V> map) {
		super(map);
	}

	// java.util.Map

	public Set<Map.Entry<K, V>> entrySet() {
		return _map.entrySet();
	}

	public V put(K key, V value) {
		return _map.put(key, value);
	}

	public V remove(Object key) {
		return _map.remove(key);
	}

	public void clear() {
		_map.clear();
	}

	// Foundation

	public void setObjectForKey(V value, K key) {
		// A null key or value is stored in this stub, unlike WebObjects, which throws
		// IllegalArgumentException.
		_map.put(key, value);
	}

	public V removeObjectForKey(Object key) {
		return _map.remove(key);
	}

	public void removeAllObjects() {
		_map.clear();
	}

	public void takeValueForKey(Object value, String key) {
		if (value == null) {
			_map.remove(key);
		} else {
			_map.put((K) key, (V) value);
		}
	}

	public Object clone() {
		return mutableClone();
	}
}
