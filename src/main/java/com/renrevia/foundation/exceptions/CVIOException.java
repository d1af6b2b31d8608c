/*
 * Exception for input/output errors: the no-argument constructor supplies a fixed message, and
 * every other constructor passes its message, cause or cause with error number unchanged to
 * CVException.
 */
package com.renrevia.foundation.exceptions;

public class CVIOException extends CVException {

	private static final long serialVersionUID = 1L;

	public CVIOException() {
		super("Input/output error.");
	}

	public CVIOException(String message) {
		super(message);
	}

	public CVIOException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public CVIOException(Throwable thrownCondition, int errorNumber) {
		super(thrownCondition, errorNumber);
	}

	public CVIOException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
