package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.XMLSchema;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * A wrapper whose object carries extended properties: values of an XML schema of the owner's
 * site, stored as an XML document in a property record (a user's XMLProperty, a site's
 * SiteProperty).
 */
public abstract class PropertyWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	private XMLSchema schema = null;
	private boolean canEditProperty = false;

	public XMLSchema schema() {
		return schema;
	}

	public void setSchema(XMLSchema value) {
		schema = value;
	}

	/** Whether the current user may change the extended properties. */
	public boolean canEditProperty() {
		return canEditProperty;
	}

	public void setCanEditProperty(boolean value) {
		canEditProperty = value;
	}

	/** A new, not yet stored, property record for the given schema. */
	public abstract AbstractEO createProperty(XMLSchema aSchema);

	/** The stored property record of the wrapped object for the given schema, or null. */
	public abstract AbstractEO propertyForSchema(EOEditingContext ec, XMLSchema aSchema) throws CVDatabaseException;
}
