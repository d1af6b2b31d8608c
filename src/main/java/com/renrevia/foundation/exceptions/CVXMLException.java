/*
 * Exception for failed XML processing: the no-argument constructor supplies a fixed message, and
 * every other constructor passes its message, cause or cause with error number unchanged to
 * CVException.
 */
package com.renrevia.foundation.exceptions;

public class CVXMLException extends CVException {

	private static final long serialVersionUID = 1L;

	public CVXMLException() {
		super("XML processing failed.");
	}

	public CVXMLException(String message) {
		super(message);
	}

	public CVXMLException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public CVXMLException(Throwable thrownCondition, int errorNumber) {
		super(thrownCondition, errorNumber);
	}

	public CVXMLException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
