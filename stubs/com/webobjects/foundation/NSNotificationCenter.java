// Stand-in for WebObjects Foundation: delivers notifications to registered observers, written from this project's callers.
package com.webobjects.foundation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NSNotificationCenter {

	private static final Logger logger = Logger.getLogger(NSNotificationCenter.class);
	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

	private final List<Observer> observers = new ArrayList<Observer>();

	public static NSNotificationCenter defaultCenter() {
		return defaultCenter;
	}

	/**
	 * Registers the observer (an object, or a Class for a static method) to receive, through the selector,
	 * the notifications with the given name (any when null) about the given object (any when null).
	 */
	public synchronized void addObserver(Object observer, NSSelector selector, String name, Object object) {
		observers.add(new Observer(observer, selector, name, object));
	}

	public void postNotification(NSNotification notification) {
		List<Observer> targets = new ArrayList<Observer>();
		synchronized (this) {
			for (Observer o : observers) {
				if ((o.name == null || o.name.equals(notification.name())) && (o.object == null || o.object == notification.object())) {
					targets.add(o);
				}
			}
		}
		for (Observer o : targets) {
			try {
				o.selector.invoke(o.observer, notification);
			} catch (InvocationTargetException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
			} catch (IllegalAccessException | NoSuchMethodException e) {
				logger.error("Cannot deliver " + notification + " to " + o.observer + " through " + o.selector, e);
			}
		}
	}

	public void postNotification(String name, Object object) {
		postNotification(new NSNotification(name, object));
	}

	public void postNotification(String name, Object object, NSDictionary userInfo) {
		postNotification(new NSNotification(name, object, userInfo));
	}

	private static class Observer {
		final Object observer;
		final NSSelector selector;
		final String name;
		final Object object;

		Observer(Object observer, NSSelector selector, String name, Object object) {
			this.observer = observer;
			this.selector = selector;
			this.name = name;
			this.object = object;
		}
	}
}
