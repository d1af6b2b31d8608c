package com.renrevia.services.integration;

import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.xml.XPathHelper;
import com.renrevia.model.LookupCode;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.delegate.SchemaAttributeDelegate;
import com.renrevia.services.wrappers.ContentWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Translates the XML of a document through the configured translation delegate: the texts of its
 * text attributes (text fields, text areas and rich text of the schema a ContentWrapper gave the
 * document; every element's when the document holds no schema) are handed to the delegate, as
 * their text and CDATA nodes that are not blank, and a copy of the document with the translated
 * texts in their places is the result. Element names and attributes stay as they are.
 */
public class TranslationDelegateHandler
{
	private static Logger logger = Logger.getLogger(TranslationDelegateHandler.class);

	private final TranslationDelegateInterface delegate;
	private String baseLocale = null;
	private String destinationLocale = null;
	private Document xml = null;
	private Document translation = null;
	private List<Node> textNodes = null;

	/**
	 * @param delegateClassName the class of the delegate (configuration parameter
	 *            TranslationDelegate)
	 */
	public TranslationDelegateHandler(String delegateClassName) throws CVSystemException
	{
		if (delegateClassName == null || delegateClassName.trim().length() == 0)
		{
			throw new CVSystemException("No translation delegate is configured (TranslationDelegate)");
		}
		try
		{
			delegate = (TranslationDelegateInterface) Class.forName(delegateClassName.trim()).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new CVSystemException("The translation delegate " + delegateClassName + " cannot be used", e);
		}
	}

	/** The language or locale code of the document. */
	public void setBaseLocale(String value)
	{
		baseLocale = value;
	}

	/** The language or locale code to translate into. */
	public void setDestinationLocale(String value)
	{
		destinationLocale = value;
	}

	/** The document to translate; it is not changed. */
	public void setXml(Document value)
	{
		xml = value;
		translation = null;
		textNodes = null;
	}

	/** Copies the document and finds the texts to translate. */
	public void prepareForTranslation() throws CVXMLException
	{
		if (xml == null)
		{
			throw new CVXMLException("No document to translate");
		}
		translation = (Document) xml.cloneNode(true);
		textNodes = new ArrayList<Node>();
		collectTexts(translation.getDocumentElement(), textElements((XMLSchema) xml.getUserData(ContentWrapper.XML_SCHEMA_KEY)), textNodes);
	}

	/** The elements of the copy that hold a text attribute of the schema; null without a schema. */
	private Set<Node> textElements(XMLSchema schema) throws CVXMLException
	{
		if (schema == null)
		{
			return null;
		}
		Set<Node> elements = new HashSet<Node>();
		for (XMLSchemaAttribute attribute : schema.schemaAttributes())
		{
			LookupCode type = attribute.lookupCode();
			if (attribute.xpath() != null && (SchemaAttributeDelegate.isTextFieldType(type) || SchemaAttributeDelegate.isTextAreaType(type)
					|| SchemaAttributeDelegate.isWysiwygEditType(type)))
			{
				NodeList nodes = XPathHelper.findNodesUsingExpression(attribute.xpath(), translation);
				for (int i = 0; i < nodes.getLength(); i++)
				{
					elements.add(nodes.item(i));
				}
			}
		}
		return elements;
	}

	/**
	 * Hands the texts to the delegate and puts the translations into the copy of the document.
	 * 
	 * @return the translated copy
	 */
	public Document doTranslation() throws Exception
	{
		if (translation == null)
		{
			prepareForTranslation();
		}
		String[] texts = new String[textNodes.size()];
		for (int i = 0; i < texts.length; i++)
		{
			texts[i] = textNodes.get(i).getNodeValue();
		}
		String[] translated = (texts.length == 0) ? texts : delegate.translate(texts, baseLocale, destinationLocale);
		if (translated == null || translated.length != texts.length)
		{
			throw new CVSystemException("The translation delegate returned " + (translated == null ? "nothing" : translated.length + " texts") + " for "
					+ texts.length + " texts");
		}
		for (int i = 0; i < texts.length; i++)
		{
			textNodes.get(i).setNodeValue(translated[i]);
		}
		if (logger.isDebugEnabled())
		{
			logger.debug(texts.length + " texts translated from " + baseLocale + " to " + destinationLocale);
		}
		return translation;
	}

	private static void collectTexts(Node node, Set<Node> textElements, List<Node> texts)
	{
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			short type = child.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
			{
				if ((textElements == null || textElements.contains(node)) && child.getNodeValue() != null && child.getNodeValue().trim().length() > 0)
				{
					texts.add(child);
				}
			}
			else if (type == Node.ELEMENT_NODE)
			{
				collectTexts(child, textElements, texts);
			}
		}
	}
}
