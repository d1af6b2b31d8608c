/*
 * Rebuilds the searchable values of a published record. It first removes the record's current
 * values, then parses the version's XML with entity expansion and DTD loading turned off. It then
 * evaluates each searchable attribute's XPath against that document and inserts one value for each
 * non-blank result, linked to the record. A parse failure stops the rebuild after the old values
 * are already gone, while a bad XPath skips only its own attribute. Nothing is saved here; the
 * caller saves ec.
 */
package com.renrevia.model;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Entity ContentValue (table CONTENTVALUE).
 */
public class ContentValue extends DatedEO
{
	public static String eoEntityName()
	{
		return "ContentValue";
	}

	private static final Logger logger = Logger.getLogger(ContentValue.class);

	/** The document of a version's XML, read without external entities or DTDs. */
	static Document parse(String xml) throws Exception
	{
		// Each setFeature call throws if the parser does not support that feature, and the
		// exception goes to the caller, which logs it and ends with no values.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(new InputSource(new java.io.StringReader(xml)));
	}

	/**
	 * Replaces the values of the published record with the text of each searchable attribute
	 * of the channel's document schema, read from the version's XML (inserted in ec, saved by
	 * the caller).
	 */
	public static void generateContentValuesForContentTextPub(EOEditingContext ec, ContentTextPub pub)
	{
		// The loop iterates over a copy because removing from both sides changes the live
		// relationship array, and walking that array directly would skip entries.
		NSArray old = pub.contentValues() == null ? NSArray.EmptyArray : new NSArray(pub.contentValues());
		for (int i = 0; i < old.count(); i++)
		{
			ContentValue value = (ContentValue) old.objectAtIndex(i);
			// The value is detached from the record before it is deleted, so the record holds no
			// reference to a deleted object.
			pub.removeObjectFromBothSidesOfRelationshipWithKey(value, "contentValues");
			ec.deleteObject(value);
		}
		ContentText ct = pub.contentText();
		// This check runs after the old values are removed, so a version with no XML or no channel
		// leaves the record with no values at all.
		if (ct == null || ct.xml() == null || ct.contentChannel() == null)
			return;
		Document doc;
		try
		{
			doc = parse(ct.xml());
		}
		catch (Exception e)
		{
			logger.error("Unable to read the XML of content text " + ct.guid(), e);
			return;
		}
		NSArray atts = ContentChannel.searchableNonFileXMLSchemaAttributesForContentChannelObject(ct.contentChannel());
		for (int i = 0; i < atts.count(); i++)
		{
			XMLSchemaAttribute att = (XMLSchemaAttribute) atts.objectAtIndex(i);
			if (att.xpath() == null)
				continue;
			String text;
			try
			{
				// A STRING result is the text of the first matching node, or an empty string when
				// nothing matches, so a missing element falls through to the blank check below.
				text = (String) XPathFactory.newInstance().newXPath().evaluate(att.xpath(), doc, XPathConstants.STRING);
			}
			catch (Exception e)
			{
				logger.warn("Bad xpath " + att.xpath() + " of attribute " + att.guid(), e);
				continue;
			}
			// Whitespace-only text such as "  \n" is skipped, so no empty value rows are created.
			if (text == null || text.trim().length() == 0)
				continue;
			ContentValue value = new ContentValue();
			ec.insertObject(value);
			value.takeStoredValueForKey(att.systemValue(), "name");
			value.takeStoredValueForKey(att.xpath(), "xpath");
			// The text is trimmed before it is stored, so " Paris \n" is saved as "Paris".
			value.takeStoredValueForKey(text.trim(), "value");
			value.takeStoredValueForKey(ct.content(), "content");
			value.takeStoredValueForKey(ct.locale(), "locale");
			value.takeStoredValueForKey(att, "schemaAttribute");
			pub.addObjectToBothSidesOfRelationshipWithKey(value, "contentValues");
		}
	}
}
