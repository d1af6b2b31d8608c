// Stand-in for WebObjects appserver: a template element bound to its component, written from this project's callers.
package com.webobjects.appserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dynamic element: it takes the attributes it knows from the template; the others are written out
 * as HTML attributes of its tag, with their values (literal or bound).
 */
public abstract class WODynamicElement extends WOElement {

	protected final String _elementName;
	protected final Map<String, WOAssociation> _otherAttributes;

	protected WODynamicElement(String elementName, Map<String, WOAssociation> associations, List<WOElement> children) {
		super(children);
		_elementName = elementName;
		_otherAttributes = new LinkedHashMap<String, WOAssociation>(associations);
	}

	/** Takes the named attribute away from those written out, and returns it (or null). */
	protected WOAssociation _binding(String name) {
		return _otherAttributes.remove(name);
	}

	protected static Object _value(WOAssociation association, WOContext context) {
		return association == null ? null : association.valueInComponent(context.component());
	}

	protected static String _stringValue(WOAssociation association, WOContext context) {
		Object value = _value(association, context);
		return value == null ? null : value.toString();
	}

	protected static boolean _isTrue(WOAssociation association, WOContext context) {
		return association != null && association.booleanValueInComponent(context.component());
	}

	/** Sets a bound value; a failure to take it goes to the component's validationFailedWithException. */
	protected static void _setValue(WOAssociation association, Object value, WOContext context) {
		if (association == null || !association.isValueSettable()) {
			return;
		}
		try {
			association.setValue(value, context.component());
		} catch (RuntimeException e) {
			context.component().validationFailedWithException(e, value, association.keyPath());
		}
	}

	/** The result of an action binding: "$doIt" (or the plain name "doIt") runs the component's method doIt. */
	protected static WOActionResults _performAction(WOAssociation action, WOContext context) {
		context._setActionInvoked(true);
		Object result;
		if (action.isValueConstant()) {
			result = com.webobjects.foundation.NSKeyValueCodingAdditions.Utility.valueForKeyPath(context.component(),
					String.valueOf(action.valueInComponent(context.component())));
		} else {
			result = action.valueInComponent(context.component());
		}
		return (WOActionResults) result;
	}

	/** The form field name: the bound "name", or the element id. */
	protected static String _fieldName(WOAssociation name, WOContext context) {
		String n = _stringValue(name, context);
		return n != null ? n : context.elementID();
	}

	/** Writes the attributes not taken by the element, e.g. class="..." onclick="...". */
	protected void _appendOtherAttributes(WOResponse response, WOContext context) {
		for (Map.Entry<String, WOAssociation> e : _otherAttributes.entrySet()) {
			Object value = e.getValue().valueInComponent(context.component());
			if (value == null || Boolean.FALSE.equals(value)) {
				continue;
			}
			response.appendContentString(" " + e.getKey());
			if (!Boolean.TRUE.equals(value)) {
				response.appendContentString("=\"");
				response.appendContentHTMLAttributeValue(value.toString());
				response.appendContentString("\"");
			}
		}
	}

	protected static void _appendAttribute(WOResponse response, String name, Object value) {
		if (value != null) {
			response.appendContentString(" " + name + "=\"");
			response.appendContentHTMLAttributeValue(value.toString());
			response.appendContentString("\"");
		}
	}
}
