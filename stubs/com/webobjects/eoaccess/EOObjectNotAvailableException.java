// Stand-in for WebObjects EOAccess: raised when an expected row does not exist, written from this project's callers.
package com.webobjects.eoaccess;

public class EOObjectNotAvailableException extends RuntimeException {

	public EOObjectNotAvailableException(String message) {
		super(message);
	}
}
