// Stand-in for WebObjects appserver: a page or part of a page, drawn from its template, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A component: a Java class with the template templates/&lt;SimpleClassName&gt;.html. A page is a
 * component without parent; a subcomponent is embedded in its parent's template, gets its bindings
 * from there and, as long as synchronizesVariablesWithBindings() is true, has its variables of the
 * same names set from the bindings before each phase and written back after it.
 */
public class WOComponent implements WOActionResults, NSKeyValueCodingAdditions, java.io.Serializable {

	private static final Logger logger = Logger.getLogger(WOComponent.class);

	private transient WOContext _context;
	private WOComponent _parent;
	private Map<String, WOAssociation> _bindings = new HashMap<String, WOAssociation>();
	private WOElement _content;
	private final Map<String, WOComponent> _subcomponents = new HashMap<String, WOComponent>();
	private final Map<String, Object> _pulledValues = new HashMap<String, Object>();
	/** What generateResponse() drew last (see appendToResponse). */
	private transient String _generatedContent;

	public WOComponent(WOContext context) {
		_context = context;
		_createDisplayGroups();
	}

	/** Display groups declared per component (WebObjects' .woo file): simple class name = field names. */
	private static java.util.Properties _displayGroups;

	/**
	 * Creates the display groups that the resource displaygroups.properties declares for this class or
	 * a superclass, into their (still empty) public fields, as WebObjects does from a component's .woo.
	 */
	private void _createDisplayGroups() {
		synchronized (WOComponent.class) {
			if (_displayGroups == null) {
				_displayGroups = new java.util.Properties();
				try (java.io.InputStream in = WOComponent.class.getClassLoader().getResourceAsStream("displaygroups.properties")) {
					if (in != null) {
						_displayGroups.load(in);
					}
				} catch (java.io.IOException e) {
					logger.error("Cannot read displaygroups.properties", e);
				}
			}
		}
		for (Class<?> c = getClass(); c != WOComponent.class; c = c.getSuperclass()) {
			String names = _displayGroups.getProperty(c.getSimpleName());
			if (names == null) {
				continue;
			}
			for (String name : names.trim().split("[\\s,]+")) {
				try {
					java.lang.reflect.Field field = getClass().getField(name);
					if (field.get(this) == null) {
						field.set(this, new WODisplayGroup());
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("displaygroups.properties: no public field " + name + " in " + getClass().getName(), e);
				}
			}
		}
	}

	// ---- where it stands ----

	public WOContext context() {
		return _context;
	}

	public WOSession session() {
		return _context.session();
	}

	public boolean hasSession() {
		return _context.hasSession();
	}

	public WOApplication application() {
		return WOApplication.application();
	}

	/** The component's name: its class name. */
	public String name() {
		return getClass().getName();
	}

	/** The component whose template embeds this one, or null for a page. */
	public WOComponent parent() {
		return _parent;
	}

	void _setParent(WOComponent parent, Map<String, WOAssociation> bindings, WOElement content) {
		_parent = parent;
		_bindings = bindings;
		_content = content;
	}

	WOElement _componentContent() {
		return _content;
	}

	WOComponent _subcomponentForElementID(String elementID) {
		return _subcomponents.get(elementID);
	}

	void _setSubcomponentForElementID(WOComponent child, String elementID) {
		_subcomponents.put(elementID, child);
	}

	/** The page component named name (simple class name), made in this component's context. */
	public WOComponent pageWithName(String name) {
		return application().pageWithName(name, _context);
	}

	public <T extends WOComponent> T pageWithName(Class<T> componentClass) {
		return (T) application().pageWithName(componentClass.getName(), _context);
	}

	// ---- the request-response loop ----

	void _awakeInContext(WOContext context) {
		_context = context;
		awake();
	}

	/** Hook: the component starts taking part in a request. */
	public void awake() {
		if (logger.isDebugEnabled()) {
			logger.debug("awake " + name() + " in " + _context);
		}
	}

	/** Hook: the request the component took part in has been answered. */
	public void sleep() {
		if (logger.isDebugEnabled()) {
			logger.debug("sleep " + name());
		}
	}

	WOElement _template() {
		return application()._templateForComponentClass(getClass());
	}

	/** Runs one phase over the template with this component current; a page starts at the root element id. */
	private Object _runPhase(int phase, WORequest request, WOResponse response, WOContext context) {
		WOComponent previous = context.component();
		ArrayList<String> savedID = _parent == null ? context._resetElementID() : null;
		context._setCurrentComponent(this);
		try {
			if (phase == 0) {
				_template().takeValuesFromRequest(request, context);
				return null;
			}
			if (phase == 1) {
				return _template().invokeAction(request, context);
			}
			if (_parent == null) {
				context._setPage(this);
				context._setPageRendered(true);
			}
			_template().appendToResponse(response, context);
			return null;
		} finally {
			context._setCurrentComponent(previous);
			if (savedID != null) {
				context._restoreElementID(savedID);
			}
		}
	}

	/** Phase 1: the fields of the submitted form set the values they are bound to. */
	public void takeValuesFromRequest(WORequest request, WOContext context) {
		_runPhase(0, request, null, context);
	}

	/** Phase 2: the link or button that was used runs its action; the result is the next page, or null to stay. */
	public WOActionResults invokeAction(WORequest request, WOContext context) {
		return (WOActionResults) _runPhase(1, request, null, context);
	}

	/**
	 * Phase 3: the template is drawn into the response. A page whose generateResponse() content the
	 * caller has just put into this response (response.setContent(page.generateResponse().content());
	 * page.appendToResponse(response, context)) is not drawn a second time: it only becomes the page.
	 */
	public void appendToResponse(WOResponse response, WOContext context) {
		if (_parent == null && _generatedContent != null && _generatedContent.equals(response.contentString())) {
			_generatedContent = null;
			context._setPage(this);
			context._setPageRendered(true);
			return;
		}
		_runPhase(2, null, response, context);
	}

	/** A new response holding this component drawn as the page of its context. */
	public WOResponse generateResponse() {
		WOResponse response = new WOResponse();
		_context._awakeComponent(this);
		appendToResponse(response, _context);
		_generatedContent = response.contentString();
		return response;
	}

	/** Hook: a value from the request could not be taken (e.g. not a number); the default logs it. */
	public void validationFailedWithException(Throwable exception, Object value, String keyPath) {
		logger.warn("Validation failed in " + name() + " for " + keyPath + " = " + value + ": " + exception);
	}

	// ---- bindings ----

	public boolean synchronizesVariablesWithBindings() {
		return true;
	}

	public boolean isStateless() {
		return false;
	}

	public boolean hasBinding(String name) {
		return _bindings.containsKey(name);
	}

	public boolean canGetValueForBinding(String name) {
		return hasBinding(name);
	}

	/** The value of the binding in the parent, or null when it is not bound. */
	public Object valueForBinding(String name) {
		WOAssociation a = _bindings.get(name);
		return a == null || _parent == null ? null : a.valueInComponent(_parent);
	}

	public void setValueForBinding(Object value, String name) {
		WOAssociation a = _bindings.get(name);
		if (a != null && a.isValueSettable() && _parent != null) {
			a.setValue(value, _parent);
		}
	}

	/** Runs the parent's action bound to the binding name, as the parent's own action. */
	public WOActionResults performParentAction(String name) {
		WOContext context = _context;
		WOComponent previous = context.component();
		context._setCurrentComponent(_parent);
		try {
			return (WOActionResults) valueForBinding(name);
		} finally {
			context._setCurrentComponent(previous);
		}
	}

	/** Sets each variable of this component from the binding of the same name. */
	public void pullValuesFromParent() {
		for (String key : _bindings.keySet()) {
			Object value = valueForBinding(key);
			_pulledValues.put(key, value);
			try {
				takeValueForKey(value, key);
			} catch (NSKeyValueCoding.UnknownKeyException e) {
				// a binding the component reads through valueForBinding only
			} catch (IllegalArgumentException e) {
				// a literal such as "10" or "true" for a number or boolean variable is converted;
				// null for a primitive variable leaves it as it is
				Object converted = _literalValue(value);
				if (converted != null) {
					try {
						takeValueForKey(converted, key);
					} catch (IllegalArgumentException stillWrong) {
						logger.warn(name() + ": binding " + key + " = " + value + " does not fit its variable");
					}
				}
			}
		}
	}

	private static Object _literalValue(Object value) {
		if (!(value instanceof String)) {
			return null;
		}
		String s = ((String) value).trim();
		if (s.equals("true") || s.equals("false")) {
			return Boolean.valueOf(s);
		}
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Writes back to the parent each settable binding whose variable has changed. */
	public void pushValuesToParent() {
		for (Map.Entry<String, WOAssociation> e : _bindings.entrySet()) {
			if (!e.getValue().isValueSettable()) {
				continue;
			}
			Object value;
			try {
				value = valueForKey(e.getKey());
			} catch (NSKeyValueCoding.UnknownKeyException ex) {
				continue;
			}
			Object pulled = _pulledValues.get(e.getKey());
			if (value != pulled && (value == null || !value.equals(pulled))) {
				setValueForBinding(value, e.getKey());
				_pulledValues.put(e.getKey(), value);
			}
		}
	}

	void _pullBindings() {
		if (synchronizesVariablesWithBindings()) {
			pullValuesFromParent();
		}
	}

	void _pushBindings() {
		if (synchronizesVariablesWithBindings()) {
			pushValuesToParent();
		}
	}

	// ---- key-value coding ----

	public Object valueForKey(String key) {
		return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
	}

	public void takeValueForKey(Object value, String key) {
		NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
	}

	public Object valueForKeyPath(String keyPath) {
		return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
	}

	public String toString() {
		return "<" + name() + ">";
	}
}
