package com.renrevia.foundation.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.renrevia.foundation.exceptions.CVXMLException;

/**
 * XPath (JDK) over DOM nodes.
 */
public class XPathHelper {

	private XPathHelper() {
	}

	/** The nodes the expression selects from the node (a document or an element). */
	public static NodeList findNodesUsingExpression(String expression, Node node) throws CVXMLException {
		try {
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, node, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e) {
			throw new CVXMLException("Bad XPath expression " + expression, e);
		}
	}

	/** The first node the expression selects from the node, or null. */
	public static Node findNodeUsingExpression(String expression, Node node) throws CVXMLException {
		try {
			return (Node) XPathFactory.newInstance().newXPath().evaluate(expression, node, XPathConstants.NODE);
		}
		catch (XPathExpressionException e) {
			throw new CVXMLException("Bad XPath expression " + expression, e);
		}
	}
}
