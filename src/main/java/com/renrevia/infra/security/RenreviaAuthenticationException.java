package com.renrevia.infra.security;

/**
 * Thrown by an authenticator when it refuses a login. The arguments tell the login page what
 * to do next: { "IREDIRECT", url } asks it to redirect the browser to url.
 */
public class RenreviaAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Object[] arguments;

	public RenreviaAuthenticationException(String message) {
		this(message, null);
	}

	public RenreviaAuthenticationException(String message, Object[] arguments) {
		super(message);
		this.arguments = arguments;
	}

	public Object[] getArguments() {
		return arguments;
	}
}
