/*
 * A CVException subtype carrying only what CVException keeps; it offers a message-only constructor
 * and one that also passes on a throwable.
 */
package com.renrevia.im.exceptions;

import com.renrevia.foundation.exceptions.CVException;

public class IMObjectNotFoundException extends CVException {

	private static final long serialVersionUID = 1L;

	public IMObjectNotFoundException(String message) {
		super(message);
	}

	public IMObjectNotFoundException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
