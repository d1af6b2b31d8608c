/*
 * Exception for a failed security check: the no-argument constructor supplies a fixed message, and
 * every other constructor passes its message, cause or cause with error number unchanged to
 * CVException.
 */
package com.renrevia.foundation.exceptions;

public class CVSecurityException extends CVException {

	private static final long serialVersionUID = 1L;

	public CVSecurityException() {
		super("Security check failed.");
	}

	public CVSecurityException(String message) {
		super(message);
	}

	public CVSecurityException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public CVSecurityException(Throwable thrownCondition, int errorNumber) {
		super(thrownCondition, errorNumber);
	}

	public CVSecurityException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
