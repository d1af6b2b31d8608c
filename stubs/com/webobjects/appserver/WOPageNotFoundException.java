// Stand-in for WebObjects appserver: raised when no component has the asked name, written from this project's callers.
package com.webobjects.appserver;

public class WOPageNotFoundException extends RuntimeException {

	public WOPageNotFoundException(String message) {
		super(message);
	}
}
