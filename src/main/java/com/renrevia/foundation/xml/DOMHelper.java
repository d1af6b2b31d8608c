package com.renrevia.foundation.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.renrevia.foundation.exceptions.CVXMLException;

/**
 * DOM helpers (JDK parser and serializer). The boolean of the factory methods asks for a
 * namespace-aware document.
 */
public class DOMHelper {

	private static final Logger logger = Logger.getLogger(DOMHelper.class);

	private DOMHelper() {
	}

	private static DocumentBuilder builder(boolean namespaceAware) throws CVXMLException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			return factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			throw new CVXMLException(e);
		}
	}

	/**
	 * A new empty document. The JDK's default parser configuration cannot be refused, so a
	 * failure here is a broken installation and becomes an IllegalStateException.
	 */
	public static Document createDocument(boolean namespaceAware) {
		try {
			return builder(namespaceAware).newDocument();
		}
		catch (CVXMLException e) {
			logger.error("DOMHelper.createDocument() no XML parser available", e);
			throw new IllegalStateException(e);
		}
	}

	/** A new document with a root element of the given name. */
	public static Document createDocumentWithRoot(String rootName, boolean namespaceAware) throws CVXMLException {
		Document document = createDocument(namespaceAware);
		document.appendChild(document.createElement(rootName));
		return document;
	}

	/** The XML text parsed into a document. */
	public static Document stringToDocument(String xml, boolean namespaceAware) throws CVXMLException {
		if (xml == null) {
			throw new CVXMLException("No XML to parse");
		}
		try {
			return builder(namespaceAware).parse(new InputSource(new StringReader(xml)));
		}
		catch (SAXException e) {
			throw new CVXMLException(e);
		}
		catch (java.io.IOException e) {
			throw new CVXMLException(e);
		}
	}

	private static String serialize(Document document, boolean omitDeclaration) throws CVXMLException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		}
		catch (TransformerException e) {
			throw new CVXMLException(e);
		}
	}

	/** The document as XML text, with the XML declaration; null (logged) when it cannot be written. */
	public static String print(Document document) {
		try {
			return serialize(document, false);
		}
		catch (CVXMLException e) {
			logger.error("DOMHelper.print() unable to write the document", e);
			return null;
		}
	}

	/** The document as XML text, without the XML declaration; null (logged) when it cannot be written. */
	public static String printOmitXMLDeclaration(Document document) {
		try {
			return serialize(document, true);
		}
		catch (CVXMLException e) {
			logger.error("DOMHelper.printOmitXMLDeclaration() unable to write the document", e);
			return null;
		}
	}

	/** True when the text may be used as the name of an XML element. */
	public static boolean isValidName(String name) {
		if (name == null || name.length() == 0 || name.toLowerCase().startsWith("xml")) {
			return false;
		}
		if (!(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
				return false;
			}
		}
		return true;
	}

	/** Appends to the parent a new element of that name holding an empty CDATA section. */
	public static Element addCDataElement(Element parent, String name) {
		Document document = parent.getOwnerDocument();
		Element element = document.createElement(name);
		element.appendChild(document.createCDATASection(""));
		parent.appendChild(element);
		return element;
	}

	/** Appends to the root element of the document a new element of that name holding the text as CDATA. */
	public static Element addCDataElement(Document document, String name, String text) {
		Element element = document.createElement(name);
		element.appendChild(document.createCDATASection(text == null ? "" : text));
		document.getDocumentElement().appendChild(element);
		return element;
	}

	/** The text of the element: its text and CDATA children joined. */
	public static String textForElement(Element element) {
		if (element == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}

	/** The text of the first node the XPath expression selects in the document; null when none. */
	public static String textForElement(String expression, Document document) throws CVXMLException {
		return textOfNode(XPathHelper.findNodeUsingExpression(expression, document));
	}

	/** The text of the first node the XPath expression selects from the node; null when none. */
	public static String textForElement(String expression, Node node) throws CVXMLException {
		return textOfNode(XPathHelper.findNodeUsingExpression(expression, node));
	}

	private static String textOfNode(Node node) {
		if (node == null) {
			return null;
		}
		if (node instanceof Element) {
			return textForElement((Element) node);
		}
		return node.getNodeValue();
	}

	/** Replaces the content of the element by the text (as CDATA when the element held CDATA). */
	public static void setTextForElement(Element element, String text) {
		boolean cdata = false;
		while (element.getFirstChild() != null) {
			cdata |= element.getFirstChild() instanceof CDATASection;
			element.removeChild(element.getFirstChild());
		}
		Document document = element.getOwnerDocument();
		String value = text == null ? "" : text;
		element.appendChild(cdata ? document.createCDATASection(value) : document.createTextNode(value));
	}
}
