package com.renrevia.services.components;

import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.DataList;
import com.renrevia.model.DataListItem;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.delegate.SchemaAttributeDelegate;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.AbstractContentWrapper;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SchemaAttributeWrapper;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestampFormatter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows or edits an XML document shaped by a schema: one row per attribute of the schema tree (below
 * the root attribute, which stands for the document element), a heading for an attribute with
 * children, a field by the attribute's type for the others, read from and written into the
 * element of the attribute (created when missing). Attributes that allow several values repeat
 * their elements, with buttons to add and remove one.
 * <p>
 * Bindings: document (the DOM Document), schemaAttribute (the root XMLSchemaAttribute; or schema,
 * the XMLSchema whose root attribute it is), readOnly (show the values only), wrapper (optional,
 * the page's wrapper: its tracker gets each element's fault, keyed by the element's hash code; a
 * content wrapper also gets the files uploaded, the files the document already names and the
 * values that failed their attribute's security pattern).
 */
public class XMLFormElement extends WOComponent {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(XMLFormElement.class);

	/** User data a page sets on a file element whose existing file failed its check. */
	public static final String EXISTING_FILE_ERROR_KEY = "xmlformelement.wocomponent.existingfileerror";

	public Document document;
	public XMLSchemaAttribute schemaAttribute;
	/** The schema, for pages that hold the schema rather than its root attribute (the metadata schema). */
	public XMLSchema schema;
	public boolean readOnly = false;
	public EOBaseWrapper wrapper;

	/** The row being drawn or handled. */
	public Row row;
	/** The data list item being drawn in a list's pop-up. */
	public DataListItem listItem;

	private NSArray rows = null;
	private boolean valuesTaken = false;
	/** Error messages of the elements, by element key. */
	private final HashMap<String, String> errors = new HashMap<String, String>();
	/** Keys of the elements whose upload was refused in this request. */
	private final HashSet<String> refusedUploads = new HashSet<String>();

	public XMLFormElement(WOContext context) {
		super(context);
	}

	// ---- rows ----

	/** One attribute at one of its elements. */
	public class Row {
		public final XMLSchemaAttribute attribute;
		public final Element parentElement;
		public final Element element;
		private final boolean lastOfAttribute;
		private final int instances;

		Row(XMLSchemaAttribute attribute, Element parentElement, Element element, boolean lastOfAttribute, int instances) {
			this.attribute = attribute;
			this.parentElement = parentElement;
			this.element = element;
			this.lastOfAttribute = lastOfAttribute;
			this.instances = instances;
		}

		private LookupCode type() {
			return attribute.lookupCode();
		}

		/** An attribute with children, or a node (complex attribute) that has none yet. */
		public boolean isGroup() {
			NSArray children = attribute.children();
			return (children != null && children.count() > 0) || SchemaAttributeWrapper.COMPLEX_TYPE.equalsIgnoreCase(attribute.attributeType());
		}

		public String label() {
			String name = attribute.name(locale());
			return (name == null || name.trim().length() == 0) ? attribute.systemValue() : name;
		}

		public boolean isRequired() {
			return attribute.minOccurs() != null && attribute.minOccurs().intValue() > 0;
		}

		public boolean isFile() {
			return attribute.isFile() || SchemaAttributeDelegate.isFileType(type());
		}

		public boolean isBoolean() {
			return SchemaAttributeDelegate.isBooleanType(type());
		}

		public boolean isList() {
			return attribute.dataList() != null;
		}

		public boolean isCounter() {
			return attribute.isCounter() || SchemaAttributeDelegate.isCounterType(type());
		}

		public boolean isTextArea() {
			return SchemaAttributeDelegate.isTextAreaType(type()) || SchemaAttributeDelegate.isWysiwygEditType(type());
		}

		public boolean isWysiwyg() {
			return SchemaAttributeDelegate.isWysiwygEditType(type());
		}

		/** The CSS class of a rich text area (the page's editor script takes those). */
		public String textAreaClass() {
			return isWysiwyg() ? "wysiwyg" : null;
		}

		/** A one-line field: text, number, date and attributes without a type. */
		public boolean isTextField() {
			return !isGroup() && !isFile() && !isBoolean() && !isList() && !isCounter() && !isTextArea();
		}

		/** Files can be uploaded only into a content document (a content wrapper keeps them until the save). */
		public boolean isFileUpload() {
			return isFile() && !readOnly && wrapper instanceof AbstractContentWrapper;
		}

		/** Shown as text only: counters, and files where nothing can be uploaded. */
		public boolean isDisplayOnly() {
			return !isGroup() && (isCounter() || (isFile() && !isFileUpload()));
		}

		/** Characters of a field or columns of a text area (a rich text editor's sizes: see textAreaStyle). */
		public String textWidth() {
			String width = (String) attribute.valueForKey("textWidth");
			return (width == null || width.trim().length() == 0 || isWysiwyg()) ? (isTextArea() ? "60" : "40") : width.trim();
		}

		public String textHeight() {
			String height = (String) attribute.valueForKey("textHeight");
			return (height == null || height.trim().length() == 0 || isWysiwyg()) ? "5" : height.trim();
		}

		/** The sizes of a rich text editor: pixels, or a percentage where one is given. */
		public String textAreaStyle() {
			if (!isWysiwyg()) {
				return null;
			}
			String height = (String) attribute.valueForKey("textHeight");
			String width = (String) attribute.valueForKey("textWidth");
			String style = ((height != null && height.trim().length() > 0) ? "height:" + height.trim() + (height.trim().endsWith("%") ? ";" : "px;") : "")
					+ ((width != null && width.trim().length() > 0) ? "width:" + width.trim() + (width.trim().endsWith("%") ? ";" : "px;") : "");
			return style.length() == 0 ? null : style;
		}

		public String value() {
			return element == null ? null : DOMHelper.textForElement(element);
		}

		public void setValue(String value) {
			valuesTaken = true;
			if (element != null && !readOnly) {
				DOMHelper.setTextForElement(element, value == null ? "" : value);
			}
		}

		public boolean checked() {
			String value = value();
			return value != null && (AbstractEO.yes().equalsIgnoreCase(value.trim()) || "true".equalsIgnoreCase(value.trim()));
		}

		public void setChecked(boolean value) {
			setValue(value ? AbstractEO.yes() : AbstractEO.no());
		}

		/** The value as shown: Yes/No for a boolean, the item's name for a list. */
		public String displayValue() {
			String value = value();
			if (isBoolean()) {
				return checked() ? "Yes" : "No";
			}
			if (isList() && value != null) {
				NSArray items = listItems();
				for (int i = 0; i < items.count(); i++) {
					DataListItem item = (DataListItem) items.objectAtIndex(i);
					if (value.equals(item.value(locale()))) {
						return item.name(locale());
					}
				}
			}
			return value;
		}

		/**
		 * The value as shown read-only, in parts: the element's own texts (escaped, but for rich
		 * text), and the replacement tokens a token scanner put in (TokenScanner), their text shown
		 * as markup.
		 */
		public NSArray displayParts() {
			if (isBoolean() || isList()) {
				return new NSArray(new Part(displayValue(), null, true));
			}
			NSMutableArray parts = new NSMutableArray();
			NodeList nodes = element.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
					parts.addObject(new Part(node.getNodeValue(), null, !isWysiwyg()));
				}
				else if (node.getNodeType() == Node.ELEMENT_NODE) {
					String name = ((Element) node).getAttribute("title");
					parts.addObject(new Part("<span class=\"replacementtoken\">" + node.getTextContent() + "</span>", name.length() > 0 ? name : null, false));
				}
			}
			return parts;
		}

		/** The items of the attribute's data list, in their order. */
		public NSArray listItems() {
			DataList list = attribute.dataList();
			if (list == null) {
				return NSArray.EmptyArray;
			}
			try {
				return list.sortedDataListItems(locale());
			}
			catch (Exception e) {
				logger.error("XMLFormElement: unable to read the items of data list " + list, e);
				return NSArray.EmptyArray;
			}
		}

		/** A file arrived in the session's folder: it becomes the element's value and one of the wrapper's uploads. */
		public void setFinalFilePath(String path) {
			valuesTaken = true;
			if (path == null || element == null || !(wrapper instanceof AbstractContentWrapper)) {
				return;
			}
			AbstractContentWrapper contentWrapper = (AbstractContentWrapper) wrapper;
			File file = new File(path);
			CVFTPHelper.ContentFileValidationBean validation = CVFTPHelper.validateContentFile(cvSession(), path);
			if (!validation.isValid()) {
				String reason = validation.fileNameError ? "FAIL REGEX PATTERN" : (validation.invalidCharacterError ? "CONTAIN INVALID CHARACTERS" : "MISMATCH MIME TYPE");
				contentWrapper.addToSecurityLogTracker(key() + ".file", "UPLOADED FILENAME " + file.getName() + " " + reason + " FROM IMCONSOLE CONTENT");
				errors.put(key(), "The file " + file.getName() + " may not be uploaded.");
				refusedUploads.add(key());
				file.delete();
				return;
			}
			DOMHelper.setTextForElement(element, file.getName());
			element.setUserData(EXISTING_FILE_ERROR_KEY, null, null);
			contentWrapper.getExistingFilesTracker().remove(key());
			if (attribute.isSecuredFileResource()) {
				contentWrapper.addSecuredUploadedFile(file);
			}
			else {
				contentWrapper.addUploadedFile(file);
			}
		}

		/** The folder uploads are written to: the session's temporary folder. */
		public String streamToFilePath() {
			try {
				return cvSession().sessionTempDirectory().getAbsolutePath();
			}
			catch (IOException e) {
				logger.error("XMLFormElement: no session folder for uploads", e);
				return null;
			}
		}

		public String key() {
			return element == null ? null : Integer.toString(element.hashCode());
		}

		public String error() {
			if (element != null && Boolean.TRUE.equals(element.getUserData(EXISTING_FILE_ERROR_KEY))) {
				return "The file " + value() + " is not valid.";
			}
			return key() == null ? null : errors.get(key());
		}

		public boolean showAdd() {
			return !readOnly && element != null && lastOfAttribute && allowsMultiple(attribute);
		}

		public boolean showRemove() {
			return !readOnly && element != null && instances > 1;
		}
	}

	/** A part of a value shown read-only: a text, or the text of the replacement token named tokenName. */
	public static class Part {
		public final String text;
		public final String tokenName;
		public final boolean escaped;

		Part(String text, String tokenName, boolean escaped) {
			this.text = text;
			this.tokenName = tokenName;
			this.escaped = escaped;
		}
	}

	/** The part being drawn or handled. */
	public Part part;

	/** Opens the clicked replacement token: the page, a navigation form, is asked for "resolveToken+NAME". */
	public WOActionResults resolveToken() {
		return (context().page() instanceof INavigationForm) ? ((INavigationForm) context().page()).processForm("resolveToken+" + part.tokenName) : null;
	}

	private static boolean allowsMultiple(XMLSchemaAttribute attribute) {
		Object value = attribute.valueForKey("allowsMultiple");
		return value != null && AbstractEO.yes().equalsIgnoreCase(value.toString().trim());
	}

	private CVSession cvSession() {
		return (CVSession) session();
	}

	private Locale locale() {
		return cvSession().activeLocale();
	}

	/** The document element, made when the document has none yet (edit mode). */
	private Element rootElement() {
		if (schemaAttribute == null && schema != null) {
			schemaAttribute = XMLSchemaAttribute.rootAttributeForSchema(schema.editingContext(), schema);
		}
		if (document == null || schemaAttribute == null) {
			return null;
		}
		Element root = document.getDocumentElement();
		if (root == null && !readOnly && schemaAttribute.systemValue() != null) {
			root = document.createElement(schemaAttribute.systemValue());
			document.appendChild(root);
		}
		return root;
	}

	/** The rows of the document, built again for each phase of the request. */
	public NSArray rows() {
		if (rows == null) {
			NSMutableArray result = new NSMutableArray();
			Element root = rootElement();
			if (root != null) {
				addRows(schemaAttribute, root, result);
			}
			rows = result;
		}
		return rows;
	}

	/** The rows of the attributes below the attribute, at their elements below the element (made when missing, in edit mode). */
	private void addRows(XMLSchemaAttribute parent, Element parentElement, NSMutableArray result) {
		NSArray children = parent.sortedChildren();
		for (int i = 0; i < children.count(); i++) {
			XMLSchemaAttribute attribute = (XMLSchemaAttribute) children.objectAtIndex(i);
			String name = attribute.systemValue();
			if (name == null) {
				continue;
			}
			NSArray elements = childElements(parentElement, name);
			if (elements.count() == 0) {
				if (readOnly) {
					continue;
				}
				Element element = document.createElement(name);
				parentElement.appendChild(element);
				elements = new NSArray(element);
			}
			for (int j = 0; j < elements.count(); j++) {
				Element element = (Element) elements.objectAtIndex(j);
				Row r = new Row(attribute, parentElement, element, j == elements.count() - 1, elements.count());
				result.addObject(r);
				if (r.isGroup()) {
					addRows(attribute, element, result);
				}
				else if (r.isFile() && !readOnly && wrapper instanceof AbstractContentWrapper && r.value() != null && r.value().trim().length() > 0
						&& !isUploaded(r.value().trim())) {
					// A file the document named before this edit: the page checks it again on save.
					((AbstractContentWrapper) wrapper).addToExistingFilesTracker(r.key(),
							new AbstractContentWrapper.ContentFileBean(r.value().trim(), attribute.isSecuredFileResource(), element));
				}
			}
		}
	}

	/** Whether the file of that name was uploaded in this edit (it is not in the document's stored files yet). */
	private boolean isUploaded(String fileName) {
		AbstractContentWrapper contentWrapper = (AbstractContentWrapper) wrapper;
		for (File file : contentWrapper.getUploadedFiles()) {
			if (file.getName().equals(fileName)) {
				return true;
			}
		}
		for (File file : contentWrapper.getSecuredUploadedFiles()) {
			if (file.getName().equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	private static NSArray childElements(Element parent, String name) {
		NSMutableArray result = new NSMutableArray();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				result.addObject(node);
			}
		}
		return result;
	}

	// ---- the request-response loop ----

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		rows = null;
		valuesTaken = false;
		refusedUploads.clear();
		super.takeValuesFromRequest(request, context);
		if (valuesTaken && !readOnly) {
			validate();
		}
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		rows = null;
		return super.invokeAction(request, context);
	}

	public void appendToResponse(com.webobjects.appserver.WOResponse response, WOContext context) {
		rows = null;
		super.appendToResponse(response, context);
	}

	/** Checks the values just taken: required values, numbers, dates and the attributes' security patterns. */
	private void validate() {
		NSArray all = rows();
		String documentID = (wrapper instanceof AbstractContentWrapper && ((AbstractContentWrapper) wrapper).content() != null)
				? ((AbstractContentWrapper) wrapper).content().documentID() : null;
		for (int i = 0; i < all.count(); i++) {
			Row r = (Row) all.objectAtIndex(i);
			if (r.isGroup() || r.isCounter()) {
				continue;
			}
			String value = r.value() == null ? "" : r.value().trim();
			String error = null;
			if (r.isRequired() && value.length() == 0 && !r.isBoolean()) {
				error = r.label() + " is required.";
			}
			else if (value.length() > 0 && SchemaAttributeDelegate.isIntegerType(r.type())) {
				try {
					Long.parseLong(value);
				}
				catch (NumberFormatException e) {
					error = r.label() + " must be a whole number.";
				}
			}
			else if (value.length() > 0 && SchemaAttributeDelegate.isFloatType(r.type())) {
				try {
					Double.parseDouble(value);
				}
				catch (NumberFormatException e) {
					error = r.label() + " must be a number.";
				}
			}
			else if (value.length() > 0 && SchemaAttributeDelegate.isDateType(r.type())) {
				String format = locale().dateFormat();
				try {
					new NSTimestampFormatter(format).parseObject(value);
				}
				catch (Exception e) {
					error = r.label() + " must be a date (" + format + ").";
				}
			}
			if (error == null && value.length() > 0 && !ContentHelper.schemaAttributeRegexPatternMatcher(r.attribute, value)) {
				error = r.label() + " has a value that is not allowed.";
				if (wrapper instanceof AbstractContentWrapper) {
					((AbstractContentWrapper) wrapper).addToSecurityLogTracker(r.key(), "VALUE FAILED SECURITY PATTERN OF ATTRIBUTE " + r.attribute.systemValue()
							+ " AT " + r.attribute.xpath() + " IN DOCUMENT " + documentID + ": " + value);
				}
			}
			if (error == null && refusedUploads.contains(r.key())) {
				error = errors.get(r.key());
			}
			if (error != null) {
				errors.put(r.key(), error);
			}
			else {
				errors.remove(r.key());
			}
			if (wrapper != null) {
				wrapper.addElementToTracker(r.key(), Boolean.valueOf(error != null));
			}
		}
	}

	// ---- repeated elements ----

	/** Adds another element of the row's attribute (with its empty children) after the row's element. */
	public WOActionResults addInstance() {
		Element added = document.createElement(row.attribute.systemValue());
		addEmptyChildren(row.attribute, added);
		row.parentElement.insertBefore(added, row.element.getNextSibling());
		rows = null;
		return null;
	}

	private void addEmptyChildren(XMLSchemaAttribute attribute, Element element) {
		NSArray children = attribute.sortedChildren();
		for (int i = 0; i < children.count(); i++) {
			XMLSchemaAttribute child = (XMLSchemaAttribute) children.objectAtIndex(i);
			if (child.systemValue() != null) {
				Element childElement = document.createElement(child.systemValue());
				element.appendChild(childElement);
				addEmptyChildren(child, childElement);
			}
		}
	}

	/** Removes the row's element (with what is below it); its faults and files are forgotten. */
	public WOActionResults removeInstance() {
		NodeList below = row.element.getElementsByTagName("*");
		NSMutableArray removed = new NSMutableArray(row.element);
		for (int i = 0; i < below.getLength(); i++) {
			removed.addObject(below.item(i));
		}
		for (int i = 0; i < removed.count(); i++) {
			String key = Integer.toString(removed.objectAtIndex(i).hashCode());
			errors.remove(key);
			if (wrapper != null) {
				wrapper.addElementToTracker(key, Boolean.FALSE);
			}
			if (wrapper instanceof AbstractContentWrapper) {
				((AbstractContentWrapper) wrapper).getExistingFilesTracker().remove(key);
			}
		}
		row.parentElement.removeChild(row.element);
		rows = null;
		return null;
	}

	// ---- data lists ----

	public String listItemName() {
		return listItem == null ? null : listItem.name(locale());
	}

	public String listItemValue() {
		return listItem == null ? null : listItem.value(locale());
	}
}
