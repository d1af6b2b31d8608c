// Stand-in for WebObjects appserver: an HTTP response being built, written from this project's callers.
package com.webobjects.appserver;

public class WOResponse extends WOMessage implements WOActionResults {

	private int _status = 200;

	public int status() {
		return _status;
	}

	public void setStatus(int status) {
		_status = status;
	}

	public WOResponse generateResponse() {
		return this;
	}

	public String toString() {
		return "<WOResponse " + _status + ", " + _content.length() + " characters>";
	}
}
