package com.renrevia.foundation.utilities;

import java.util.UUID;

/**
 * The IQ session ID of the current thread: the ID under which the analytics and the search
 * engine group the requests of one user session.
 */
public class IQSession {

	/** Whether a background thread carries the IQ session ID of the thread that started it. */
	public enum Propgation {
		USE_FG_IQ_SESSION_ID, DO_NOT_USE_FG_IQ_SESSION_ID
	}

	private static final ThreadLocal<String> CURRENT = new ThreadLocal<String>();

	private IQSession() {
	}

	/** The ID of the current thread; a new one is made (and kept) when the thread has none. */
	public static String getIQSessionID() {
		String id = CURRENT.get();
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			CURRENT.set(id);
		}
		return id;
	}

	public static void setIQSessionID(String id) {
		CURRENT.set(id);
	}

	/** Removes the ID from the current thread and returns it (null when there was none). */
	public static String clearIQSessionID() {
		String id = CURRENT.get();
		CURRENT.remove();
		return id;
	}

	/** The ID of the current thread, or null; makes none. */
	static String currentIQSessionID() {
		return CURRENT.get();
	}
}
