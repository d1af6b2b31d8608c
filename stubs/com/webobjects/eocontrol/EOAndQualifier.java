// Stand-in for WebObjects EOControl: true when all of its qualifiers are, written from this project's callers.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

public class EOAndQualifier extends EOQualifier {

	private final NSArray<EOQualifier> qualifiers;

	public EOAndQualifier(NSArray qualifiers) {
		this.qualifiers = new NSArray<EOQualifier>(qualifierList(qualifiers));
	}

	public NSArray<EOQualifier> qualifiers() {
		return qualifiers;
	}

	public boolean evaluateWithObject(Object object) {
		for (EOQualifier q : qualifiers) {
			if (!q.evaluateWithObject(object)) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		return "(" + qualifiers.componentsJoinedByString(" and ") + ")";
	}
}
