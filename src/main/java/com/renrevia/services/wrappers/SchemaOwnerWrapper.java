package com.renrevia.services.wrappers;

import com.renrevia.model.AbstractResourceOwner;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Wraps an object that owns XML schemas (a repository or view, a content channel) while a page
 * edits it. A null owner means the page creates a new one, which doSave of the subclass inserts.
 */
public class SchemaOwnerWrapper<T extends AbstractResourceOwner> extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	/** The wrapped owner; null while a new one is being created. */
	public T schemaOwner = null;
	protected EOEditingContext editingContext = null;
	protected Locale locale = null;
	private LookupCode usageContext = null;

	/** Starts wrapping the owner (null for a new one) for pages shown in the given locale. */
	public void wrapSchemaOwner(EOEditingContext ec, Locale aLocale, T owner) {
		editingContext = ec;
		locale = aLocale;
		schemaOwner = owner;
	}

	public T wrappedSchemaOwner() {
		return schemaOwner;
	}

	/** True while the wrapper creates a new owner. */
	public boolean wrapsNewOwner() {
		return schemaOwner == null;
	}

	/** The schemas of the owner, or null for a new owner. */
	public NSArray ownedSchemas() {
		return (schemaOwner != null) ? schemaOwner.xmlSchemas() : null;
	}

	public Locale locale() {
		return locale;
	}

	/** The usage the owner is listed under (the application-site code of the listing page). */
	public LookupCode usageContext() {
		return usageContext;
	}

	public void setUsageContext(LookupCode value) {
		usageContext = value;
	}
}
