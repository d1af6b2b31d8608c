package com.renrevia.foundation.exceptions;

/**
 * Base of the product's checked exceptions. It wraps the condition that was originally thrown,
 * carries an error number that selects the user message, and collects log information that the
 * catching code appends on its way up.
 */
public class CVException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorNumber = 0;
	private final StringBuffer logInfo = new StringBuffer();

	public CVException() {
		super();
	}

	public CVException(String message) {
		super(message);
	}

	public CVException(Throwable thrownCondition) {
		super(thrownCondition == null ? null : thrownCondition.getMessage(), thrownCondition);
	}

	public CVException(Throwable thrownCondition, int errorNumber) {
		this(thrownCondition);
		this.errorNumber = errorNumber;
	}

	public CVException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}

	/** The condition that was caught and wrapped by this exception, or null. */
	public Throwable originalThrownCondition() {
		return getCause();
	}

	public int errorNumber() {
		return errorNumber;
	}

	public void setErrorNumber(int errorNumber) {
		this.errorNumber = errorNumber;
	}

	/** Adds one line of information for the log. */
	public void appendLogInfo(String info) {
		if (logInfo.length() > 0) {
			logInfo.append('\n');
		}
		logInfo.append(info);
	}

	/** The information appended so far, the message and the original condition. */
	public String loggedInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getName());
		if (errorNumber != 0) {
			buffer.append(" [").append(errorNumber).append(']');
		}
		if (getMessage() != null) {
			buffer.append(": ").append(getMessage());
		}
		if (logInfo.length() > 0) {
			buffer.append('\n').append(logInfo);
		}
		if (getCause() != null) {
			buffer.append("\nCaused by: ").append(getCause());
		}
		return buffer.toString();
	}
}
