// Stand-in for WebObjects Foundation: key-value coding, written from this project's callers.
package com.webobjects.foundation;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key-value coding: an object's value for a key is reached through the method key(), getKey(),
 * isKey() or _key(), or else the field key or _key; a value is set through setKey(value) or the field.
 */
public interface NSKeyValueCoding {

	public static final Null NullValue = new Null();

	public Object valueForKey(String key);

	public void takeValueForKey(Object value, String key);

	/** The marker that stands for null inside collections and raw rows. */
	public static final class Null implements Serializable {
		private Null() {
		}

		public String toString() {
			return "<null>";
		}

		private Object readResolve() {
			return NullValue;
		}
	}

	/** Raised when an object has no method or field for a key. */
	public static class UnknownKeyException extends RuntimeException {
		private final Object object;
		private final String key;

		public UnknownKeyException(String message, Object object, String key) {
			super(message);
			this.object = object;
			this.key = key;
		}

		public Object object() {
			return object;
		}

		public String key() {
			return key;
		}
	}

	/** Calls valueForKey/takeValueForKey on objects that implement the interface, or reflection on any other. */
	public static class Utility {
		public static Object valueForKey(Object object, String key) {
			if (object == null) {
				return null;
			}
			if (object instanceof NSKeyValueCoding) {
				return ((NSKeyValueCoding) object).valueForKey(key);
			}
			if (object instanceof Map) {
				return ((Map) object).get(key);
			}
			return DefaultImplementation.valueForKey(object, key);
		}

		public static void takeValueForKey(Object object, Object value, String key) {
			if (object == null) {
				return;
			}
			if (object instanceof NSKeyValueCoding) {
				((NSKeyValueCoding) object).takeValueForKey(value, key);
			} else if (object instanceof Map) {
				((Map) object).put(key, value);
			} else {
				DefaultImplementation.takeValueForKey(object, value, key);
			}
		}
	}

	/** Reflection-based key-value coding, used by classes that implement the interface themselves. */
	public static class DefaultImplementation {
		private static final Map<String, Object> getters = new ConcurrentHashMap<String, Object>();
		private static final Map<String, Object> setters = new ConcurrentHashMap<String, Object>();
		private static final Object NONE = new Object();

		public static Object valueForKey(Object object, String key) {
			Object accessor = getter(object.getClass(), key);
			try {
				if (accessor instanceof Method) {
					return ((Method) accessor).invoke(object);
				}
				if (accessor instanceof Field) {
					return ((Field) accessor).get(object);
				}
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
			} catch (IllegalAccessException e) {
				throw new NSForwardException(e);
			}
			throw new UnknownKeyException("valueForKey: " + object.getClass().getName() + " has no key \"" + key + "\"", object, key);
		}

		public static void takeValueForKey(Object object, Object value, String key) {
			Object accessor = setter(object.getClass(), key);
			try {
				if (accessor instanceof Method) {
					Method m = (Method) accessor;
					if (value != null && !accepts(m, value)) {
						// an overloaded setter (setTag(Tag) beside setTag(NSArray)): take the one the value fits
						for (Method other : object.getClass().getMethods()) {
							if (other.getName().equals(m.getName()) && other.getParameterCount() == 1 && accepts(other, value)) {
								m = other;
								break;
							}
						}
					}
					if (value == null && m.getParameterTypes()[0].isPrimitive()) {
						throw new IllegalArgumentException("takeValueForKey: null for primitive key \"" + key + "\" of " + object.getClass().getName());
					}
					m.invoke(object, value);
					return;
				}
				if (accessor instanceof Field) {
					((Field) accessor).set(object, value);
					return;
				}
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
			} catch (IllegalAccessException e) {
				throw new NSForwardException(e);
			}
			throw new UnknownKeyException("takeValueForKey: " + object.getClass().getName() + " has no key \"" + key + "\"", object, key);
		}

		/** The method or field that gives the key's value on instances of the class, or null. */
		public static Object _getter(Class c, String key) {
			return getter(c, key);
		}

		/** The method or field that sets the key's value on instances of the class, or null. */
		public static Object _setter(Class c, String key) {
			return setter(c, key);
		}

		/** Gets the value through an accessor found by _getter. */
		public static Object _get(Object object, Object accessor) {
			try {
				if (accessor instanceof Method) {
					return ((Method) accessor).invoke(object);
				}
				return ((Field) accessor).get(object);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
			} catch (IllegalAccessException e) {
				throw new NSForwardException(e);
			}
		}

		/** Sets the value through an accessor found by _setter. */
		public static void _set(Object object, Object accessor, Object value) {
			try {
				if (accessor instanceof Method) {
					((Method) accessor).invoke(object, value);
				} else {
					((Field) accessor).set(object, value);
				}
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
			} catch (IllegalAccessException e) {
				throw new NSForwardException(e);
			}
		}

		private static Object getter(Class c, String key) {
			String cacheKey = c.getName() + "#" + key;
			Object found = getters.get(cacheKey);
			if (found == null) {
				String cap = key.length() == 0 ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1);
				found = method(c, new String[] { key, "get" + cap, "is" + cap, "_" + key }, 0);
				if (found == null) {
					found = field(c, key);
				}
				getters.put(cacheKey, found == null ? NONE : found);
			}
			return found == NONE ? null : found;
		}

		private static boolean accepts(Method m, Object value) {
			Class type = m.getParameterTypes()[0];
			if (type.isPrimitive()) {
				type = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0).getClass();
			}
			return type.isInstance(value);
		}

		private static Object setter(Class c, String key) {
			String cacheKey = c.getName() + "#" + key;
			Object found = setters.get(cacheKey);
			if (found == null) {
				String cap = key.length() == 0 ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1);
				found = method(c, new String[] { "set" + cap, "_set" + cap }, 1);
				if (found == null) {
					found = field(c, key);
					if (found != null && Modifier.isFinal(((Field) found).getModifiers())) {
						found = null;
					}
				}
				setters.put(cacheKey, found == null ? NONE : found);
			}
			return found == NONE ? null : found;
		}

		private static Method method(Class c, String[] names, int argCount) {
			for (String name : names) {
				for (Class k = c; k != null; k = k.getSuperclass()) {
					for (Method m : k.getDeclaredMethods()) {
						if (m.getName().equals(name) && m.getParameterCount() == argCount && !Modifier.isStatic(m.getModifiers())
								&& !m.isBridge()) {
							if (Modifier.isPublic(m.getModifiers()) && Modifier.isPublic(k.getModifiers())) {
								return m;
							}
							// a public method of a non-public class is reached through the public declaration when there is one
							try {
								Method pub = c.getMethod(name, m.getParameterTypes());
								pub.setAccessible(true);
								return pub;
							} catch (NoSuchMethodException | RuntimeException e) {
								try {
									m.setAccessible(true);
									return m;
								} catch (RuntimeException inaccessible) {
									// a method of a closed module: try the next one
								}
							}
						}
					}
				}
			}
			return null;
		}

		private static Field field(Class c, String key) {
			for (String name : new String[] { key, "_" + key }) {
				for (Class k = c; k != null; k = k.getSuperclass()) {
					try {
						Field f = k.getDeclaredField(name);
						if (Modifier.isStatic(f.getModifiers())) {
							continue;
						}
						f.setAccessible(true);
						return f;
					} catch (NoSuchFieldException | RuntimeException e) {
						// not declared here: look in the superclass
					}
				}
			}
			return null;
		}
	}
}
