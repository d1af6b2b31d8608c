package com.renrevia.services.query;

import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.xml.DOMHelper;
import com.webobjects.foundation.NSMutableArray;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the XML of a saved query, as QueryWrapper writes it:
 * 
 * <pre>
 * &lt;query type="TAG|DOCUMENT|GENERAL" matchAll="true|false" hierarchical="true|false"&gt;
 *   &lt;site id="GUID"/&gt;...            the views the documents must be visible in
 *   &lt;tag id="GUID"/&gt;...             tag queries: the categories
 *   &lt;document id="GUID"/&gt;...        document queries: the published documents (ContentTextPub)
 *   &lt;dateFilter usageValue=".." rangeKey=".." .../&gt;   see QueryDateFilter
 * &lt;/query&gt;
 * </pre>
 */
class QueryXML
{
	private final Element root;

	QueryXML(String queryXML) throws CVXMLException
	{
		Document document = DOMHelper.stringToDocument(queryXML, false);
		root = document.getDocumentElement();
	}

	/** The attribute of the query element, or null. */
	String attribute(String name)
	{
		return root.hasAttribute(name) ? root.getAttribute(name) : null;
	}

	/** The ids of the elements of the given name, in document order. */
	NSMutableArray<String> ids(String elementName)
	{
		NSMutableArray<String> ids = new NSMutableArray<String>();
		ElementList list = new ElementList(root.getElementsByTagName(elementName));
		for (Element element : list)
		{
			String id = element.getAttribute("id");
			if (id != null && id.length() > 0 && !ids.containsObject(id))
			{
				ids.addObject(id);
			}
		}
		return ids;
	}

	/** The first element of the given name, or null. */
	Element element(String elementName)
	{
		NodeList list = root.getElementsByTagName(elementName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	private static class ElementList extends java.util.AbstractList<Element>
	{
		private final NodeList nodes;

		ElementList(NodeList nodes)
		{
			this.nodes = nodes;
		}

		public Element get(int index)
		{
			return (Element) nodes.item(index);
		}

		public int size()
		{
			return nodes.getLength();
		}
	}
}
