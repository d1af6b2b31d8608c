/*
 * Exception for an exceeded maximum size: the no-argument constructor supplies a fixed message,
 * and every other constructor passes its message, cause or cause with error number unchanged to
 * CVException.
 */
package com.renrevia.foundation.exceptions;

public class CVMaxSizeException extends CVException {

	private static final long serialVersionUID = 1L;

	public CVMaxSizeException() {
		super("The maximum size was exceeded.");
	}

	public CVMaxSizeException(String message) {
		super(message);
	}

	public CVMaxSizeException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public CVMaxSizeException(Throwable thrownCondition, int errorNumber) {
		super(thrownCondition, errorNumber);
	}

	public CVMaxSizeException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
