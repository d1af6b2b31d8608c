package com.renrevia.services.wrappers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.im.exceptions.IMInvalidFileAttachmentException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.Task;
import com.renrevia.model.Workflow;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVSession;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Wraps one version (ContentText) of a document of a content channel while the content pages show,
 * edit, translate or review it: the XML document of the channel's response schema, the locale,
 * views, categories and user groups, display, review and event dates, priority, workflow and the
 * task it was opened from, and the search results and pages to go back to. ContentHelper saves a
 * new version from it.
 */
public class ContentWrapper extends AbstractContentWrapper {

	private static final long serialVersionUID = 1L;

	/** Schema type of the schema that describes the documents of a channel. */
	public static final String RESPONSE_SCHEMA_TYPE = "RESPONSE";

	/** The DOM user data key under which a document parsed by setXML holds its XMLSchema. */
	public static final String XML_SCHEMA_KEY = "contentwrapper.xmlschema";

	private ContentText contentText = null;
	private Content content = null;
	private ContentChannel schemaOwner = null;
	private XMLSchema xmlSchema = null;
	private Locale locale = null;
	private boolean editMode = false;
	private NSArray sites = null;
	private NSArray selectedCategoryTags = null;
	private NSArray selectedSecurityTags = null;
	private NSTimestamp displayStartDate = null;
	private NSTimestamp displayEndDate = null;
	private NSTimestamp displayReviewDate = null;
	private NSTimestamp eventStartDate = null;
	private NSTimestamp eventEndDate = null;
	private LookupCode priorityLevel = null;
	private Workflow workflow = null;
	private Task attachedTask = null;
	private boolean returnToInBox = false;
	private String previousPage = null;
	private boolean checkOutContent = false;
	private boolean saveAndContinue = false;
	private boolean isRevert = false;
	private boolean usingOlderVersion = false;
	private boolean yesClickForPublish = false;
	private boolean contentRecommendation = false;
	private boolean clientPassedInCategory = false;
	private Site defaultView = null;
	private ContentText parentContentText = null;
	private String comments = null;
	private ContentMetaDataWrapper contentMetaDataWrapper = null;
	private ContentRecommendationWrapper recommendationWrapper = null;
	private NSArray savedSearchResults = null;
	private ContentSearchWrapper contentSearchWrapper = null;
	private NSArray contentSearchResults = null;
	private NSArray previousResults = null;
	private Integer currentBatchIndex = null;
	private EOQualifier fetchEOQualifier = null;
	private boolean lookingForAlias = false;
	private boolean lookingForRelatedContent = false;
	private ContentWrapper originalContentWrapper = null;
	private LookupCode sortCode = null;
	private String pageResourceSelectorTitle = null;
	private boolean showDaysInQueue = false;
	private int customWYSIWYGHeightIncrement = 0;
	private String wrapperComponent = null;
	// What was assigned when editing started, to tell whether the changes affect the workflow.
	private NSArray originalSites = null;
	private NSArray originalCategoryTags = null;
	private NSArray originalSecurityTags = null;
	private boolean changesAffectWorkflow = false;

	public ContentWrapper() {
		super();
	}

	// The wrapped version

	public ContentText contentText() {
		return contentText;
	}

	/**
	 * Wraps the version: its document, channel, response schema, locale, assignments and dates.
	 * A version whose XML cannot be read leaves the previous document in place (logged); a
	 * failure reading the channel's response schema from the database is a CVDatabaseException.
	 */
	public void setContentText(ContentText value) throws CVDatabaseException {
		contentText = value;
		if (value == null) {
			return;
		}
		editMode = true;
		content = value.content();
		schemaOwner = (value.contentChannel() != null) ? value.contentChannel() : (content != null ? content.contentChannel() : null);
		locale = value.locale();
		workflow = (schemaOwner != null) ? schemaOwner.workflow() : null;
		sites = value.views();
		selectedCategoryTags = value.categories();
		selectedSecurityTags = value.userGroups();
		displayStartDate = value.displayStartDate();
		displayEndDate = value.displayEndDate();
		displayReviewDate = (NSTimestamp) value.valueForKey("reviewDate");
		eventStartDate = (NSTimestamp) value.valueForKey("eventStartDate");
		eventEndDate = (NSTimestamp) value.valueForKey("eventEndDate");
		priorityLevel = (LookupCode) value.valueForKey("priorityLevel");
		if (schemaOwner != null && value.editingContext() != null) {
			try {
				XMLSchemaAttribute root = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(value.editingContext(), RESPONSE_SCHEMA_TYPE, schemaOwner);
				xmlSchema = (root != null) ? root.schema() : null;
			} catch (RuntimeException e) {
				CVDatabaseException exception = new CVDatabaseException(e);
				exception.appendLogInfo("ContentWrapper.setContentText() no response schema for " + schemaOwner);
				throw exception;
			}
		}
		setXML(value.xml());
		initChangeWrapper();
	}

