// Stand-in for WebObjects appserver: the dynamic elements that templates use, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestampFormatter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The dynamic elements a template may name (&lt;wo:WOString value="$name"/&gt; ...). Any other name in a
 * &lt;wo:X&gt; tag embeds the component X (see WOComponentReference).
 */
public class WODynamicElements {

	private static final Logger logger = Logger.getLogger(WODynamicElements.class);

	/** The element for a &lt;wo:name&gt; tag, or null when name is not a dynamic element. */
	static WOElement elementNamed(String name, Map<String, WOAssociation> a, List<WOElement> children) {
		// Only the names listed below are built here, so a tag using any other dynamic element of
		// the real WebObjects framework (WOGenericElement, WOCheckBoxList, WORadioButtonList,
		// WOResetButton, WOImageButton or WOSwitchComponent, for instance) gets null from this
		// stub instead of that element.
		switch (name) {
		case "WOString":
			return new WOString(name, a, children);
		case "WOHyperlink":
			return new WOHyperlink(name, a, children);
		case "WOActionURL":
			return new WOActionURL(name, a, children);
		case "WOForm":
			return new WOForm(name, a, children);
		case "WOTextField":
			return new WOInput(name, a, children, "text");
		case "WOPasswordField":
			return new WOInput(name, a, children, "password");
		case "WOHiddenField":
			return new WOInput(name, a, children, "hidden");
		case "WOText":
			return new WOText(name, a, children);
		case "WOCheckBox":
			return new WOCheckBox(name, a, children, "checkbox");
		case "WORadioButton":
			return new WOCheckBox(name, a, children, "radio");
		case "WOPopUpButton":
			return new WOPopUpButton(name, a, children);
		case "WOBrowser":
			return new WOBrowser(name, a, children);
		case "WOSubmitButton":
			return new WOSubmitButton(name, a, children);
		case "WOConditional":
			return new WOConditional(name, a, children);
		case "WORepetition":
			return new WORepetition(name, a, children);
		case "WOComponentContent":
			return new WOComponentContent(name, a, children);
		case "WOImage":
			return new WOImage(name, a, children);
		case "WOFileUpload":
			return new WOFileUpload(name, a, children);
		case "WOGenericContainer":
			return new WOGenericContainer(name, a, children);
		default:
			return null;
		}
	}

	/** Formats a value with the element's formatter, dateformat or numberformat binding, if any. */
	static Format _formatter(WOAssociation formatter, WOAssociation dateFormat, WOAssociation numberFormat, WOContext context) {
		if (formatter != null) {
			return (Format) WODynamicElement._value(formatter, context);
		}
		if (dateFormat != null) {
			String pattern = WODynamicElement._stringValue(dateFormat, context);
			return pattern == null ? null : new NSTimestampFormatter(pattern);
		}
		if (numberFormat != null) {
			String pattern = WODynamicElement._stringValue(numberFormat, context);
			return pattern == null ? null : new DecimalFormat(pattern);
		}
		return null;
	}

	static String _format(Object value, Format format) {
		if (value == null) {
			return null;
		}
		if (format != null) {
			try {
				return format.format(value);
			} catch (IllegalArgumentException e) {
				return value.toString();
			}
		}
		return value.toString();
	}

