/*
 * Converts bulk update parameters to a small XML document and back. toXML writes a root element
 * tagged with the concrete class's simple name, then calls the overridable appendValues; each
 * subclass calls super and then adds its own value and list elements. A subclass's fromXML passes
 * a fresh instance to parse. parse collects the root's direct value and list children into two
 * maps keyed by their name attribute and then calls readValues, so writing and reading must use
 * the same names. A null field writes nothing and reads back as null, or as an empty array for
 * lists.
 */
package com.renrevia.services.content.bulkchangeparameters;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.util.xml.XMLUtil;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Common part of the bulk update parameters: the XML form they are stored in.
 * <pre>
 * &lt;BulkChangeParameters&gt;
 *   &lt;value name="activeSiteID"&gt;...&lt;/value&gt;
 *   &lt;list name="localeIDs"&gt;&lt;item&gt;...&lt;/item&gt;&lt;/list&gt;
 * &lt;/BulkChangeParameters&gt;
 * </pre>
 */
public abstract class AbstractBulkChangeParameters implements IBulkChangeParameters
{
	/**
	 * parse checks neither this root name nor its type attribute; it reads the direct children of
	 * whatever the root element is.
	 */
	private static final String ROOT = "BulkChangeParameters";

	/** GUID of the repository the update was started in. */
	protected String activeSiteID = null;

	/** GUID of the content channel whose records are updated. */
	protected String schemaOwnerID = null;

	/** GUIDs of the selected locales. */
	protected NSArray<String> localeIDs = NSArray.EmptyArray;

	public String getActiveSiteID()
	{
		return activeSiteID;
	}

	public void setActiveSiteID(String activeSiteID)
	{
		this.activeSiteID = activeSiteID;
	}

	public String getSchemaOwnerID()
	{
		return schemaOwnerID;
	}

	public void setSchemaOwnerID(String schemaOwnerID)
	{
		this.schemaOwnerID = schemaOwnerID;
	}

	public NSArray<String> getLocaleIDs()
	{
		return localeIDs;
	}

	public void setLocaleIDs(NSArray<String> localeIDs)
	{
		// null is stored as the empty array, so readers get an empty array rather than null and
		// appendList writes the list element.
		this.localeIDs = (localeIDs == null ? NSArray.EmptyArray : localeIDs);
	}

	/**
	 * Writes the values of this object into the builder; each subclass adds its own.
	 */
	protected void appendValues(StringBuilder xml)
	{
		appendValue(xml, "activeSiteID", activeSiteID);
		appendValue(xml, "schemaOwnerID", schemaOwnerID);
		appendList(xml, "localeIDs", localeIDs);
	}

	/**
	 * Reads the values of this object from the parsed document; each subclass reads its own.
	 */
	protected void readValues(Map<String, String> values, Map<String, NSArray<String>> lists)
	{
		activeSiteID = values.get("activeSiteID");
		schemaOwnerID = values.get("schemaOwnerID");
		// Goes through the setter, so a missing localeIDs list reads back as the empty array.
		setLocaleIDs(lists.get("localeIDs"));
	}

	public String toXML()
	{
		StringBuilder xml = new StringBuilder();
		// The type attribute records the concrete class, e.g. type="BulkDeleteParameters". parse
		// ignores it, so the caller must pick the matching fromXML.
		xml.append("<").append(ROOT).append(" type=\"").append(getClass().getSimpleName()).append("\">");
		appendValues(xml);
		xml.append("</").append(ROOT).append(">");
		return xml.toString();
	}

	protected static void appendValue(StringBuilder xml, String name, Object value)
	{
		// A null value writes no element, so on reading values.get returns null for that name.
		if (value != null)
		{
			// Timestamps are written as milliseconds since the epoch, which timestampValue turns
			// back into an NSTimestamp. Other values use toString, so Boolean.TRUE becomes "true".
			String text = (value instanceof NSTimestamp) ? String.valueOf(((NSTimestamp) value).getTime()) : value.toString();
			xml.append("<value name=\"").append(name).append("\">").append(XMLUtil.escapeXML(text)).append("</value>");
		}
	}

	protected static void appendList(StringBuilder xml, String name, NSArray<String> items)
	{
		// A null array writes nothing. An empty array writes an empty list element, which reads
		// back as an empty array.
		if (items != null)
		{
			xml.append("<list name=\"").append(name).append("\">");
			for (String item : items)
			{
				xml.append("<item>").append(XMLUtil.escapeXML(item)).append("</item>");
			}
			xml.append("</list>");
		}
	}

	protected static NSTimestamp timestampValue(String value)
	{
		// Missing or empty text gives null. Non-numeric text makes Long.parseLong throw
		// NumberFormatException, which is not wrapped because readValues runs outside parse's try.
		return (value == null || value.length() == 0) ? null : new NSTimestamp(Long.parseLong(value));
	}

	/**
	 * Fills the given parameters object from its XML form.
	 */
	protected static <T extends AbstractBulkChangeParameters> T parse(T parameters, String xml) throws CVXMLException
	{
		Map<String, String> values = new HashMap<String, String>();
		Map<String, NSArray<String>> lists = new HashMap<String, NSArray<String>>();
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList children = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				Node node = children.item(i);
				if (!(node instanceof Element))
					continue;
				Element element = (Element) node;
				if ("value".equals(element.getTagName()))
				{
					// If two value elements share a name, the later one replaces the earlier one.
					values.put(element.getAttribute("name"), element.getTextContent());
				}
				else if ("list".equals(element.getTagName()))
				{
					NSMutableArray<String> items = new NSMutableArray<String>();
					// getElementsByTagName searches all descendants, so nested item elements are
					// collected too, in document order.
					NodeList itemNodes = element.getElementsByTagName("item");
					for (int j = 0; j < itemNodes.getLength(); j++)
					{
						items.addObject(itemNodes.item(j).getTextContent());
					}
					lists.put(element.getAttribute("name"), items);
				}
			}
		}
		catch (Exception e)
		{
			// Parser setup errors, malformed XML and other failures while reading the document all
			// become a CVXMLException.
			throw new CVXMLException(e);
		}
		// Runs only after the document has been read without error; exceptions thrown from
		// readValues propagate unwrapped.
		parameters.readValues(values, lists);
		return parameters;
	}
}