	/** Wraps an earlier version for viewing next to the latest one (revert view). */
	public void setOldVersionContentText(ContentText value, EOEditingContext ec, CVSession session) throws CVDatabaseException {
		try {
			ContentText local = (value.editingContext() == ec) ? value
					: (ContentText) EOUtilities.localInstanceOfObject(ec, value);
			setContentText(local);
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentWrapper.setOldVersionContentText() version " + value);
			throw exception;
		}
	}

	/** Wraps the published version of a document. */
	public void setPublishedContentText(ContentText value, EOEditingContext ec) throws CVDatabaseException {
		try {
			setContentText((value.editingContext() == ec) ? value
					: (ContentText) EOUtilities.localInstanceOfObject(ec, value));
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentWrapper.setPublishedContentText() version " + value);
			throw exception;
		}
	}

	public Content content() {
		if (content == null && contentText != null) {
			content = contentText.content();
		}
		return content;
	}

	/** The document a new version belongs to (a new translation of an existing document). */
	public void setContent(Content value) {
		content = value;
		if (value != null && schemaOwner == null) {
			schemaOwner = value.contentChannel();
		}
	}

	/** True while the wrapper holds a document that is not saved yet. */
	public boolean isNew() {
		return contentText == null;
	}

	/** True when an existing version is edited (false while a new document is composed). */
	public boolean editMode() {
		return editMode;
	}

	public void setEditMode(boolean value) {
		editMode = value;
	}

	// Channel and schema

	public ContentChannel schemaOwner() {
		return schemaOwner;
	}

	public void setSchemaOwner(ContentChannel value) {
		schemaOwner = value;
		if (workflow == null && value != null) {
			workflow = value.workflow();
		}
	}

	public String contentChannelName(Locale aLocale) {
		return schemaOwner == null ? null : schemaOwner.name(aLocale);
	}

	public XMLSchema xmlSchema() {
		return xmlSchema;
	}

	public void setXMLSchema(XMLSchema value) {
		xmlSchema = value;
	}

	public boolean channelAllowsCheckedOut() {
		return schemaOwner != null && schemaOwner.checkoutEnabled();
	}

	public boolean channelHasMetaData() {
		return schemaOwner != null && schemaOwner.hasMetaDataSchema();
	}

	/** The workflow of the document: as set, or else the channel's. */
	public Workflow getWorkflow() {
		if (workflow == null && schemaOwner != null) {
			workflow = schemaOwner.workflow();
		}
		return workflow;
	}

	public void setWorkflow(Workflow value) {
		workflow = value;
	}

	// The document

	/**
	 * Replaces the document with the parsed XML, which holds the wrapper's schema under
	 * XML_SCHEMA_KEY (the document stays when the XML is unreadable).
	 */
	public void setXML(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		try {
			document = DOMHelper.stringToDocument(xml, true);
			document.setUserData(XML_SCHEMA_KEY, xmlSchema, null);
		} catch (Exception e) {
			logger.error("ContentWrapper.setXML() unreadable XML of " + contentText, e);
		}
	}

	/**
	 * Adds to the element an empty child element for each attribute below the schema attribute, in
	 * sort order, and so on down the tree: the skeleton of a new document.
	 */
	public void initXmlForAttribute(XMLSchemaAttribute attribute, Element element) {
		NSArray children = sortedChildren(attribute);
		for (int i = 0; i < children.count(); i++) {
			XMLSchemaAttribute child = (XMLSchemaAttribute) children.objectAtIndex(i);
			if (child.systemValue() == null) {
				continue;
			}
			Element childElement = element.getOwnerDocument().createElement(child.systemValue());
			element.appendChild(childElement);
			initXmlForAttribute(child, childElement);
		}
	}

