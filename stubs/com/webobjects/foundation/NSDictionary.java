// Stand-in for WebObjects Foundation: an immutable java.util.Map, written from this project's callers.
package com.webobjects.foundation;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NSDictionary<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable, NSKeyValueCodingAdditions {

	public static final NSDictionary EmptyDictionary = new NSDictionary();

	protected LinkedHashMap<K, V> _map;

	public NSDictionary() {
		_map = new LinkedHashMap<K, V>();
	}

	public NSDictionary(V value, K key) {
		_map = new LinkedHashMap<K, V>();
		// A null key or value is stored in this stub, unlike WebObjects, which throws
		// IllegalArgumentException.
		_map.put(key, value);
	}

	public NSDictionary(V[] values, K[] keys) {
		_map = new LinkedHashMap<K, V>();
		// This stub checks neither for nulls nor for arrays of different lengths, unlike
		// WebObjects, which throws IllegalArgumentException; here a shorter values array throws
		// ArrayIndexOutOfBoundsException, and values past the last key are dropped.
		for (int i = 0; i < keys.length; i++) {
			_map.put(keys[i], values[i]);
		}
	}

	public NSDictionary(Map<? extends K, ? extends V> map) {
		_map = map == null ? new LinkedHashMap<K, V>() : new LinkedHashMap<K, V>(map);
	}

	// java.util.Map

	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(_map).entrySet();
	}

	public V get(Object key) {
		return _map.get(key);
	}

	public boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	public int size() {
		return _map.size();
	}

	// Foundation

	public int count() {
		return _map.size();
	}

	public V objectForKey(Object key) {
		return _map.get(key);
	}

	public NSArray<K> allKeys() {
		return new NSArray<K>(_map.keySet());
	}

	public NSArray<V> allValues() {
		return new NSArray<V>(_map.values());
	}

	public Enumeration<K> keyEnumerator() {
		return Collections.enumeration(new NSArray<K>(_map.keySet()));
	}

	public Enumeration<V> objectEnumerator() {
		return Collections.enumeration(new NSArray<V>(_map.values()));
	}

	public NSDictionary<K, V> immutableClone() {
		return new NSDictionary<K, V>(_map);
	}

	public NSMutableDictionary<K, V> mutableClone() {
		return new NSMutableDictionary<K, V>(_map);
	}

	public Object clone() {
		return immutableClone();
	}

	// key-value coding: a key names an entry

	public Object valueForKey(String key) {
		Object v = _map.get(key);
		if (v == null && key != null && key.equals("@count")) {
			return Integer.valueOf(_map.size());
		}
		return v;
	}

	public void takeValueForKey(Object value, String key) {
		throw new IllegalStateException("NSDictionary is immutable: cannot set \"" + key + "\"");
	}

	public Object valueForKeyPath(String keyPath) {
		Object v = _map.get(keyPath);
		if (v != null) {
			return v;
		}
		return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
	}
}
