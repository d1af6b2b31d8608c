package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity XMLSchema (table XMLSCHEMA).
 */
public class XMLSchema extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "XMLSchema";
	}

	public LookupCode schemaType()
	{
		return (LookupCode) storedValueForKey("schemaType");
	}

	public NSArray<XMLSchemaAttribute> schemaAttributes()
	{
		return (NSArray<XMLSchemaAttribute>) storedValueForKey("schemaAttributes");
	}

	public NSArray<Stylesheet> stylesheets()
	{
		return (NSArray<Stylesheet>) storedValueForKey("stylesheets");
	}

	public NSArray<XMLSchemaResource> xMLSchemaResources()
	{
		return (NSArray<XMLSchemaResource>) storedValueForKey("xMLSchemaResources");
	}

	protected String resourcesKey()
	{
		return "xMLSchemaResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new XMLSchemaResource();
	}

	/** A schema goes with its attributes. */
	protected String[] ownedRelationshipKeys()
	{
		return new String[] { resourcesKey(), "schemaAttributes" };
	}

	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "stylesheets" };
	}

	/** The record that owns the schema: a site or a channel. */
	public AbstractEO owner()
	{
		String ownerID = (String) storedValueForKey("ownerID");
		AbstractEO owner = recordForID(editingContext(), Site.eoEntityName(), ownerID);
		return owner != null ? owner : recordForID(editingContext(), ContentChannel.eoEntityName(), ownerID);
	}

	/** True when an attribute of the schema is edited with the WYSIWYG editor. */
	public boolean hasWYSIWYGComponent()
	{
		NSArray atts = schemaAttributes();
		for (int i = 0; atts != null && i < atts.count(); i++)
		{
			if ("WYSIWYG".equalsIgnoreCase(((XMLSchemaAttribute) atts.objectAtIndex(i)).attributeType()))
				return true;
		}
		return false;
	}

	/** The schemas of the type owned by the record (a site or a channel). */
	public static NSArray schemasWithTypeAndOwner(EOEditingContext ec, LookupCode type, AbstractEO owner)
	{
		return fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("schemaType = %@ and ownerID = %@", new NSArray(new Object[] { type, owner.guid() })));
	}

	/** The schema of the type owned by the record (a site or a channel), or null. */
	public static XMLSchema schemaWithTypeAndOwner(EOEditingContext ec, LookupCode type, AbstractEO owner)
	{
		NSArray schemas = schemasWithTypeAndOwner(ec, type, owner);
		return schemas.count() > 0 ? (XMLSchema) schemas.objectAtIndex(0) : null;
	}

	/** The schema of the owner with the type (lookup code system value), or null. */
	public static XMLSchema schemaWithTypeCodeAndOwner(EOEditingContext ec, String typeCode, AbstractEO owner)
	{
		NSArray schemas = fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("schemaType.systemValue caseInsensitiveLike %@ and ownerID = %@",
				new NSArray(new Object[] { typeCode, owner.guid() })), 1);
		return schemas.count() > 0 ? (XMLSchema) schemas.objectAtIndex(0) : null;
	}

	/**
	 * The attributes of the owner's schema of the type, each followed by those below it (in
	 * sort order), starting at the root attribute.
	 */
	public static NSArray hierarchicallyOrderedSchemaAttributesForSchemaOwnerAndSchemaType(EOEditingContext ec, AbstractEO owner, String typeCode)
	{
		NSMutableArray result = new NSMutableArray();
		XMLSchema schema = schemaWithTypeCodeAndOwner(ec, typeCode, owner);
		XMLSchemaAttribute root = schema == null ? null : XMLSchemaAttribute.rootAttributeForSchema(ec, schema);
		if (root != null)
			addWithChildren(root, result);
		return result;
	}

	private static void addWithChildren(XMLSchemaAttribute attribute, NSMutableArray result)
	{
		result.addObject(attribute);
		NSArray children = attribute.sortedChildren();
		for (int i = 0; i < children.count(); i++)
			addWithChildren((XMLSchemaAttribute) children.objectAtIndex(i), result);
	}

	/** True when some searchable attribute of the schema is not a file. */
	public boolean hasNonFileSearchAttributes()
	{
		NSArray atts = schemaAttributes();
		for (int i = 0; atts != null && i < atts.count(); i++)
		{
			XMLSchemaAttribute att = (XMLSchemaAttribute) atts.objectAtIndex(i);
			if (att.isSearchable() && !att.isFile())
				return true;
		}
		return false;
	}
}
