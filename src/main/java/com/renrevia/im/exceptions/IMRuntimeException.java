/*
 * An unchecked exception, so methods may throw it without declaring it; it is built from a
 * message, a cause, or both.
 */
package com.renrevia.im.exceptions;

public class IMRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IMRuntimeException(String message) {
		super(message);
	}

	/**
	 * With only a cause, RuntimeException uses the cause's toString as the message, or null when
	 * the cause is null.
	 */
	public IMRuntimeException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public IMRuntimeException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
