// Stand-in for WebObjects Foundation: an unchecked wrapper for checked exceptions, written from this project's callers.
package com.webobjects.foundation;

public class NSForwardException extends RuntimeException {

	public NSForwardException(Throwable original) {
		super(original == null ? null : original.toString(), original);
	}

	public NSForwardException(Throwable original, String message) {
		super(message, original);
	}

	/** The throwable itself when it is unchecked, else a forward exception around it. */
	public static RuntimeException _runtimeExceptionForThrowable(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new NSForwardException(t);
	}
}
