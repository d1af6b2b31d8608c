package com.renrevia.foundation.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An application-wide cache of plain values (not enterprise objects of an editing context), by key.
 */
public class ObjectCache {

	private final int type;
	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	public ObjectCache(int type) {
		this.type = type;
	}

	public int type() {
		return type;
	}

	/** The value cached for the key, or null. */
	public Object objectForKey(String key) {
		return values.get(key);
	}

	public void setObjectForKey(Object value, String key) {
		if (value == null) {
			values.remove(key);
		}
		else {
			values.put(key, value);
		}
	}

	/** Forgets every value, so they are read again from the database. */
	public void clearCache() {
		values.clear();
	}
}
