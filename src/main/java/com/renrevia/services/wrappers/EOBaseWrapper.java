package com.renrevia.services.wrappers;

import java.io.Serializable;

import org.apache.log4j.Logger;

import com.renrevia.model.AbstractEO;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import com.webobjects.foundation.NSMutableDictionary;

/**
 * Base of every wrapper: a wrapper holds the values an edit page works on, away from the
 * enterprise objects, until the page saves them. It keeps the tracker of the XML form elements
 * (element key to a Boolean that is true when the element failed its validation) and the name of
 * the page to return to.
 */
public abstract class EOBaseWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	protected static Logger logger = Logger.getLogger(EOBaseWrapper.class);

	private NSMutableDictionary tracker = new NSMutableDictionary();
	private String previousPageName = null;

	/** Records whether the form element with this key failed its validation. */
	public void addElementToTracker(String key, Boolean hasFault) {
		if (key != null) {
			tracker.setObjectForKey((hasFault == null ? Boolean.FALSE : hasFault), key);
		}
	}

	public NSMutableDictionary getTracker() {
		return tracker;
	}

	public void clearTracker() {
		tracker.removeAllObjects();
	}

	/** True when any tracked form element failed its validation. */
	public boolean trackerHasFaults() {
		return tracker.containsValue(Boolean.TRUE);
	}

	public String previousPageName() {
		return previousPageName;
	}

	public void setPreviousPageName(String value) {
		previousPageName = value;
	}

	/** Brings a to-many relationship of an object to exactly the given objects. */
	protected static void syncToMany(EOEnterpriseObject eo, String key, NSArray wanted) {
		NSArray current = (NSArray) eo.valueForKey(key);
		NSMutableArray target = new NSMutableArray();
		for (int i = 0; wanted != null && i < wanted.count(); i++) {
			EOEnterpriseObject o = (EOEnterpriseObject) wanted.objectAtIndex(i);
			if (o.editingContext() != null && eo.editingContext() != null && o.editingContext() != eo.editingContext()) {
				o = EOUtilities.localInstanceOfObject(eo.editingContext(), o);
			}
			target.addObject(o);
		}
		NSArray before = (current != null) ? new NSArray(current) : NSArray.EmptyArray;
		for (int i = 0; i < before.count(); i++) {
			Object o = before.objectAtIndex(i);
			if (!target.containsObject(o)) {
				eo.removeObjectFromBothSidesOfRelationshipWithKey((EOEnterpriseObject) o, key);
			}
		}
		for (int i = 0; i < target.count(); i++) {
			Object o = target.objectAtIndex(i);
			if (!before.containsObject(o)) {
				eo.addObjectToBothSidesOfRelationshipWithKey((EOEnterpriseObject) o, key);
			}
		}
	}

	/** The stored form of a flag: AbstractEO.yes() or AbstractEO.no(). */
	protected static String yesNo(boolean value) {
		return value ? AbstractEO.yes() : AbstractEO.no();
	}

	/** True for a stored yes flag (a yes string, or a Boolean true). */
	protected static boolean isYes(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return value != null && AbstractEO.yes().equalsIgnoreCase(value.toString().trim());
	}

	/** A trimmed copy of the string, or null for null and blank strings. */
	protected static String trimmed(String value) {
		if (value == null) {
			return null;
		}
		String t = value.trim();
		return t.length() == 0 ? null : t;
	}
}
