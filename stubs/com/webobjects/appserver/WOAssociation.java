// Stand-in for WebObjects appserver: the value of one template attribute, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSKeyValueCodingAdditions;

/**
 * A template attribute: "$a.b.c" is the key path a.b.c on the component, "^name" the value of the
 * component's own binding "name" (from its parent), anything else the literal text.
 */
public class WOAssociation {

	private final String _keyPath;
	private final String _parentBinding;
	private final Object _constant;

	private WOAssociation(String keyPath, String parentBinding, Object constant) {
		_keyPath = keyPath;
		_parentBinding = parentBinding;
		_constant = constant;
	}

	/** The association for an attribute value as written in a template. */
	public static WOAssociation associationForTemplateValue(String text) {
		if (text.length() > 1 && text.charAt(0) == '$') {
			return new WOAssociation(text.substring(1), null, null);
		}
		if (text.length() > 1 && text.charAt(0) == '^') {
			return new WOAssociation(null, text.substring(1), null);
		}
		return new WOAssociation(null, null, text);
	}

	public Object valueInComponent(WOComponent component) {
		if (_keyPath != null) {
			return NSKeyValueCodingAdditions.Utility.valueForKeyPath(component, _keyPath);
		}
		if (_parentBinding != null) {
			return component.valueForBinding(_parentBinding);
		}
		return _constant;
	}

	public void setValue(Object value, WOComponent component) {
		if (_keyPath != null) {
			NSKeyValueCodingAdditions.Utility.takeValueForKeyPath(component, value, _keyPath);
		} else if (_parentBinding != null) {
			component.setValueForBinding(value, _parentBinding);
		} else {
			throw new IllegalStateException("Cannot set a value into the constant \"" + _constant + "\"");
		}
	}

	public boolean isValueConstant() {
		return _keyPath == null && _parentBinding == null;
	}

	public boolean isValueSettable() {
		return !isValueConstant();
	}

	/** The key path ("a.b" for "$a.b", "^x" for a parent binding), or null for a constant. */
	public String keyPath() {
		return _keyPath != null ? _keyPath : (_parentBinding != null ? "^" + _parentBinding : null);
	}

	/** The value read as a condition: null, false, 0, "", "false" and "no" are false. */
	public boolean booleanValueInComponent(WOComponent component) {
		return isTrue(valueInComponent(component));
	}

	static boolean isTrue(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			return !(s.length() == 0 || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0"));
		}
		return true;
	}

	public String toString() {
		return isValueConstant() ? "\"" + _constant + "\"" : keyPath();
	}
}