	/**
	 * Like initXmlForAttribute, but takes each element's values from the source element (the
	 * document being translated): repeated elements are repeated, and text is copied.
	 */
	public void initXMLForAttributeWithSourceDocument(XMLSchemaAttribute attribute, Element destination, Element source) {
		NSArray children = sortedChildren(attribute);
		for (int i = 0; i < children.count(); i++) {
			XMLSchemaAttribute child = (XMLSchemaAttribute) children.objectAtIndex(i);
			String name = child.systemValue();
			if (name == null) {
				continue;
			}
			NSMutableArray sources = new NSMutableArray();
			if (source != null) {
				NodeList nodes = source.getChildNodes();
				for (int j = 0; j < nodes.getLength(); j++) {
					Node node = nodes.item(j);
					if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
						sources.addObject(node);
					}
				}
			}
			int copies = Math.max(1, sources.count());
			for (int j = 0; j < copies; j++) {
				Element sourceChild = (j < sources.count()) ? (Element) sources.objectAtIndex(j) : null;
				Element childElement = destination.getOwnerDocument().createElement(name);
				destination.appendChild(childElement);
				NSArray grandChildren = child.children();
				if (grandChildren == null || grandChildren.count() == 0) {
					if (sourceChild != null) {
						childElement.setTextContent(sourceChild.getTextContent());
					}
				} else {
					initXMLForAttributeWithSourceDocument(child, childElement, sourceChild);
				}
			}
		}
	}

	private static NSArray sortedChildren(XMLSchemaAttribute attribute) {
		NSArray children = (attribute == null) ? null : attribute.children();
		if (children == null || children.count() == 0) {
			return NSArray.EmptyArray;
		}
		NSMutableArray sorted = new NSMutableArray(children);
		java.util.Collections.sort(sorted, new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				Integer x = ((XMLSchemaAttribute) a).sortOrder();
				Integer y = ((XMLSchemaAttribute) b).sortOrder();
				return Integer.compare(x == null ? Integer.MAX_VALUE : x.intValue(), y == null ? Integer.MAX_VALUE : y.intValue());
			}
		});
		return sorted;
	}

	// Metadata

	/** Prepares the metadata document of the content record for editing. */
	public void initMetaData() {
		contentMetaDataWrapper = new ContentMetaDataWrapper(content());
	}

	public ContentMetaDataWrapper contentMetaDataWrapper() {
		return contentMetaDataWrapper;
	}

	public void setMetaDataDocument(Document value) {
		if (contentMetaDataWrapper == null) {
			initMetaData();
		}
		contentMetaDataWrapper.setDocument(value);
	}

	// Locale, assignments and dates

	public Locale locale() {
		if (locale == null && contentText != null) {
			locale = contentText.locale();
		}
		return locale;
	}

	public void setLocale(Locale value) {
		locale = value;
	}

	/** The views the document is shown in. */
	public NSArray sites() {
		return sites;
	}

	public void setSites(NSArray value) {
		sites = value;
		noteChange(originalSites, value, schemaOwner != null && schemaOwner.viewsAffectsWorkflow());
	}

	public NSArray selectedCategoryTags() {
		return selectedCategoryTags;
	}

	public void setSelectedCategoryTags(NSArray value) {
		selectedCategoryTags = value;
		noteChange(originalCategoryTags, value, schemaOwner != null && schemaOwner.categoriesAffectsWorkflow());
	}

	public NSArray selectedSecurityTags() {
		return selectedSecurityTags;
	}

	public void setSelectedSecurityTags(NSArray value) {
		selectedSecurityTags = value;
		noteChange(originalSecurityTags, value, schemaOwner != null && schemaOwner.userGroupsAffectsWorkflow());
	}

	/** The view a new document starts in. */
	public Site defaultView() {
		return defaultView;
	}

	public void setDefaultView(Site value) {
		defaultView = value;
	}

	/** Whether the page that opened the form chose the categories already. */
	public boolean clientPassedInCategory() {
		return clientPassedInCategory;
	}

	public void setClientPassedInCategory(boolean value) {
		clientPassedInCategory = value;
	}

	public NSTimestamp displayStartDate() {
		return displayStartDate;
	}

	public void setDisplayStartDate(NSTimestamp value) {
		displayStartDate = value;
	}

	public NSTimestamp displayEndDate() {
		return displayEndDate;
	}

	public void setDisplayEndDate(NSTimestamp value) {
		displayEndDate = value;
	}

	public NSTimestamp displayReviewDate() {
		return displayReviewDate;
	}

	public void setDisplayReviewDate(NSTimestamp value) {
		displayReviewDate = value;
	}

	public NSTimestamp eventStartDate() {
		return eventStartDate;
	}

	public void setEventStartDate(NSTimestamp value) {
		eventStartDate = value;
	}

	public NSTimestamp eventEndDate() {
		return eventEndDate;
	}

	public void setEventEndDate(NSTimestamp value) {
		eventEndDate = value;
	}

	/**
	 * The priority of the document (a lookup code), as set or as saved with the version;
	 * CVDatabaseException when the saved priority cannot be fetched.
	 */
	public LookupCode priorityLevel(EOEditingContext ec) throws CVDatabaseException {
		if (priorityLevel == null && contentText != null) {
			try {
				priorityLevel = (LookupCode) contentText.valueForKey("priorityLevel");
			} catch (RuntimeException e) {
				CVDatabaseException exception = new CVDatabaseException(e);
				exception.appendLogInfo("ContentWrapper.priorityLevel() unable to fetch the priority of " + contentText);
				throw exception;
			}
		}
		return priorityLevel;
	}

	public LookupCode priorityLevel() {
		return priorityLevel;
	}

	public void setPriorityLevel(LookupCode value) {
		priorityLevel = value;
	}

	/** The comments entered for this version; without any, those of its latest history entry. */
	public String comments() {
		if (comments == null && contentText != null) {
			NSArray history = (NSArray) contentText.valueForKey("contentHistories");
			for (int i = (history == null ? 0 : history.count()); i > 0;) {
				ContentHistory entry = (ContentHistory) history.objectAtIndex(--i);
				String text = (String) entry.valueForKey("comments");
				if (text != null && text.trim().length() > 0) {
					return text;
				}
			}
		}
		return comments;
	}

	public void setComments(String value) {
		comments = value;
	}

	// Changes that restart the workflow

	/** Remembers the current views, categories and user groups as the unchanged state. */
	public void initChangeWrapper() {
		originalSites = (sites != null) ? new NSArray(sites) : NSArray.EmptyArray;
		originalCategoryTags = (selectedCategoryTags != null) ? new NSArray(selectedCategoryTags) : NSArray.EmptyArray;
		originalSecurityTags = (selectedSecurityTags != null) ? new NSArray(selectedSecurityTags) : NSArray.EmptyArray;
		changesAffectWorkflow = false;
	}

	/** Starts counting changes again (the form sets all assignments afresh after this). */
	public void resetChangeStatus() {
		changesAffectWorkflow = false;
	}

	private void noteChange(NSArray original, NSArray now, boolean affectsWorkflow) {
		if (original == null || !affectsWorkflow) {
			return;
		}
		NSArray current = (now == null) ? NSArray.EmptyArray : now;
		if (current.count() != original.count() || !current.containsAll(original)) {
			changesAffectWorkflow = true;
		}
	}

	/** True when views, categories or user groups changed that the channel's workflow depends on. */
	public boolean contentHasChangesThatAffectWorklow() {
		return changesAffectWorkflow;
	}

	/** Whether the attribute page marks the assignments that send the document back into the workflow. */
	public boolean showAffectsWorkflowLegend() {
		return editMode && schemaOwner != null && schemaOwner.hasWorkflow();
	}

	// Editing session state

	public boolean checkOutContent() {
		return checkOutContent;
	}

	/** Records that this edit checked the document out (to check it in again on save or cancel). */
	public void setCheckOutContent(boolean value) {
		checkOutContent = value;
	}

	public void setSaveAndContinue(boolean value) {
		saveAndContinue = value;
	}

	public boolean isRevert() {
		return isRevert;
	}

	public void setIsRevert(boolean value) {
		isRevert = value;
	}

	public boolean isUsingOlderVersion() {
		return usingOlderVersion;
	}

	public void setUsingOlderVersion(boolean value) {
		usingOlderVersion = value;
	}

	/** Whether the publish confirmation was answered with yes. */
	public boolean isYesClickForPublish() {
		return yesClickForPublish;
	}

	public void setYesClickForPublish(boolean value) {
		yesClickForPublish = value;
	}

	public Task attachedTask() {
		return attachedTask;
	}

	/** The task (workflow, change or translation task) the document was opened from. */
	public void setAttachedTask(Task value) {
		attachedTask = value;
	}

	public boolean returnToInBox() {
		return returnToInBox;
	}

	public void setReturnToInBox(boolean value) {
		returnToInBox = value;
	}

	/** Name of the page to go back to. */
	public String previousPage() {
		return previousPage;
	}

	public void setPreviousPage(String value) {
		previousPage = value;
	}

	/** The version a message replies to (discussion channels). */
	public ContentText parentContentText() {
		return parentContentText;
	}

	public void setParentContentText(ContentText value) {
		parentContentText = value;
	}

	public int customWYSIWYGHeightIncrement() {
		return customWYSIWYGHeightIncrement;
	}

	public void setCustomWYSIWYGHeightIncrement(int value) {
		customWYSIWYGHeightIncrement = value;
	}

	// Recommendations

	public boolean contentRecommendation() {
		return contentRecommendation;
	}

	/** Marks the document as written for a recommendation. */
	public void setContentRecommendation(boolean value) {
		contentRecommendation = value;
	}

	public ContentRecommendationWrapper getRecommendationWrapper() {
		return recommendationWrapper;
	}

	public void setRecommendationWrapper(ContentRecommendationWrapper value) {
		recommendationWrapper = value;
	}

	public NSArray getSavedSearchResults() {
		return savedSearchResults;
	}

	public void setSavedSearchResults(NSArray value) {
		savedSearchResults = value;
	}

	// Searches and result lists

	public ContentSearchWrapper contentSearchWrapper() {
		return contentSearchWrapper;
	}

	public void setContentSearchWrapper(ContentSearchWrapper value) {
		contentSearchWrapper = value;
	}

	/** Name of the component that shows the search pages (set by the page that searches). */
	public String wrapperComponent() {
		return wrapperComponent;
	}

	public void setWrapperComponent(String value) {
		wrapperComponent = value;
	}

	public NSArray contentSearchResults() {
		return contentSearchResults;
	}

	/** The results to list; with append they are added to the results already held (each once). */
	public void setContentSearchResults(NSArray value, boolean append) {
		if (!append || contentSearchResults == null) {
			contentSearchResults = value;
			return;
		}
		NSMutableArray all = new NSMutableArray(contentSearchResults);
		for (int i = 0; value != null && i < value.count(); i++) {
			if (!all.containsObject(value.objectAtIndex(i))) {
				all.addObject(value.objectAtIndex(i));
			}
		}
		contentSearchResults = all;
	}

	/** Takes the record with the given id out of the results (it was deleted or changed in bulk). */
	public void removeSearchResultByRecordID(String recordID) {
		if (contentSearchResults == null || recordID == null) {
			return;
		}
		NSMutableArray remaining = new NSMutableArray();
		for (int i = 0; i < contentSearchResults.count(); i++) {
			Object result = contentSearchResults.objectAtIndex(i);
			String id = (result instanceof com.renrevia.model.AbstractEO) ? ((com.renrevia.model.AbstractEO) result).guid() : null;
			if (!recordID.equals(id)) {
				remaining.addObject(result);
			}
		}
		contentSearchResults = remaining;
	}

	public NSArray previousResults() {
		return previousResults;
	}

	public void setPreviousResults(NSArray value) {
		previousResults = value;
	}

	public Integer getCurrentBatchIndex() {
		return currentBatchIndex;
	}

	public void setCurrentBatchIndex(Integer value) {
		currentBatchIndex = value;
	}

	/** The qualifier the result list fetches its records with. */
	public EOQualifier getFetchEOQualifier() {
		return fetchEOQualifier;
	}

	public void setFetchEOQualifier(EOQualifier value) {
		fetchEOQualifier = value;
	}

	public boolean getLookingForAlias() {
		return lookingForAlias;
	}

	public void setLookingForAlias(boolean value) {
		lookingForAlias = value;
	}

	public boolean getLookingForRelatedContent() {
		return lookingForRelatedContent;
	}

	public void setLookingForRelatedContent(boolean value) {
		lookingForRelatedContent = value;
	}

	/** The wrapper of the document related content or an alias is being searched for. */
	public ContentWrapper getOriginalContentWrapper() {
		return originalContentWrapper;
	}

	public void setOriginalContentWrapper(ContentWrapper value) {
		originalContentWrapper = value;
	}

	public LookupCode sortCode() {
		return sortCode;
	}

	public void setSortCode(LookupCode value) {
		sortCode = value;
	}

	/** Resource key of the title of the result list. */
	public String pageResourceSelectorTitle() {
		return pageResourceSelectorTitle;
	}

	public void setPageResourceSelectorTitle(String value) {
		pageResourceSelectorTitle = value;
	}

	public boolean showDaysInQueue() {
		return showDaysInQueue;
	}

	public void setShowDaysInQueue(boolean value) {
		showDaysInQueue = value;
	}

	// Attachments

	/**
	 * A wrapper of the version (in the version's editing context) for a background job, with the
	 * names of the files its document refers to registered, so that they are copied with the next
	 * version. Fails when a file does not match the configured upload formats.
	 */
	public static ContentWrapper createNewContentWrapperWithContextAndCheckFileAttachment(ContentText version, CVConfigurationManager configManager)
			throws IMInvalidFileAttachmentException, CVXMLException, CVDatabaseException {
		String fileFormat = (configManager != null)
				? configManager.valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT")) : null;
		if (contentTextHasInvalidAttachment(version, fileFormat)) {
			throw new IMInvalidFileAttachmentException("This ContentText has invalid file attachments " + version);
		}
		ContentWrapper wrapper = new ContentWrapper();
		wrapper.setContentText(version);
		if (version.xml() != null && wrapper.document() == null) {
			throw new CVXMLException("ContentWrapper: unreadable XML of " + version);
		}
		if (wrapper.document() != null) {
			NSArray fileNames = attachmentFileNames(wrapper.document(), version);
			for (int i = 0; i < fileNames.count(); i++) {
				String[] entry = (String[]) fileNames.objectAtIndex(i);
				if ("true".equals(entry[1])) {
					wrapper.addToSecuredFileNameArray(entry[0]);
				} else {
					wrapper.addToFileNameArray(entry[0]);
				}
			}
		}
		return wrapper;
	}

	/**
	 * True when a file the version's document refers to does not match the allowed file formats
	 * (a comma or space separated list of extensions; an empty list allows every file).
	 */
	public static boolean contentTextHasInvalidAttachment(ContentText version, String fileFormat) throws CVDatabaseException {
		String xml;
		try {
			xml = (version == null) ? null : version.xml();
		} catch (RuntimeException e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("ContentWrapper.contentTextHasInvalidAttachment() unable to read the XML of " + version);
			throw exception;
		}
		if (xml == null || fileFormat == null || fileFormat.trim().length() == 0) {
			return false;
		}
		NSMutableArray allowed = new NSMutableArray();
		String[] formats = fileFormat.toLowerCase().split("[,;\\s]+");
		for (int i = 0; i < formats.length; i++) {
			String format = formats[i].startsWith(".") ? formats[i].substring(1) : formats[i];
			if (format.length() > 0) {
				allowed.addObject(format);
			}
		}
		try {
			NSArray files = attachmentFileNames(DOMHelper.stringToDocument(xml, true), version);
			for (int i = 0; i < files.count(); i++) {
				String name = ((String[]) files.objectAtIndex(i))[0].toLowerCase();
				int dot = name.lastIndexOf('.');
				if (dot < 0 || !allowed.containsObject(name.substring(dot + 1))) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.error("ContentWrapper.contentTextHasInvalidAttachment() unreadable XML of " + version, e);
		}
		return false;
	}

	/** Whether the version's document refers to files (its file attributes have values). */
	static boolean hasAttachments(ContentText version) {
		if (version == null || version.xml() == null) {
			return false;
		}
		try {
			return attachmentFileNames(DOMHelper.stringToDocument(version.xml(), true), version).count() > 0;
		} catch (Exception e) {
			logger.error("ContentWrapper.hasAttachments() unreadable XML of " + version, e);
			return false;
		}
	}

	/** The file names ([name, "true"|"false" for secured]) of the file attributes in the document. */
	private static NSArray attachmentFileNames(Document doc, ContentText version) {
		NSMutableArray result = new NSMutableArray();
		ContentChannel channel = version.contentChannel();
		NSArray attributes = (channel != null) ? channel.allAttributesForChannel() : null;
		for (int i = 0; attributes != null && i < attributes.count(); i++) {
			XMLSchemaAttribute attribute = (XMLSchemaAttribute) attributes.objectAtIndex(i);
			if (!attribute.isFile() || attribute.systemValue() == null) {
				continue;
			}
			NodeList nodes = doc.getElementsByTagName(attribute.systemValue());
			for (int j = 0; j < nodes.getLength(); j++) {
				String name = nodes.item(j).getTextContent();
				if (name != null && name.trim().length() > 0) {
					result.addObject(new String[] { name.trim(), String.valueOf(attribute.isSecuredFileResource()) });
				}
			}
		}
		return result;
	}
}
