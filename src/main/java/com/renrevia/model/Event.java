package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

/**
 * The e-mail template of an event (its type is an EVENT_EMAIL lookup code) for one repository; the texts are per locale in EventResource.xml.
 */
public class Event extends AbstractResourceOwner {

	public static String eoEntityName() {
		return "Event";
	}

	protected String resourcesKey() {
		return "resources";
	}

	protected AbstractLocaleResource newResource() {
		return new EventResource();
	}

	public Site site() {
		return (Site) storedValueForKey("site");
	}

	/** The event of the given type in the given repository, or null. */
	public static Event eventWithLookupCode(EOEditingContext ec, LookupCode code, Site site) throws CVDatabaseException {
		try {
			EOQualifier qualifier = new EOAndQualifier(new NSArray(new Object[] { equalsQualifier("eventType", code), equalsQualifier("site", site) }));
			NSArray found = fetchWithQualifier(ec, eoEntityName(), qualifier, 1);
			return found.count() > 0 ? (Event) found.objectAtIndex(0) : null;
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the event for a lookup code", e);
		}
	}

	/** The events (of all repositories) of the given type. */
	public static NSArray allEventsForLookupCode(EOEditingContext ec, LookupCode code) throws CVDatabaseException {
		try {
			return fetchWithQualifier(ec, eoEntityName(), equalsQualifier("eventType", code));
		} catch (RuntimeException e) {
			throw new CVDatabaseException("Unable to fetch the events for a lookup code", e);
		}
	}
}
