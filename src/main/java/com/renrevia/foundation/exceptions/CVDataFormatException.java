/*
 * Signals data in the wrong format; each constructor passes its arguments to the matching
 * CVException constructor, and the one without arguments supplies a default message.
 */
package com.renrevia.foundation.exceptions;

public class CVDataFormatException extends CVException {

	private static final long serialVersionUID = 1L;

	public CVDataFormatException() {
		super("Data has the wrong format.");
	}

	public CVDataFormatException(String message) {
		super(message);
	}

	public CVDataFormatException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public CVDataFormatException(Throwable thrownCondition, int errorNumber) {
		super(thrownCondition, errorNumber);
	}

	public CVDataFormatException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