	/** The elements of an NSArray, java.util.List or Java array binding. */
	static List<Object> _list(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof List) {
			return (List<Object>) value;
		}
		if (value instanceof Iterable) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (Iterable) value) {
				list.add(o);
			}
			return list;
		}
		if (value.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			return list;
		}
		throw new IllegalArgumentException("Not a list: " + value.getClass().getName());
	}

	/** value: the text; escapeHTML (default true); valueWhenEmpty; dateformat, numberformat or formatter. */
	public static class WOString extends WODynamicElement {
		private final WOAssociation _value = _binding("value");
		private final WOAssociation _escapeHTML = _binding("escapeHTML");
		private final WOAssociation _valueWhenEmpty = _binding("valueWhenEmpty");
		private final WOAssociation _dateformat = _binding("dateformat");
		private final WOAssociation _numberformat = _binding("numberformat");
		private final WOAssociation _formatter = _binding("formatter");

		WOString(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			String s = _format(_value(_value, context), _formatter(_formatter, _dateformat, _numberformat, context));
			if ((s == null || s.length() == 0) && _valueWhenEmpty != null) {
				s = _stringValue(_valueWhenEmpty, context);
			}
			if (s == null) {
				return;
			}
			if (_escapeHTML == null || _isTrue(_escapeHTML, context)) {
				response.appendContentHTMLString(s);
			} else {
				response.appendContentString(s);
			}
		}
	}

	/** The URL of a component action, direct action or href, with an optional queryDictionary. */
	static String _url(WOAssociation action, WOAssociation directActionName, WOAssociation href, WOAssociation queryDictionary,
			WOContext context) {
		Map query = (Map) WODynamicElement._value(queryDictionary, context);
		if (action != null) {
			return context.componentActionURL();
		}
		if (directActionName != null) {
			return context.directActionURLForActionNamed(WODynamicElement._stringValue(directActionName, context),
					query == null ? null : new com.webobjects.foundation.NSDictionary(query));
		}
		String url = WODynamicElement._stringValue(href, context);
		String queryString = WOContext.queryString(query);
		if (queryString != null) {
			url = (url == null ? "" : url) + (url != null && url.indexOf('?') >= 0 ? "&" : "?") + queryString;
		}
		return url;
	}

	/**
	 * A link: action (a component action), pageName (opens a new page of that name), directActionName
	 * or href; string or the content shows; disabled.
	 */
	public static class WOHyperlink extends WODynamicElement {
		private final WOAssociation _action = _binding("action");
		private final WOAssociation _pageName = _binding("pageName");
		private final WOAssociation _directActionName = _binding("directActionName");
		private final WOAssociation _href = _binding("href");
		private final WOAssociation _queryDictionary = _binding("queryDictionary");
		private final WOAssociation _string = _binding("string");
		private final WOAssociation _disabled = _binding("disabled");
		private final WOAssociation _fragment = _binding("fragmentIdentifier");

		WOHyperlink(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		public WOActionResults invokeAction(WORequest request, WOContext context) {
			if (_action != null && context.elementID().equals(context.senderID())) {
				return _performAction(_action, context);
			}
			if (_pageName != null && context.elementID().equals(context.senderID())) {
				context._setActionInvoked(true);
				return WOApplication.application().pageWithName(_stringValue(_pageName, context), context);
			}
			return invokeChildrenAction(request, context);
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			boolean disabled = _isTrue(_disabled, context);
			if (!disabled) {
				String url = _url(_action != null ? _action : _pageName, _directActionName, _href, _queryDictionary, context);
				String fragment = _stringValue(_fragment, context);
				if (fragment != null) {
					url = (url == null ? "" : url) + "#" + fragment;
				}
				response.appendContentString("<a");
				_appendAttribute(response, "href", url);
				_appendOtherAttributes(response, context);
				response.appendContentString(">");
			}
			if (_string != null) {
				response.appendContentHTMLString(_stringValue(_string, context));
			}
			appendChildrenToResponse(response, context);
			if (!disabled) {
				response.appendContentString("</a>");
			}
		}
	}

	/** The URL alone of a component action, direct action or href (for scripts). */
	public static class WOActionURL extends WODynamicElement {
		private final WOAssociation _action = _binding("action");
		private final WOAssociation _directActionName = _binding("directActionName");
		private final WOAssociation _href = _binding("href");
		private final WOAssociation _queryDictionary = _binding("queryDictionary");

		WOActionURL(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		public WOActionResults invokeAction(WORequest request, WOContext context) {
			if (_action != null && context.elementID().equals(context.senderID())) {
				return _performAction(_action, context);
			}
			return null;
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			response.appendContentHTMLAttributeValue(_url(_action, _directActionName, _href, _queryDictionary, context));
		}
	}

	/**
	 * A form posting back to its page (or to directActionName/href). When it is submitted its fields
	 * take their values, then the pressed submit button's action runs, or else the form's own action.
	 */
	public static class WOForm extends WODynamicElement {
		private final WOAssociation _action = _binding("action");
		private final WOAssociation _directActionName = _binding("directActionName");
		private final WOAssociation _href = _binding("href");
		private final WOAssociation _queryDictionary = _binding("queryDictionary");
		private final WOAssociation _multipleSubmit = _binding("multipleSubmit");
		private final WOAssociation _method = _binding("method");

		WOForm(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		private boolean _isSubmitted(WOContext context) {
			return context.elementID().equals(context.senderID());
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			boolean submitted = _isSubmitted(context);
			context._setFormSubmitted(submitted);
			context.setInForm(true);
			takeChildrenValuesFromRequest(request, context);
			context.setInForm(false);
			context._setFormSubmitted(false);
		}

		public WOActionResults invokeAction(WORequest request, WOContext context) {
			boolean submitted = _isSubmitted(context);
			context._setFormSubmitted(submitted);
			context.setInForm(true);
			WOActionResults result = invokeChildrenAction(request, context);
			context.setInForm(false);
			context._setFormSubmitted(false);
			if (submitted && !context._wasActionInvoked() && _action != null) {
				result = _performAction(_action, context);
			}
			return result;
		}

		/**
		 * Unlike the real WOForm, this stub ends every form it writes with an extra hidden input
		 * named parentAction, just before the closing form tag.
		 */
		public void appendToResponse(WOResponse response, WOContext context) {
			String method = _stringValue(_method, context);
			response.appendContentString("<form");
			_appendAttribute(response, "method", method == null ? "post" : method);
			String url = _directActionName != null || _href != null ? _url(null, _directActionName, _href, _queryDictionary, context)
					: context.componentActionURL();
			_appendAttribute(response, "action", url);
			_appendOtherAttributes(response, context);
			response.appendContentString(">");
			context.setInForm(true);
			appendChildrenToResponse(response, context);
			context.setInForm(false);
			// the pressed submit button names its action here: the admin's SecurityFilter reads it (cancel actions pass unchecked)
			response.appendContentString("<input type=\"hidden\" name=\"parentAction\" value=\"\"/></form>");
		}
	}

	/** Converts a field's text to the value it stands for, with the formatter if one is bound. */
	static Object _parse(String s, Format format, Object currentValue) throws ParseException {
		if (s == null || s.length() == 0) {
			return null;
		}
		if (format == null) {
			return s;
		}
		Object parsed = format.parseObject(s.trim());
		if (parsed instanceof Number && !(format instanceof NSTimestampFormatter)) {
			Number n = (Number) parsed;
			if (currentValue instanceof Long) {
				return n.longValue();
			}
			if (currentValue instanceof Double) {
				return n.doubleValue();
			}
			if (currentValue instanceof Float) {
				return n.floatValue();
			}
			if (currentValue instanceof BigDecimal) {
				return new BigDecimal(n.toString());
			}
			if (currentValue instanceof Integer || n.doubleValue() == Math.rint(n.doubleValue())) {
				return n.intValue();
			}
			return n.doubleValue();
		}
		return parsed;
	}

	/** A text, password or hidden field: value, name, disabled, dateformat/numberformat/formatter. */
	public static class WOInput extends WODynamicElement {
		private final String _type;
		private final WOAssociation _value = _binding("value");
		private final WOAssociation _name = _binding("name");
		private final WOAssociation _disabled = _binding("disabled");
		private final WOAssociation _dateformat = _binding("dateformat");
		private final WOAssociation _numberformat = _binding("numberformat");
		private final WOAssociation _formatter = _binding("formatter");

		WOInput(String n, Map<String, WOAssociation> a, List<WOElement> c, String type) {
			super(n, a, c);
			_type = type;
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			if (!context._wasFormSubmitted() || _isTrue(_disabled, context)) {
				return;
			}
			String s = request.stringFormValueForKey(_fieldName(_name, context));
			if (s == null) {
				return;
			}
			try {
				Format format = _formatter(_formatter, _dateformat, _numberformat, context);
				_setValue(_value, _parse(s, format, format == null ? null : _value(_value, context)), context);
			} catch (ParseException e) {
				context.component().validationFailedWithException(e, s, _value == null ? null : _value.keyPath());
			}
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			response.appendContentString("<input");
			_appendAttribute(response, "type", _type);
			_appendAttribute(response, "name", _fieldName(_name, context));
			_appendAttribute(response, "value", _format(_value(_value, context), _formatter(_formatter, _dateformat, _numberformat, context)));
			if (_isTrue(_disabled, context)) {
				response.appendContentString(" disabled");
			}
			_appendOtherAttributes(response, context);
			response.appendContentString("/>");
		}
	}

	/** A text area: value, name, disabled. */
	public static class WOText extends WODynamicElement {
		private final WOAssociation _value = _binding("value");
		private final WOAssociation _name = _binding("name");
		private final WOAssociation _disabled = _binding("disabled");

		WOText(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			if (!context._wasFormSubmitted() || _isTrue(_disabled, context)) {
				return;
			}
			String s = request.stringFormValueForKey(_fieldName(_name, context));
			if (s != null) {
				_setValue(_value, s.length() == 0 ? null : s, context);
			}
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			response.appendContentString("<textarea");
			_appendAttribute(response, "name", _fieldName(_name, context));
			if (_isTrue(_disabled, context)) {
				response.appendContentString(" disabled");
			}
			_appendOtherAttributes(response, context);
			response.appendContentString(">");
			response.appendContentHTMLString(_stringValue(_value, context));
			response.appendContentString("</textarea>");
		}
	}

	/**
	 * A check box or radio button: checked (a boolean), or selection set to value when chosen; name
	 * (radio buttons of one group share it); value (what the browser sends, by default the element id).
	 */
	public static class WOCheckBox extends WODynamicElement {
		private final String _type;
		private final WOAssociation _checked = _binding("checked");
		private final WOAssociation _selection = _binding("selection");
		private final WOAssociation _value = _binding("value");
		private final WOAssociation _name = _binding("name");
		private final WOAssociation _disabled = _binding("disabled");

		WOCheckBox(String n, Map<String, WOAssociation> a, List<WOElement> c, String type) {
			super(n, a, c);
			_type = type;
		}

		private String _submitValue(WOContext context) {
			Object value = _value(_value, context);
			return value != null ? value.toString() : context.elementID();
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			if (!context._wasFormSubmitted() || _isTrue(_disabled, context)) {
				return;
			}
			NSArray<Object> sent = request.formValuesForKey(_fieldName(_name, context));
			boolean chosen = sent != null && sent.containsObject(_submitValue(context));
			if (_checked != null) {
				_setValue(_checked, Boolean.valueOf(chosen), context);
			}
			if (_selection != null) {
				Object value = _value(_value, context);
				if (chosen) {
					_setValue(_selection, value, context);
				} else if ("checkbox".equals(_type) && value != null && value.equals(_value(_selection, context))) {
					_setValue(_selection, null, context);
				}
			}
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			boolean checked = _checked != null ? _isTrue(_checked, context)
					: _selection != null && _value(_value, context) != null && _value(_value, context).equals(_value(_selection, context));
			response.appendContentString("<input");
			_appendAttribute(response, "type", _type);
			_appendAttribute(response, "name", _fieldName(_name, context));
			_appendAttribute(response, "value", _submitValue(context));
			if (checked) {
				response.appendContentString(" checked");
			}
			if (_isTrue(_disabled, context)) {
				response.appendContentString(" disabled");
			}
			_appendOtherAttributes(response, context);
			response.appendContentString("/>");
		}
	}

	/**
	 * A pop-up menu: list, item, displayString (default: the item), value (what the browser sends, by
	 * default the position), selection (the chosen item) and/or selectedValue, noSelectionString, name.
	 */
	public static class WOPopUpButton extends WODynamicElement {
		static final String NoSelection = "WONoSelectionString";
		private final WOAssociation _list = _binding("list");
		private final WOAssociation _item = _binding("item");
		private final WOAssociation _displayString = _binding("displayString");
		private final WOAssociation _value = _binding("value");
		private final WOAssociation _selection = _binding("selection");
		private final WOAssociation _selectedValue = _binding("selectedValue");
		private final WOAssociation _noSelectionString = _binding("noSelectionString");
		private final WOAssociation _name = _binding("name");
		private final WOAssociation _disabled = _binding("disabled");

		WOPopUpButton(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		private String _valueOfItem(Object item, int index, WOContext context) {
			_setValue(_item, item, context);
			if (_value == null) {
				return Integer.toString(index);
			}
			Object value = _value(_value, context);
			return value == null ? "" : value.toString();
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			if (!context._wasFormSubmitted() || _isTrue(_disabled, context)) {
				return;
			}
			String sent = request.stringFormValueForKey(_fieldName(_name, context));
			if (sent == null) {
				return;
			}
			Object chosen = null;
			String chosenValue = null;
			if (!sent.equals(NoSelection)) {
				List<Object> list = _list(_value(_list, context));
				for (int i = 0; i < list.size(); i++) {
					if (sent.equals(_valueOfItem(list.get(i), i, context))) {
						chosen = list.get(i);
						chosenValue = sent;
						break;
					}
				}
			}
			_setValue(_selection, chosen, context);
			_setValue(_selectedValue, chosenValue, context);
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			Object selection = _value(_selection, context);
			Object selectedValue = _value(_selectedValue, context);
			response.appendContentString("<select");
			_appendAttribute(response, "name", _fieldName(_name, context));
			if (_isTrue(_disabled, context)) {
				response.appendContentString(" disabled");
			}
			_appendOtherAttributes(response, context);
			response.appendContentString(">");
			String noSelection = _stringValue(_noSelectionString, context);
			if (noSelection != null) {
				response.appendContentString("<option value=\"" + NoSelection + "\">");
				response.appendContentHTMLString(noSelection);
				response.appendContentString("</option>");
			}
			List<Object> list = _list(_value(_list, context));
			for (int i = 0; i < list.size(); i++) {
				Object item = list.get(i);
				String value = _valueOfItem(item, i, context);
				Object display = _displayString != null ? _value(_displayString, context) : item;
				boolean selected = (selection != null && selection.equals(item))
						|| (selectedValue != null && selectedValue.toString().equals(value));
				response.appendContentString("<option");
				_appendAttribute(response, "value", value);
				if (selected) {
					response.appendContentString(" selected");
				}
				response.appendContentString(">");
				response.appendContentHTMLString(display == null ? "" : display.toString());
				response.appendContentString("</option>");
			}
			response.appendContentString("</select>");
		}
	}

	/**
	 * A selection list: list, item, displayString (default: the item), value (what the browser sends, by
	 * default the position), selections (the chosen items, an NSArray), multiple, name, disabled.
	 */
	public static class WOBrowser extends WODynamicElement {
		private final WOAssociation _list = _binding("list");
		private final WOAssociation _item = _binding("item");
		private final WOAssociation _displayString = _binding("displayString");
		private final WOAssociation _value = _binding("value");
		private final WOAssociation _selections = _binding("selections");
		private final WOAssociation _multiple = _binding("multiple");
		private final WOAssociation _name = _binding("name");
		private final WOAssociation _disabled = _binding("disabled");

		WOBrowser(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		private String _valueOfItem(Object item, int index, WOContext context) {
			_setValue(_item, item, context);
			if (_value == null) {
				return Integer.toString(index);
			}
			Object value = _value(_value, context);
			return value == null ? "" : value.toString();
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			if (!context._wasFormSubmitted() || _isTrue(_disabled, context)) {
				return;
			}
			NSArray<Object> sent = request.formValuesForKey(_fieldName(_name, context));
			com.webobjects.foundation.NSMutableArray<Object> chosen = new com.webobjects.foundation.NSMutableArray<Object>();
			List<Object> list = _list(_value(_list, context));
			for (int i = 0; sent != null && i < list.size(); i++) {
				if (sent.containsObject(_valueOfItem(list.get(i), i, context))) {
					chosen.addObject(list.get(i));
				}
			}
			_setValue(_selections, chosen, context);
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			List<Object> selections = _list(_value(_selections, context));
			response.appendContentString("<select");
			_appendAttribute(response, "name", _fieldName(_name, context));
			if (_isTrue(_multiple, context)) {
				response.appendContentString(" multiple");
			}
			if (_isTrue(_disabled, context)) {
				response.appendContentString(" disabled");
			}
			_appendOtherAttributes(response, context);
			response.appendContentString(">");
			List<Object> list = _list(_value(_list, context));
			for (int i = 0; i < list.size(); i++) {
				Object item = list.get(i);
				String value = _valueOfItem(item, i, context);
				Object display = _displayString != null ? _value(_displayString, context) : item;
				response.appendContentString("<option");
				_appendAttribute(response, "value", value);
				if (selections.contains(item)) {
					response.appendContentString(" selected");
				}
				response.appendContentString(">");
				response.appendContentHTMLString(display == null ? "" : display.toString());
				response.appendContentString("</option>");
			}
			response.appendContentString("</select>");
		}
	}

	/**
	 * A submit button: action runs when this button submitted its form; value is its label. A click puts the
	 * name of its action (parentAction when bound, else the action's key) into the form's parentAction field.
	 */
	public static class WOSubmitButton extends WODynamicElement {
		private final WOAssociation _action = _binding("action");
		private final WOAssociation _value = _binding("value");
		private final WOAssociation _name = _binding("name");
		private final WOAssociation _disabled = _binding("disabled");
		private final WOAssociation _parentAction = _binding("parentAction");

		WOSubmitButton(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		public WOActionResults invokeAction(WORequest request, WOContext context) {
			if (_action != null && context._wasFormSubmitted() && !_isTrue(_disabled, context)
					&& request.formValueForKey(_fieldName(_name, context)) != null) {
				return _performAction(_action, context);
			}
			return null;
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			response.appendContentString("<input type=\"submit\"");
			_appendAttribute(response, "name", _fieldName(_name, context));
			_appendAttribute(response, "value", _value == null ? "Submit" : _stringValue(_value, context));
			if (_action != null) {
				// The real WOSubmitButton writes no onclick of its own. This stub adds one
				// whenever action is bound, and it copies the parentAction binding (or, if that is
				// unbound, the action's key path) into the form's hidden parentAction input.
				_appendAttribute(response, "onclick", "this.form.parentAction.value='"
						+ (_parentAction != null ? _stringValue(_parentAction, context) : _action.keyPath()) + "'");
			}
			if (_isTrue(_disabled, context)) {
				response.appendContentString(" disabled");
			}
			_appendOtherAttributes(response, context);
			response.appendContentString("/>");
		}
	}

	/** Shows its content when condition is true (false with negate). */
	public static class WOConditional extends WODynamicElement {
		private final WOAssociation _condition = _binding("condition");
		private final WOAssociation _negate = _binding("negate");

		WOConditional(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		private boolean _shows(WOContext context) {
			return _isTrue(_condition, context) != _isTrue(_negate, context);
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			if (_shows(context)) {
				takeChildrenValuesFromRequest(request, context);
			}
		}

		public WOActionResults invokeAction(WORequest request, WOContext context) {
			return _shows(context) ? invokeChildrenAction(request, context) : null;
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			if (_shows(context)) {
				appendChildrenToResponse(response, context);
			}
		}
	}

	/**
	 * Repeats its content for each object of list (setting item and index), or count times. After the
	 * rows, item is set back to null, so that an action run after the repetition does not take the last
	 * row's item for the chosen one.
	 */
	public static class WORepetition extends WODynamicElement {
		private final WOAssociation _list = _binding("list");
		private final WOAssociation _item = _binding("item");
		private final WOAssociation _index = _binding("index");
		private final WOAssociation _count = _binding("count");

		WORepetition(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		private int _rows(WOContext context, List<Object>[] listHolder) {
			if (_list != null) {
				listHolder[0] = _list(_value(_list, context));
				return listHolder[0].size();
			}
			Object count = _value(_count, context);
			return count == null ? 0 : Integer.parseInt(count.toString());
		}

		private void _prepareRow(List<Object> list, int i, WOContext context) {
			if (list != null) {
				_setValue(_item, list.get(i), context);
			}
			_setValue(_index, Integer.valueOf(i), context);
		}

		private void _cleanupAfterRows(List<Object> list, int rows, WOContext context) {
			if (list != null && rows > 0) {
				_setValue(_item, null, context);
			}
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			List<Object>[] list = new List[1];
			int rows = _rows(context, list);
			context.appendZeroElementIDComponent();
			for (int i = 0; i < rows; i++) {
				_prepareRow(list[0], i, context);
				takeChildrenValuesFromRequest(request, context);
				context.incrementLastElementIDComponent();
			}
			context.deleteLastElementIDComponent();
			_cleanupAfterRows(list[0], rows, context);
		}

		public WOActionResults invokeAction(WORequest request, WOContext context) {
			List<Object>[] list = new List[1];
			int rows = _rows(context, list);
			WOActionResults result = null;
			context.appendZeroElementIDComponent();
			boolean invokedInRow = false;
			for (int i = 0; i < rows && result == null && !context._wasActionInvoked(); i++) {
				_prepareRow(list[0], i, context);
				result = invokeChildrenAction(request, context);
				invokedInRow = result != null || context._wasActionInvoked();
				context.incrementLastElementIDComponent();
			}
			context.deleteLastElementIDComponent();
			// the row whose action ran keeps its item, for a later step of that action (a confirmation page)
			if (!invokedInRow) {
				_cleanupAfterRows(list[0], rows, context);
			}
			return result;
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			List<Object>[] list = new List[1];
			int rows = _rows(context, list);
			context.appendZeroElementIDComponent();
			for (int i = 0; i < rows; i++) {
				_prepareRow(list[0], i, context);
				appendChildrenToResponse(response, context);
				context.incrementLastElementIDComponent();
			}
			context.deleteLastElementIDComponent();
			_cleanupAfterRows(list[0], rows, context);
		}
	}

	/** Stands for the content that the parent wrote between this component's tags (page wrappers). */
	public static class WOComponentContent extends WODynamicElement {
		WOComponentContent(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			WOComponent component = context.component();
			WOElement content = component._componentContent();
			if (content != null) {
				context._setCurrentComponent(component.parent());
				content.takeValuesFromRequest(request, context);
				context._setCurrentComponent(component);
			}
		}

		public WOActionResults invokeAction(WORequest request, WOContext context) {
			WOComponent component = context.component();
			WOElement content = component._componentContent();
			if (content == null) {
				return null;
			}
			context._setCurrentComponent(component.parent());
			WOActionResults result = content.invokeAction(request, context);
			context._setCurrentComponent(component);
			return result;
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			WOComponent component = context.component();
			WOElement content = component._componentContent();
			if (content != null) {
				context._setCurrentComponent(component.parent());
				content.appendToResponse(response, context);
				context._setCurrentComponent(component);
			}
		}
	}

	/** An image: src (a URL) or filename (a web resource of the application). */
	public static class WOImage extends WODynamicElement {
		private final WOAssociation _src = _binding("src");
		private final WOAssociation _filename = _binding("filename");
		private final WOAssociation _framework = _binding("framework");

		WOImage(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			String src = _stringValue(_src, context);
			if (src == null && _filename != null) {
				src = WOApplication.application().resourceManager().urlForResourceNamed(_stringValue(_filename, context),
						_stringValue(_framework, context), null, context.request());
			}
			response.appendContentString("<img");
			_appendAttribute(response, "src", src);
			_appendOtherAttributes(response, context);
			response.appendContentString("/>");
		}
	}

	/**
	 * A file field: data (NSData), filePath (the browser's file name), mimeType, name. With
	 * streamToFilePath the uploaded bytes are written to that file (a folder: to a file of the uploaded
	 * name in it), and finalFilePath is set to the written file's path. filePath is set before
	 * streamToFilePath is read, since pages build the target path from the file name. The form needs
	 * enctype="multipart/form-data".
	 */
	public static class WOFileUpload extends WODynamicElement {
		private final WOAssociation _data = _binding("data");
		private final WOAssociation _filePath = _binding("filePath");
		private final WOAssociation _mimeType = _binding("mimeType");
		private final WOAssociation _name = _binding("name");
		private final WOAssociation _streamToFilePath = _binding("streamToFilePath");
		private final WOAssociation _finalFilePath = _binding("finalFilePath");

		WOFileUpload(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		public void takeValuesFromRequest(WORequest request, WOContext context) {
			if (!context._wasFormSubmitted()) {
				return;
			}
			String name = _fieldName(_name, context);
			Object data = request.formValueForKey(name);
			if (data instanceof NSData) {
				String uploadedName = request.stringFormValueForKey(name + ".filename");
				_setValue(_data, data, context);
				_setValue(_filePath, uploadedName, context);
				_setValue(_mimeType, request.stringFormValueForKey(name + ".mimetype"), context);
				if (_streamToFilePath != null && uploadedName != null && uploadedName.length() > 0) {
					_setValue(_finalFilePath, _writeFile((NSData) data, uploadedName, context), context);
				}
			}
		}

		/** Writes the uploaded bytes to streamToFilePath; the written file's path, or null when there is none to write to. */
		private String _writeFile(NSData data, String uploadedName, WOContext context) {
			String path = _stringValue(_streamToFilePath, context);
			if (path == null || path.length() == 0) {
				return null;
			}
			File file = new File(path);
			if (file.isDirectory()) {
				// the browser may send the name with the folders it came from (C:\docs\a.zip)
				String baseName = uploadedName.substring(Math.max(uploadedName.lastIndexOf('/'), uploadedName.lastIndexOf('\\')) + 1);
				file = new File(file, baseName);
			}
			try {
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				java.nio.file.Files.write(file.toPath(), data.bytes());
			} catch (IOException e) {
				logger.error("Could not write the uploaded file " + uploadedName + " to " + file, e);
				return null;
			}
			return file.getAbsolutePath();
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			response.appendContentString("<input type=\"file\"");
			_appendAttribute(response, "name", _fieldName(_name, context));
			_appendOtherAttributes(response, context);
			response.appendContentString("/>");
		}
	}

	/** Any HTML tag named by elementName, with its content and its other attributes. */
	public static class WOGenericContainer extends WODynamicElement {
		private final WOAssociation _name = _binding("elementName");

		WOGenericContainer(String n, Map<String, WOAssociation> a, List<WOElement> c) {
			super(n, a, c);
		}

		public void appendToResponse(WOResponse response, WOContext context) {
			String tag = _stringValue(_name, context);
			response.appendContentString("<" + tag);
			_appendOtherAttributes(response, context);
			response.appendContentString(">");
			appendChildrenToResponse(response, context);
			response.appendContentString("</" + tag + ">");
		}
	}
}
