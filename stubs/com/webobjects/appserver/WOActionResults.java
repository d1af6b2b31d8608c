// Stand-in for WebObjects appserver: what an action returns, written from this project's callers.
package com.webobjects.appserver;

public interface WOActionResults {

	/** The response that shows this result. */
	public WOResponse generateResponse();
}
