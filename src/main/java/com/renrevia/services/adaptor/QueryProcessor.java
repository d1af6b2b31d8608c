package com.renrevia.services.adaptor;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.webobjects.foundation.NSTimestamp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Puts documents into the form a query result has when a stylesheet renders it:
 * 
 * <pre>
 * &lt;results count="1"&gt;
 *   &lt;document id="DOCUMENTID" guid=".." channel="channel reference key" locale="en_US"
 *             version="1.0" owner=".." publishDate=".." dateModified=".."&gt;
 *     the document's own XML
 *   &lt;/document&gt;
 * &lt;/results&gt;
 * </pre>
 */
public class QueryProcessor
{
	/** The document as the only result of a query, without XML declaration. */
	public static String applyResultsWrapping(ContentText contentText) throws CVXMLException
	{
		Document result = DOMHelper.createDocumentWithRoot("results", false);
		Element results = result.getDocumentElement();
		results.setAttribute("count", "1");
		Element document = result.createElement("document");
		results.appendChild(document);
		setIfPresent(document, "id", contentText.documentID());
		setIfPresent(document, "guid", contentText.guid());
		ContentChannel channel = contentText.contentChannel();
		setIfPresent(document, "channel", channel == null ? null : channel.referenceKey());
		Locale locale = contentText.locale();
		setIfPresent(document, "locale", locale == null ? null : locale.localeCode());
		setIfPresent(document, "version", contentText.version());
		setIfPresent(document, "owner", contentText.ownerName());
		setIfPresent(document, "publishDate", text(contentText.publishDate()));
		setIfPresent(document, "dateModified", text(contentText.dateModified()));
		String xml = contentText.xml();
		if (xml != null && xml.trim().length() > 0)
		{
			Document content = DOMHelper.stringToDocument(xml, false);
			document.appendChild(result.importNode(content.getDocumentElement(), true));
		}
		return DOMHelper.printOmitXMLDeclaration(result);
	}

	private static String text(NSTimestamp date)
	{
		return date == null ? null : date.toString();
	}

	private static void setIfPresent(Element element, String name, String value)
	{
		if (value != null)
		{
			element.setAttribute(name, value);
		}
	}
}
