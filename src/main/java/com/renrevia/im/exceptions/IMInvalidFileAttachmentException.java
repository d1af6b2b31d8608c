/*
 * A CVException subtype that adds no state of its own; it is built from a message, or from a
 * message and a throwable passed on to CVException.
 */
package com.renrevia.im.exceptions;

import com.renrevia.foundation.exceptions.CVException;

public class IMInvalidFileAttachmentException extends CVException {

	private static final long serialVersionUID = 1L;

	public IMInvalidFileAttachmentException(String message) {
		super(message);
	}

	public IMInvalidFileAttachmentException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
