/*
 * Exception for failed directory access: the no-argument constructor supplies a fixed message, and
 * every other constructor passes its message, cause or cause with error number unchanged to
 * CVException.
 */
package com.renrevia.foundation.exceptions;

public class CVLDAPException extends CVException {

	private static final long serialVersionUID = 1L;

	public CVLDAPException() {
		super("LDAP access failed.");
	}

	public CVLDAPException(String message) {
		super(message);
	}

	public CVLDAPException(Throwable thrownCondition) {
		super(thrownCondition);
	}

	public CVLDAPException(Throwable thrownCondition, int errorNumber) {
		super(thrownCondition, errorNumber);
	}

	public CVLDAPException(String message, Throwable thrownCondition) {
		super(message, thrownCondition);
	}
}
