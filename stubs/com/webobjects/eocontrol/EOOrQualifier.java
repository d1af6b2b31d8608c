// Stand-in for WebObjects EOControl: true when one of its qualifiers is, written from this project's callers.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public class EOOrQualifier extends EOQualifier {

	private final NSArray<EOQualifier> qualifiers;

	public EOOrQualifier(NSArray qualifiers) {
		this.qualifiers = new NSArray<EOQualifier>(qualifierList(qualifiers));
	}

	public NSArray<EOQualifier> qualifiers() {
		return qualifiers;
	}

	public boolean evaluateWithObject(Object object) {
		for (EOQualifier q : qualifiers) {
			if (q.evaluateWithObject(object)) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return "(" + qualifiers.componentsJoinedByString(" or ") + ")";
	}
}
