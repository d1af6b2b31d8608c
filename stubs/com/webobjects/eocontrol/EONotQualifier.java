// Stand-in for WebObjects EOControl: true when its qualifier is not, written from this project's callers.
package com.webobjects.eocontrol;

public class EONotQualifier extends EOQualifier {

	private final EOQualifier qualifier;

	public EONotQualifier(EOQualifier qualifier) {
		this.qualifier = qualifier;
	}

	public EOQualifier qualifier() {
		return qualifier;
	}

	public boolean evaluateWithObject(Object object) {
		return !qualifier.evaluateWithObject(object);
	}

	public String toString() {
		return "not " + qualifier;
	}
}
