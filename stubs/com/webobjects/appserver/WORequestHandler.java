// Stand-in for WebObjects appserver: answers the requests of one kind (component actions, direct actions), written from this project's callers.
package com.webobjects.appserver;

public abstract class WORequestHandler {

	public abstract WOResponse handleRequest(WORequest request);
}
