package com.renrevia.foundation.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * The application-wide caches, one per type of cached data.
 */
public class CacheLoader {

	/** Localized names of resource owners, by "<owner guid>_<locale value>". */
	public static final int RESOURCE_NAMES = 7;
	/** Categories and user groups (security tags). */
	public static final int SECURITY_TAGS = 9;
	/** Views. */
	public static final int VIEWS = 12;

	private static final Map<Integer, ObjectCache> caches = new HashMap<Integer, ObjectCache>();

	private CacheLoader() {
	}

	/** The cache for the type (made empty on first use). */
	public static synchronized ObjectCache findCacheForType(int type) {
		ObjectCache cache = caches.get(Integer.valueOf(type));
		if (cache == null) {
			cache = new ObjectCache(type);
			caches.put(Integer.valueOf(type), cache);
		}
		return cache;
	}

	/** Puts a plain value (not an enterprise object) into the cache of the type. */
	public static void mapKeyToNonECValue(int type, String key, Object value) {
		findCacheForType(type).setObjectForKey(value, key);
	}
}
