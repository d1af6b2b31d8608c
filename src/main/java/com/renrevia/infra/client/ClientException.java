package com.renrevia.infra.client;

/**
 * Thrown by a client of a remote service (the search engine) when the request fails or the
 * answer cannot be read.
 */
public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
