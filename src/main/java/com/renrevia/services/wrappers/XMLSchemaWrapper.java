package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractResourceOwner;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Wraps an XML schema of a schema owner (repository, view or content channel) while the schema
 * pages edit its properties and its tree of attributes, which is held as SchemaAttributeWrappers
 * below rootSchemaWrapper.
 */
public class XMLSchemaWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	private SchemaOwnerWrapper schemaOwnerWrapper = null;
	private LookupCode schemaType = null;
	private XMLSchema schema = null;
	private String schemaName = null;
	private Locale locale = null;
	private EOEditingContext editingContext = null;
	private SchemaAttributeWrapper rootSchemaWrapper = null;

	public SchemaOwnerWrapper schemaOwnerWrapper() {
		return schemaOwnerWrapper;
	}

	public void setSchemaOwnerWrapper(SchemaOwnerWrapper value) {
		schemaOwnerWrapper = value;
	}

	/** The object that owns the schema. */
	public AbstractResourceOwner schemaOwner() {
		return schemaOwnerWrapper == null ? null : schemaOwnerWrapper.wrappedSchemaOwner();
	}

	/** The type of the schema: as set, or else the type of the wrapped schema. */
	public LookupCode schemaType() {
		if (schemaType == null && schema != null) {
			schemaType = schema.schemaType();
		}
		return schemaType;
	}

	public void setSchemaType(LookupCode value) {
		schemaType = value;
	}

	public XMLSchema wrappedSchema() {
		return schema;
	}

	public Locale locale() {
		return locale;
	}

	public EOEditingContext editingContext() {
		return editingContext;
	}

	/** The schema's name in the wrapper's locale; without one, the name of its type. */
	public String schemaName() {
		if (schemaName == null) {
			if (schema != null) {
				schemaName = schema.name(locale);
			}
			if (schemaName == null && schemaType() != null) {
				schemaName = schemaType().name(locale);
			}
		}
		return schemaName;
	}

	public void setSchemaName(String value) {
		schemaName = value;
	}

	/**
	 * Wraps the schema (null when a new one is to be created) and its attribute tree: the root
	 * attribute and, below it, all attributes. Without a stored root attribute the root wrapper
	 * wraps a new complex attribute.
	 */
	public void useSchemaForAttributes(EOEditingContext ec, Locale aLocale, XMLSchema aSchema) throws CVDatabaseException {
		editingContext = ec;
		locale = aLocale;
		schema = aSchema;
		schemaName = null;
		XMLSchemaAttribute root = null;
		if (aSchema != null) {
			try {
				root = XMLSchemaAttribute.rootAttributeForSchema(ec, aSchema);
			} catch (Throwable e) {
				CVDatabaseException exception = new CVDatabaseException(e);
				exception.appendLogInfo("XMLSchemaWrapper.useSchemaForAttributes() unable to fetch the root attribute of " + aSchema);
				throw exception;
			}
		}
		rootSchemaWrapper = new SchemaAttributeWrapper();
		rootSchemaWrapper.useAttribute(this, null, root, true);
		if (root == null) {
			rootSchemaWrapper.setWrapsSimpleType(false);
		}
		rootSchemaWrapper.loadChildWrappers(aLocale);
	}

	/** The wrapper of the root attribute of the schema. */
	public SchemaAttributeWrapper rootSchemaWrapper() {
		return rootSchemaWrapper;
	}

	/**
	 * Writes the schema into the editing context: a new schema is inserted for the owner with the
	 * chosen type and its root attribute, and the name is set in the given locale. The caller
	 * commits.
	 */
	public void doSave(EOEditingContext ec, Locale aLocale) throws CVDatabaseException {
		try {
			boolean creating = (schema == null);
			if (creating) {
				schema = new XMLSchema();
				ec.insertObject(schema);
				AbstractResourceOwner owner = schemaOwner();
				if (owner instanceof ContentChannel) {
					schema.addObjectToBothSidesOfRelationshipWithKey(owner, "ownerChannel");
				} else if (owner != null) {
					schema.takeValueForKey(owner.guid(), "ownerID");
				}
			}
			if (schemaType != null) {
				schema.takeValueForKey(schemaType, "schemaType");
			}
			if (schemaName() != null) {
				schema.setDisplayName(aLocale, schemaName().trim());
			}
			editingContext = ec;
			locale = aLocale;
			if (rootSchemaWrapper != null && rootSchemaWrapper.isWrappingNewAttribute() && rootSchemaWrapper.systemValue() == null) {
				// The document element of a new schema: the channel's reference key, or else the schema type.
				AbstractResourceOwner owner = schemaOwner();
				String rootName = (owner instanceof ContentChannel && ((ContentChannel) owner).referenceKey() != null)
						? ((ContentChannel) owner).referenceKey() : (schemaType != null ? schemaType.systemValue() : null);
				rootSchemaWrapper.setSystemValue(rootName);
				rootSchemaWrapper.setAttributeName(schemaName());
				rootSchemaWrapper.setWrapsSimpleType(false);
			}
			if (creating && rootSchemaWrapper != null && rootSchemaWrapper.isWrappingNewAttribute()) {
				// Every schema has its root attribute from the start.
				rootSchemaWrapper.doSave(ec, aLocale, schema, false);
			}
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("XMLSchemaWrapper.doSave() unable to save schema " + schemaName);
			throw exception;
		}
	}
}
