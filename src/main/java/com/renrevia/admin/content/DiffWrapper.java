/*
 * Builds a marked-up comparison of two versions of a content XML document. execute walks the new
 * document in place, replacing each leaf value with FindDiff's display output for the same path in
 * the old document. It then walks the old document twice: once to append markup for removed plain
 * leaves, and once for removed list items (elements holding VALUE, DISPLAY and GUID children).
 * List items are matched by the DISPLAY texts cached in cachedList during the first walk, so the
 * walks must run in this order. The merged result is the new document itself, modified rather than
 * copied.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.foundation.xml.XPathHelper;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.LookupCode;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVSession;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiffWrapper {

	private Document oldDocument;
	private Document newDocument;
	private Document oldMetaDocument;
	private Document newMetaDocument;
	/**
	 * After execute this refers to the same object as newDocument.
	 */
	public Document mergedDocument = null;
	public Document mergedMetaDataDoc = null;

	/**
	 * Wraps the text of removed nodes so they can be shown as deletions.
	 */
	private final String deleteStyle = "<span class=\"deletediff\">";
	private final String closeSpanTag = "</span>";
	/**
	 * Filled during the first walk, keyed by the last child value of each list DISPLAY element.
	 * getDeletedListElements compares old DISPLAY texts with these keys, ignoring case.
	 */
	public HashMap<String, String> cachedList = new HashMap<String, String>();
	private CVSession session = null;
	private ContentChannel channel = null;
	public static Logger logger = Logger.getLogger(DiffWrapper.class);

	public DiffWrapper(CVSession session, ContentChannel channel, Document oldDoc, Document newDoc) {
		setOldDocument(oldDoc);
		setNewDocument(newDoc);
		this.session = session;
		this.channel = channel;
	}

	/**
	 * The cache must be filled by traverseDocument before getDeletedListElements reads it.
	 */
	public Document execute() throws DOMException, CVDatabaseException {

		mergedDocument = getNewDocument();

		// get content root
		Element rootElement = mergedDocument.getDocumentElement();
		// false selects the old main document rather than the old metadata document.
		traverseDocument(mergedDocument, rootElement, false);

		// get deleted elements from old doc and add them to the merged doc
		Element oldRoot = oldDocument.getDocumentElement();
		findDeletedElements(mergedDocument, oldRoot);

		getDeletedListElements(mergedDocument, oldRoot);

		return mergedDocument;
	}

	private void traverseDocument(Document doc, Node pointer, boolean useMetaDataDoc) throws DOMException, CVDatabaseException {

		// getChildNodes returns a list of immediate children of this node.
		NodeList nodeList = pointer.getChildNodes();
		int count = nodeList.getLength();

		for (int i = 0; i < count; i++) {

			Node child = nodeList.item(i);
			// Only childless nodes are compared; for element nodes, DOM ignores setNodeValue, so
			// in practice only text-like leaves change.
			if (child.hasChildNodes()) {
				traverseDocument(doc, child, useMetaDataDoc);
			} else {
				if (!useMetaDataDoc) {
					child.setNodeValue(findDiffs(child, getOldDocument()));
				} else {
					child.setNodeValue(findDiffs(child, getOldMetaDoc()));
				}
			}
		}
	}

	private String findDiffs(Node child, Document oldDoc) throws CVDatabaseException{

		// The channel's schema attributes are rebuilt for each leaf and passed to FindDiff.
		HashMap<String, LookupCode>attributeMap = XMLSchemaAttribute.buildAttributeMap(session.defaultEditingContext(), channel);
		String path = getPath(child);
		String newText = child.getNodeValue();
		String oldText = "";
		// A list DISPLAY is matched in the old document by its text, ignoring case, so reordered
		// items still pair up. Any other path takes the text of the last node found at that path.
		if (path.endsWith("/DISPLAY") && isChildOfList(child.getParentNode())) {
			cachedList.put(child.getParentNode().getLastChild().getNodeValue(), newText);
			oldText = findNode(path, oldDoc, child.getNodeValue());
		} else {
			oldText = findNode(path, oldDoc);
		}
		String resultString = "";

		FindDiff diff = new FindDiff(session.activeLocale(), attributeMap);
		diff.init(path, oldText, newText);
		diff.compare();
		String temp = diff.display();
		// A null or empty display result stores an empty string as the leaf value.
		if ((temp != null) && (temp.length() > 0)) {
			resultString = temp;
		}

		return resultString;
	}

	private void getDeletedListElements(Document merged, Node pointer) {

		// getChildNodes returns a list of immediate children of this node.
		NodeList nodeList = pointer.getChildNodes();
		int count = nodeList.getLength();

		for (int i = 0; i < count; i++) {
			Node child = nodeList.item(i);

			if (child.hasChildNodes()) {
				getDeletedListElements(merged, child);
			} else {
				String path = getPath(child);
				// one used to display list item
				if (path.endsWith("/DISPLAY") && isChildOfList(child.getParentNode())) {
					// look through cached list and if the value here is not in the list, add it to the merged doc
					String val = child.getNodeValue();
					boolean cached = false;
					for (String key : cachedList.keySet()) {
						if ((key == null) ? (val == null) : key.equalsIgnoreCase(val)) {
							cached = true;
							break;
						}
					}
					if (!cached) {
						// The grandparent of the text node is the list item; a deep clone of it is
						// appended to the merged root with its first DISPLAY text marked as
						// deleted.
						Element deleted = (Element) child.getParentNode().getParentNode().cloneNode(true);
						NodeList nl = deleted.getElementsByTagName("DISPLAY");
						if ((nl != null) && (nl.getLength() > 0)) {
							nl.item(0).getFirstChild().setNodeValue(deleteStyle + val + closeSpanTag);
							Element tempElement = (Element) merged.importNode(deleted, true);
							merged.getDocumentElement().appendChild(tempElement);
						}

					}

				}

			}
		}
	}

	/**
	 * The path lists the node's ancestors, not the node itself. For a text node under
	 * CONTENT/TITLE it builds "/#document/CONTENT/TITLE", then removes the 9-character "#document"
	 * to give "//CONTENT/TITLE".
	 */
	private String getPath(Node child) {

		Node parent = child.getParentNode();
		StringBuffer path = new StringBuffer();
		while (parent != null) {
			path.insert(0, parent.getNodeName());
			path.insert(0, '/');
			parent = parent.getParentNode();
		}

		int indexOfDocumentNode = path.indexOf("#document");
		if (indexOfDocumentNode > -1) {
			path.delete(indexOfDocumentNode, indexOfDocumentNode + 9);
		}

		return path.toString();

	}

	/**
	 * Returns true unless some node at the path has non-empty first-child text; no matches, a null
	 * list or a failed lookup all give true.
	 */
	private boolean currentTextIsNull(String path, Document doc, String value) {

		boolean result = true;
		try {
			NodeList nl = XPathHelper.findNodesUsingExpression(path, doc);
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					if ((nl.item(i) != null) && (nl.item(i).getFirstChild() != null)
							&& (nl.item(i).getFirstChild().getNodeValue() != null)
							&& (nl.item(i).getFirstChild().getNodeValue().length() > 0)) {
						result = false;
						break;
					}
					if (i == (nl.getLength() - 1)) {
						result = true;
					}
				}
			}
		} catch (CVXMLException e) {
			logger.error(e, e);
		}

		return result;

	}

	/**
	 * Returns value when any node at the path has first-child text equal to it ignoring case;
	 * otherwise returns "".
	 */
	private String findNode(String path, Document doc, String value) {

		String result = "";
		try {
			NodeList nl = XPathHelper.findNodesUsingExpression(path, doc);
			for (int i = 0; i < nl.getLength(); i++) {
				if ((nl.item(i) != null) && (nl.item(i).getFirstChild() != null)
						&& nl.item(i).getFirstChild().getNodeValue().equalsIgnoreCase(value)) {
					result = value;
					break;
				}
				if (i == (nl.getLength() - 1)) {
					result = "";
				}
			}
		} catch (CVXMLException e) {
			logger.error(e, e);
		}

		return result;
	}

	// this function should only be called when you know only one node
	// will be returned
	private String findNode(String path, Document doc) {

		String result = "";
		try {
			NodeList nl = XPathHelper.findNodesUsingExpression(path, doc);
			for (int i = 0; i < nl.getLength(); i++) {
				Node current = nl.item(i);

				try {
					current = current.getChildNodes().item(0);
				} catch (Exception e) {
					logger.error(e, e);
				}
				if (current != null) {
					result = current.getNodeValue();
				}

			}
		} catch (CVXMLException e) {
			logger.error(e, e);
		}

		return result;
	}

	// this method assumes you have already performed a path check for the deleted node
	// to determine if it should be removed or not. It removes the first element found at path and
	// returns null when there is none, when it is the root element or when the lookup fails.

	private Node removeNode(Document doc, String path) {
		try {
			NodeList nl = XPathHelper.findNodesUsingExpression(path, doc);
			Node element = (nl == null) ? null : nl.item(0);
			if ((element == null) || (element.getParentNode() == null) || (element.getParentNode().getParentNode() == null)) {
				return null;
			}
			return element.getParentNode().removeChild(element);
		} catch (CVXMLException e) {
			logger.error(e, e);
		}
		return null;
	}

	/**
	 * Takes an element and inspects its parent's children. For example, a DISPLAY whose parent
	 * also holds VALUE and GUID yields true, while a null node or a parentless node yields false.
	 */
	private boolean isChildOfList(Node child) {
		boolean valueFound = false;
		boolean displayFound = false;
		boolean guidFound = false;

		if ((child == null) || (child.getParentNode() == null)) {
			return false;
		}

		// a list item has VALUE, DISPLAY and GUID siblings
		Node parent = child.getParentNode();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeName().equalsIgnoreCase("VALUE")) {
				valueFound = true;
			} else if (children.item(i).getNodeName().equalsIgnoreCase("DISPLAY")) {
				displayFound = true;
			} else if (children.item(i).getNodeName().equalsIgnoreCase("GUID")) {
				guidFound = true;
			}
		}

		return (valueFound && displayFound && guidFound);
	}

	private void findDeletedElements(Document mergedDoc, Node pointer) {
		// getChildNodes returns a list of immediate children of this node.
		NodeList nodeList = pointer.getChildNodes();
		int count = nodeList.getLength();

		for (int i = 0; i < count; i++) {
			Node child = nodeList.item(i);

			if (child.hasChildNodes()) {
				findDeletedElements(mergedDoc, child);
			} else {
				String path = getPath(child);
				// Leaves belonging to list items are left to getDeletedListElements. For any other
				// leaf, if the merged document has no non-empty text at that path, the first
				// element there is removed and a CDATA element named after the old leaf's parent
				// is added with the marked-up old text.
				if ((!path.endsWith("/VALUE") && !path.endsWith("/DISPLAY") && !path.endsWith("/GUID"))
						|| !isChildOfList(child.getParentNode())) {
					boolean currentTextisNull = currentTextIsNull(path, mergedDoc, child.getNodeValue());

					if (currentTextisNull) {
						if (removeNode(mergedDoc, path) != null) {
							// insert cdata into merged doc with info
							DOMHelper.addCDataElement(mergedDoc, child.getParentNode().getNodeName(), deleteStyle
									+ child.getNodeValue() + closeSpanTag);
						}
					}
				}
			}
		}

	}

	/**
	 * The metadata documents are read only when traverseDocument is called with its flag set,
	 * which execute does not do.
	 */
	public void setNewMetaDoc(Document doc) {
		this.newMetaDocument = doc;
	}

	public Document getNewMetaDoc() {
		return this.newMetaDocument;
	}

	public void setOldMetaDoc(Document doc) {
		this.oldMetaDocument = doc;
	}

	public Document getOldMetaDoc() {
		return this.oldMetaDocument;
	}

	public void setOldDocument(Document doc) {
		oldDocument = doc;
	}

	public Document getOldDocument() {
		return this.oldDocument;
	}

	public void setNewDocument(Document doc) {
		newDocument = doc;
	}

	public Document getNewDocument() {
		return this.newDocument;
	}
}
