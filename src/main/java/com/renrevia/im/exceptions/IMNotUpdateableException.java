/*
 * A CVException subtype with no fields beyond its serial version; both constructors hand their
 * arguments straight to the matching CVException constructor.
 */
package com.renrevia.im.exceptions;

import com.renrevia.foundation.exceptions.CVException;

public class IMNotUpdateableException extends CVException {

	private static final long serialVersionUID = 1L;

	public IMNotUpdateableException(String message) {
		super(message);
	}

	public IMNotUpdateableException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
