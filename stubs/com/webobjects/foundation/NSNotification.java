// Stand-in for WebObjects Foundation: a named notification with an object, written from this project's callers.
package com.webobjects.foundation;

public class NSNotification {

	private final String name;
	private final Object object;
	private final NSDictionary userInfo;

	public NSNotification(String name, Object object) {
		this(name, object, null);
	}

	public NSNotification(String name, Object object, NSDictionary userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String name() {
		return name;
	}

	public Object object() {
		return object;
	}

	public NSDictionary userInfo() {
		return userInfo;
	}

	public String toString() {
		return "NSNotification(" + name + ", " + object + ")";
	}
}
