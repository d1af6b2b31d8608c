// Stand-in for WebObjects Foundation: key paths ("a.b.c") over key-value coding, written from this project's callers.
package com.webobjects.foundation;

public interface NSKeyValueCodingAdditions extends NSKeyValueCoding {

	public static final String KeyPathSeparator = ".";

	public Object valueForKeyPath(String keyPath);

	public void takeValueForKeyPath(Object value, String keyPath);

	public static class Utility {
		public static Object valueForKeyPath(Object object, String keyPath) {
			if (object == null || keyPath == null) {
				return null;
			}
			if (object instanceof NSKeyValueCodingAdditions) {
				return ((NSKeyValueCodingAdditions) object).valueForKeyPath(keyPath);
			}
			return DefaultImplementation.valueForKeyPath(object, keyPath);
		}

		public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
			if (object == null) {
				return;
			}
			if (object instanceof NSKeyValueCodingAdditions) {
				((NSKeyValueCodingAdditions) object).takeValueForKeyPath(value, keyPath);
			} else {
				DefaultImplementation.takeValueForKeyPath(object, value, keyPath);
			}
		}
	}

	public static class DefaultImplementation {
		/** Follows the key path one key at a time; an NSArray on the way takes the rest of the path itself. */
		public static Object valueForKeyPath(Object object, String keyPath) {
			int dot = keyPath.indexOf('.');
			if (dot < 0) {
				return NSKeyValueCoding.Utility.valueForKey(object, keyPath);
			}
			if (keyPath.startsWith("@")) {
				return NSKeyValueCoding.Utility.valueForKey(object, keyPath);
			}
			Object next = NSKeyValueCoding.Utility.valueForKey(object, keyPath.substring(0, dot));
			return Utility.valueForKeyPath(next, keyPath.substring(dot + 1));
		}

		public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
			int dot = keyPath.lastIndexOf('.');
			if (dot < 0) {
				NSKeyValueCoding.Utility.takeValueForKey(object, value, keyPath);
				return;
			}
			Object target = Utility.valueForKeyPath(object, keyPath.substring(0, dot));
			NSKeyValueCoding.Utility.takeValueForKey(target, value, keyPath.substring(dot + 1));
		}
	}
}
