package com.renrevia.services.application;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Objects a session keeps between pages, in numbered caches (1 is the general cache; a page may
 * use its own number so that it can drop just its own objects with resetCache).
 */
public class CVSessionCache implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<Integer, Map<String, Object>> caches = new HashMap<Integer, Map<String, Object>>();

	public synchronized Object objectForKey(int cache, String key) {
		Map<String, Object> objects = caches.get(cache);
		return objects == null ? null : objects.get(key);
	}

	/** Stores value under key in the given cache; a null value removes the key. */
	public synchronized void setObjectForKey(int cache, Object value, String key) {
		Map<String, Object> objects = caches.get(cache);
		if (objects == null) {
			objects = new HashMap<String, Object>();
			caches.put(cache, objects);
		}
		if (value == null) {
			objects.remove(key);
		}
		else {
			objects.put(key, value);
		}
	}

	/** Drops every object of the given cache. */
	public synchronized void resetCache(int cache) {
		caches.remove(cache);
	}

	/** Drops every object of every cache. */
	public synchronized void resetAll() {
		caches.clear();
	}
}
