/*
 * Exception for failed file transfers: the no-argument constructor supplies a fixed message, and
 * every other constructor passes its message, cause or cause with error number unchanged to
 * CVException.
 */
package com.renrevia.foundation.exceptions;

public class CVFTPException extends CVException {

	private static final long serialVersionUID = 1L;

	public CVFTPException() {
		super("File transfer failed.");
	}

	public CVFTPException(String message) {
		super(message);
	}

	public CVFTPException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public CVFTPException(Throwable thrownCondition, int errorNumber) {
		super(thrownCondition, errorNumber);
	}

	public CVFTPException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
