/*
 * Exception for general system errors: the no-argument constructor supplies a fixed message, and
 * every other constructor passes its message, cause or cause with error number unchanged to
 * CVException.
 */
package com.renrevia.foundation.exceptions;

public class CVSystemException extends CVException {

	private static final long serialVersionUID = 1L;

	public CVSystemException() {
		super("System error.");
	}

	public CVSystemException(String message) {
		super(message);
	}

	public CVSystemException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public CVSystemException(Throwable thrownCondition, int errorNumber) {
		super(thrownCondition, errorNumber);
	}

	public CVSystemException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
