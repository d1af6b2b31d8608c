/*
 * Models one node of a schema's attribute tree, reading its stored values through
 * storedValueForKey and its yes/no flags through isYes. Static helpers find a schema's root
 * attribute (the one with no parent) and map a channel's attributes by xpath. The counter helpers
 * evaluate each counter attribute's xpath against a DOM document to blank, copy or fill the
 * element it points at. Filling reads the stored counter again, adds one and writes the result
 * both to the attribute and into the element. makeRollingXPathUpdateOnRoot walks the children
 * recursively, and sortedChildren orders them by sortOrder.
 */
package com.renrevia.model;

import org.apache.log4j.Logger;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity XMLSchemaAttribute (table SCHEMAATTRIBUTE).
 */
public class XMLSchemaAttribute extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "XMLSchemaAttribute";
	}

	public String xpath()
	{
		return (String) storedValueForKey("xpath");
	}

	public String attributeType()
	{
		return (String) storedValueForKey("attributeType");
	}

	public String systemValue()
	{
		return (String) storedValueForKey("systemValue");
	}

	public String counterPrefix()
	{
		return (String) storedValueForKey("counterPrefix");
	}

	public Integer counter()
	{
		return (Integer) storedValueForKey("counter");
	}

	public Integer minOccurs()
	{
		return (Integer) storedValueForKey("minOccurs");
	}

	public Integer sortOrder()
	{
		return (Integer) storedValueForKey("sortOrder");
	}

	/**
	 * sortedChildren orders siblings by this value, so changing it moves the attribute among its
	 * siblings in every hierarchical listing built from the tree.
	 */
	public void setSortOrder(Integer value)
	{
		takeStoredValueForKey(value, "sortOrder");
	}

	public boolean allowSecurityChange()
	{
		return isYes("allowSecurityChange");
	}

	/**
	 * Reads the counterType flag; the counter helpers below act only on attributes that have it
	 * set and also have a non-null xpath.
	 */
	public boolean isCounter()
	{
		return isYes("counterType");
	}

	public boolean isFile()
	{
		return isYes("fileType");
	}

	public boolean isIndexable()
	{
		return isYes("indexable");
	}

	public boolean isNonFileIndexable()
	{
		return isYes("nonFileIndexable");
	}

	public boolean isMasterIdentifier()
	{
		return isYes("masterIdentifier");
	}

	public boolean isSecured()
	{
		return isYes("secured");
	}

	public boolean isSecuredFileResource()
	{
		return isYes("securedFileResource");
	}

	public boolean isSecurityRequired()
	{
		return isYes("securityRequired");
	}

	public boolean isSearchable()
	{
		return isYes("searchable");
	}

	public XMLSchema schema()
	{
		return (XMLSchema) storedValueForKey("schema");
	}

	/**
	 * Null for the root: rootAttributeForSchema finds the root by asking for the attribute whose
	 * parent is nil.
	 */
	public XMLSchemaAttribute parent()
	{
		return (XMLSchemaAttribute) storedValueForKey("parent");
	}

	public NSArray<XMLSchemaAttribute> children()
	{
		return (NSArray<XMLSchemaAttribute>) storedValueForKey("children");
	}

	public LookupCode lookupCode()
	{
		return (LookupCode) storedValueForKey("lookupCode");
	}

	public DataList dataList()
	{
		return (DataList) storedValueForKey("dataList");
	}

	public NSArray<XMLSchemaAttributeResource> xMLSchemaAttributeResources()
	{
		return (NSArray<XMLSchemaAttributeResource>) storedValueForKey("xMLSchemaAttributeResources");
	}

	/**
	 * Key of the relationship that holds this attribute's locale resources; newResource below
	 * makes new rows of the matching entity class.
	 */
	protected String resourcesKey()
	{
		return "xMLSchemaAttributeResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new XMLSchemaAttributeResource();
	}

	/** The top attribute (without parent) of the schema, or null. */
	public static XMLSchemaAttribute rootAttributeForSchema(EOEditingContext ec, XMLSchema schema)
	{
		// A null schema returns at once, before any qualifier is built or any fetch runs.
		if (schema == null)
			return null;
		// Matches the schema's attributes that have an empty parent relationship; if several
		// match, the first in fetch order is returned.
		NSArray found = fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("schema = %@ and parent = nil", new NSArray(schema)), 1);
		return found.count() > 0 ? (XMLSchemaAttribute) found.objectAtIndex(0) : null;
	}

	/** The top attribute of the owner's (a site's or a channel's) schema of the type (lookup code system value), or null. */
	public static XMLSchemaAttribute rootAttributeForSchemaTypeAndOwner(EOEditingContext ec, String schemaType, AbstractEO owner)
	{
		XMLSchema schema = XMLSchema.schemaWithTypeCodeAndOwner(ec, schemaType, owner);
		return schema == null ? null : rootAttributeForSchema(ec, schema);
	}

	/** The attributes of the channel's schemas by xpath, each with its lookup code. */
	public static java.util.HashMap<String, LookupCode> buildAttributeMap(EOEditingContext ec, ContentChannel channel)
	{
		// Keys are xpaths and values are lookup codes, which may be null; a later attribute with
		// the same xpath replaces an earlier one.
		java.util.HashMap<String, LookupCode> map = new java.util.HashMap<String, LookupCode>();
		NSArray atts = channel.allAttributesForChannel();
		for (int i = 0; i < atts.count(); i++)
		{
			XMLSchemaAttribute att = (XMLSchemaAttribute) atts.objectAtIndex(i);
			// Attributes without an xpath are left out of the map.
			if (att.xpath() != null)
				map.put(att.xpath(), att.lookupCode());
		}
		return map;
	}

	/**
	 * Sets the xpath of this root attribute and, below it, each attribute's xpath to its
	 * parent's xpath, a slash and its system value.
	 */
	public void makeRollingXPathUpdateOnRoot(Locale locale, String xpath)
	{
		// Example: called on the root with /doc, a child whose system value is title gets
		// /doc/title, and that child's child sub gets /doc/title/sub; each path is built from the
		// string passed down, not from a stored xpath.
		takeStoredValueForKey(xpath, "xpath");
		NSArray children = children();
		// A null or empty children relationship ends the recursion at a leaf.
		for (int i = 0; children != null && i < children.count(); i++)
		{
			XMLSchemaAttribute child = (XMLSchemaAttribute) children.objectAtIndex(i);
			child.makeRollingXPathUpdateOnRoot(locale, xpath + "/" + child.systemValue());
		}
	}

	/**
	 * Returns the first matching node for each counter attribute; when attributes is not null, the
	 * matching attribute is appended together with its node, so both lists stay index-aligned,
	 * which the copy method relies on.
	 */
	private static NSArray counterNodes(XMLSchema schema, org.w3c.dom.Document doc, NSMutableArray attributes)
	{
		NSMutableArray nodes = new NSMutableArray();
		NSArray atts = schema.schemaAttributes();
		for (int i = 0; atts != null && i < atts.count(); i++)
		{
			XMLSchemaAttribute att = (XMLSchemaAttribute) atts.objectAtIndex(i);
			if (!att.isCounter() || att.xpath() == null)
				continue;
			try
			{
				// A new XPath object is made per attribute; evaluate with NODE returns the first
				// match in document order, or null.
				org.w3c.dom.Node node = (org.w3c.dom.Node) javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(att.xpath(), doc, javax.xml.xpath.XPathConstants.NODE);
				// An xpath that matches nothing adds neither a node nor an attribute, keeping the
				// two lists the same length.
				if (node != null)
				{
					nodes.addObject(node);
					if (attributes != null)
						attributes.addObject(att);
				}
			}
			catch (javax.xml.xpath.XPathExpressionException e)
			{
				// A malformed xpath is logged and skipped, so the remaining counters are still
				// handled.
				Logger.getLogger(XMLSchemaAttribute.class).warn("Bad xpath " + att.xpath() + " of attribute " + att.guid(), e);
			}
		}
		return nodes;
	}

	/** Empties the elements of the document that the schema's counter attributes point at. */
	public static void setCounterAttributesValueToBlank(XMLSchema schema, org.w3c.dom.Document doc)
	{
		// Passing null skips collecting attributes. An empty setTextContent removes the element's
		// children, so a later createCounterAttributesForDocument treats these elements as empty
		// and numbers them again.
		NSArray nodes = counterNodes(schema, doc, null);
		for (int i = 0; i < nodes.count(); i++)
			((org.w3c.dom.Node) nodes.objectAtIndex(i)).setTextContent("");
	}

	/** Copies the counter values of the source document into the same elements of the destination document. */
	public static void copyCounterAttributesFromSourceToDestinationDocument(XMLSchema schema, org.w3c.dom.Document source, org.w3c.dom.Document destination)
	{
		NSMutableArray atts = new NSMutableArray();
		// atts is filled in step with sourceNodes, so index i names the attribute whose node is
		// sourceNodes[i].
		NSArray sourceNodes = counterNodes(schema, source, atts);
		for (int i = 0; i < sourceNodes.count(); i++)
		{
			XMLSchemaAttribute att = (XMLSchemaAttribute) atts.objectAtIndex(i);
			try
			{
				// The same xpath is evaluated in the destination; if it matches nothing there,
				// that counter is not copied.
				org.w3c.dom.Node target = (org.w3c.dom.Node) javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(att.xpath(), destination, javax.xml.xpath.XPathConstants.NODE);
				if (target != null)
					target.setTextContent(((org.w3c.dom.Node) sourceNodes.objectAtIndex(i)).getTextContent());
			}
			catch (javax.xml.xpath.XPathExpressionException e)
			{
				Logger.getLogger(XMLSchemaAttribute.class).warn("Bad xpath " + att.xpath(), e);
			}
		}
	}

	public NSArray sortedChildren()
	{
		// Null children give an empty array; otherwise a new array in ascending sortOrder, which
		// XMLSchema.addWithChildren uses to build the hierarchical order.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(children() == null ? NSArray.EmptyArray : children(),
				new NSArray(EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending)));
	}

	public NSArray sortedAttributeUserGroupList()
	{
		NSArray groups = (NSArray) storedValueForKey("attributeUserGroups");
		// A null relationship becomes the empty array so callers can iterate; the array is
		// returned in its stored order without sorting.
		return groups == null ? NSArray.EmptyArray : groups;
	}

	private boolean typeIs(String type)
	{
		// Compares case-insensitively with the lookup code's system value, so a code of date makes
		// isDateType true; no lookup code gives false.
		return lookupCode() != null && type.equalsIgnoreCase(lookupCode().systemValue());
	}

	public boolean isDateType()
	{
		return typeIs("DATE");
	}

	public boolean isTimeType()
	{
		return typeIs("TIME");
	}

	public boolean isDateTimeType()
	{
		return typeIs("DATETIME");
	}

	public boolean isListType()
	{
		// A linked data list counts as a list even when the lookup code is not LIST.
		return dataList() != null || typeIs("LIST");
	}

	/** The counter as stored now (read again from the database); 0 when there is none. */
	public int fetchCurrentCounter()
	{
		// refaultObject turns this object back into a fault and drops its unsaved changes, so
		// counter() below is refilled from the stored snapshot rather than an edited value.
		editingContext().refaultObject(this);
		// A null counter counts as 0, so the first number handed out is 1.
		return counter() == null ? 0 : counter().intValue();
	}

	/**
	 * Fills each empty element of the document that a counter attribute of the schema points
	 * at with the attribute's prefix and next number, counting the number up.
	 */
	public static void createCounterAttributesForDocument(XMLSchema schema, org.w3c.dom.Document doc)
	{
		NSArray atts = schema.schemaAttributes();
		for (int i = 0; atts != null && i < atts.count(); i++)
		{
			XMLSchemaAttribute att = (XMLSchemaAttribute) atts.objectAtIndex(i);
			if (!att.isCounter() || att.xpath() == null)
				continue;
			org.w3c.dom.Node node;
			try
			{
				node = (org.w3c.dom.Node) javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(att.xpath(), doc, javax.xml.xpath.XPathConstants.NODE);
			}
			catch (javax.xml.xpath.XPathExpressionException e)
			{
				Logger.getLogger(XMLSchemaAttribute.class).warn("Bad xpath " + att.xpath() + " of attribute " + att.guid(), e);
				continue;
			}
			// Elements that are missing or already hold non-whitespace text keep their value, so
			// running this again on a numbered document hands out no new numbers; whitespace-only
			// text counts as empty.
			if (node == null || (node.getTextContent() != null && node.getTextContent().trim().length() > 0))
				continue;
			int next = att.fetchCurrentCounter() + 1; // as stored now: the content import counts up with SQL
			// Example: prefix DOC- and a stored counter of 41 give next = 42; the attribute's
			// counter becomes 42 and the element text DOC-42. The new counter is only set on the
			// object here, and nothing in this method saves it.
			att.takeStoredValueForKey(Integer.valueOf(next), "counter");
			// A null prefix adds nothing, so the element holds just the number.
			node.setTextContent((att.counterPrefix() == null ? "" : att.counterPrefix()) + next);
		}
	}
}
