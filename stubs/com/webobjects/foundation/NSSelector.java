// Stand-in for WebObjects Foundation: a method named by its name and parameter types, written from this project's callers.
package com.webobjects.foundation;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSSelector<T> implements Serializable {

	private final String name;
	private final Class[] parameterTypes;

	public NSSelector(String name) {
		this(name, new Class[0]);
	}

	public NSSelector(String name, Class[] parameterTypes) {
		this.name = name;
		this.parameterTypes = parameterTypes == null ? new Class[0] : parameterTypes;
	}

	public String name() {
		return name;
	}

	/** The method on the target's class (or, when the target is a Class, its static method). */
	private Method methodOnObject(Object target) throws NoSuchMethodException {
		// This stub keeps the lookup private, while WebObjects' NSSelector exposes it as the
		// public methods methodOnObject and methodOnClass.
		Class c = target instanceof Class ? (Class) target : target.getClass();
		Method m = c.getMethod(name, parameterTypes);
		m.setAccessible(true);
		return m;
	}

	public T invoke(Object target, Object[] arguments) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException {
		Method m = methodOnObject(target);
		Object receiver = target instanceof Class && java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : target;
		return (T) m.invoke(receiver, arguments);
	}

	public T invoke(Object target) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException {
		return invoke(target, new Object[0]);
	}

	public T invoke(Object target, Object argument) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException {
		return invoke(target, new Object[] { argument });
	}

	public boolean equals(Object o) {
		return o instanceof NSSelector && ((NSSelector) o).name.equals(name)
				&& java.util.Arrays.equals(((NSSelector) o).parameterTypes, parameterTypes);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return "NSSelector(" + name + ")";
	}
}
