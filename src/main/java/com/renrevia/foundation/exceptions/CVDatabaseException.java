/*
 * Signals a failed database access; each constructor passes its arguments to the matching
 * CVException constructor, and the one without arguments supplies a default message.
 */
package com.renrevia.foundation.exceptions;

public class CVDatabaseException extends CVException {

	private static final long serialVersionUID = 1L;

	public CVDatabaseException() {
		super("Database access failed.");
	}

	public CVDatabaseException(String message) {
		super(message);
	}

	public CVDatabaseException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public CVDatabaseException(Throwable thrownCondition, int errorNumber) {
		super(thrownCondition, errorNumber);
	}

	public CVDatabaseException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
