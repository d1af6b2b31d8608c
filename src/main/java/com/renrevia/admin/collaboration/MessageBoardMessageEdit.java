/*
 * Backs an admin page that shows, creates and edits one message-board message or FAQ question,
 * choosing wording, permissions and navigation by whether the bound content channel equals the
 * talkback channel or the FAQ channel. A caller first sets the channel and parent topic, through
 * useWrapper or setContentChannelAndParent, and then calls setMessage for an existing record or
 * newContentText for a new one. Saving checks the validation wrapper, creates the Content and
 * ContentText pair when new, stores the edited XML document with its index text, publishes or
 * unpublishes, re-parents FAQ questions, and commits the session's default editing context,
 * reverting it on any failure. Every page action reads and writes the same editing context and the
 * cached channel, schema and locale values held in the fields.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.content.ContentLocalizeForm;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.foundation.xml.XPathHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.IThreadedMessage;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>Title: MessageBoardMessageEdit.java</p>
 * <p>Description: Handles saving and
 *   editing of a XMLRecord.
 * </p>
 */
public class MessageBoardMessageEdit extends AdminBasePage implements INavigationForm , IWrappedBasePage {


	/**********************
	 * public variables
	 *********************/

	public ContentText faqTopic;
	/**
	 * Bound to the FAQ topic selector and preset to the parent topic; save re-parents FAQ content
	 * under it, or removes the parent when it is null, and showPublishButton hides publishing for
	 * FAQs while it is null.
	 */
	public ContentText selectedfaqTopic;

    //wrappers
	public ContentText editMessage;
	/**
	 * DOM tree the form edits: parsed from the record's XML in setMessage or created empty in
	 * newContentText; save indexes it and serializes it back into the record.
	 */
	public Document editingDocument;
    /**
     * Publish state the page wants; save publishes or unpublishes to match it, and publishMessage
     * and unpublishMessage update it only after their commit succeeds.
     */
    public boolean isPublished;
	public boolean errorTitle;
	public boolean errorDescription;

	//bindings available
	public boolean editMode = false;
	/** The talkback edit page of a record (ContentTalkBackEditMessage), whose list page save and cancel return to. */
	public IThreadedMessage threadedMessage = null;

	/***********************
	 * private variables
	 **********************/

	private boolean _isNew;

	// faq page vars
	private ContentText _parentContentText;
	/**
	 * Every isMessage and isFaq call compares this with a looked-up channel, so it must be set
	 * before either is used.
	 */
	private ContentChannel _contentChannel;
	private Content _rootParent = null;
	private ContentChannel _faqChannel = null;
	private ContentChannel _talkBackChannel = null;
	private XMLSchemaAttribute _rootSchemaAttribute;

	// Localization
	private NSArray _locales = null;
	public Locale locale = null;
	/**
	 * Caches localized peers keyed by locale; only non-null results are stored, so a locale with
	 * no translation is fetched again on each call.
	 */
	private NSMutableDictionary contentTable = new NSMutableDictionary();
	/**
	 * validate passes only when this wrapper's tracker reports no faults.
	 */
	public ContentWrapper wrapperForValidatingForm = new ContentWrapper();
	private NSArray _topicList = null;

	/**
	 * Serves both as the prefix of log messages and as the component name given to
	 * CVSecurityProvider.authorize.
	 */
	private static final String _className = "MessageBoardMessageEdit";

	/***********************
	 * Constructors
	 **********************/
	public MessageBoardMessageEdit(WOContext context) {
		super(context);
	}

	/**********************
	 * public methods
	 *********************/
	public XMLSchemaAttribute rootSchemaAttribute() {
		// Fetched lazily for the "RESPONSE" schema type owned by the current channel; after a
		// failure the field stays null and the lookup is tried again on the next call.
		if (_rootSchemaAttribute == null) {
			try {
				_rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(), "RESPONSE", _contentChannel);
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, _className + ".rootSchemaAttribute() Unable to generate rootSchemaAttribute");
			}
		}
		return _rootSchemaAttribute;
	}

    /**
     * Returns a resource key rather than text; a channel that is neither talkback nor FAQ yields
     * null.
     */
    public String pageTitleResource() {
        String result = null;
        if(isMessage()) {
            result = "MESSAGEBOARDMESSAGEEDIT_TITLE_READONLY";
        }
        else if(isFaq()) {
            result = "COLLABORATIONEDIT_FAQ_TITLE_READONLY";
        }
        return result;
    }

    public String pageTitleEditResource() {
        String result = null;
        if(isMessage()) {
            result = "MESSAGEBOARDMESSAGEEDIT_TITLE_EDIT";
        }
        else if(isFaq()) {
            result = "COLLABORATIONEDIT_FAQ_TITLE_EDIT";
        }
        return result;
    }

    public String saveLabel() {
        String result = null;
        if(isMessage()) {
            result = "MESSAGEBOARDMESSAGEEDIT_SAVE_LABEL";
        }
        else if(isFaq()) {
            result = "COLLABORATIONEDIT_FAQQUESTION_SAVE_LABEL";
        }
        return result;
    }

    /**
     * Authorization is asked for this class name plus an action name that depends on the channel;
     * any other channel is refused.
     */
    public boolean canModifyMessage() {
        boolean result = false;
        if(isMessage()) {
            result = CVSecurityProvider.authorize((CVSession)session(), _className, "canModifyMessage");
        }
        else if(isFaq()) {
            result = CVSecurityProvider.authorize((CVSession)session(), _className, "canModifyFAQQuestion");
        }
        return result;
    }

    public boolean canDeleteMessage() {
        boolean result = false;
        if(isMessage()) {
            result = CVSecurityProvider.authorize((CVSession)session(), _className, "canDeleteMessage");
        }
        else if(isFaq()) {
            result = CVSecurityProvider.authorize((CVSession)session(), _className, "canDeleteFAQQuestion");
        }
        return result;
    }

    /**
     * Unlike modify and delete, moderation uses one permission whatever the channel.
     */
    public boolean canModerateMessage() {
        return CVSecurityProvider.authorize((CVSession)session(), _className, "canModerateMessage");
    }

	public void useEditMode(boolean value) {
		editMode = value;
	}

	public void editAction() {
		editMode = true;
	}

	/**
	 * <p>Use this method to tell this page a content record to edit
	 * @param message
	 */
	 public void setMessage(ContentText message) {
		try {
			editMessage = message;
            // Without XML the document keeps whatever value it already had.
            if ( editMessage != null && editMessage.xml() != null ) {
                editingDocument = DOMHelper.stringToDocument(editMessage.xml(), true);
            }
			// Marks the record as existing, so save updates it instead of creating new objects.
			isPublished = editMessage.isPublished();
			_isNew = false;
		} catch ( Throwable e ) {
			ExceptionLogWriter.logException(e, _className + ".setMessage() message=" + message);
		}
	}

	/**
	 * <p>Use this method to tell this page a new content record to create
	 * @param parentContentText
	 */
	public void newContentText(ContentText parentContentText) {
		// The parent is kept so save can hang the new Content under the parent's Content.
		_parentContentText = parentContentText;
		editingDocument = DOMHelper.createDocument(true);
		selectedfaqTopic = _parentContentText; // set the combo to the parent content
		isPublished = false;
		_isNew = true;
	}

	/**
	 * Also resets the topic selector to the given topic.
	 */
	public void setContentChannelAndParent(ContentChannel contentChannel, ContentText topic) {
		_contentChannel = contentChannel;
		_parentContentText = topic;
		selectedfaqTopic = _parentContentText; // set the combo to the parent content
	}

	/**
	 * Messages can always be published; an FAQ question only once a topic is selected.
	 */
	public boolean showPublishButton() {
		boolean result = false;
		if(isMessage()) {
			result = true;
		}
		else if(isFaq()) {
			if(selectedfaqTopic != null) {
				result = true;
			}
		}

		return result;
	}

	public Content rootParentContent() {
		// Cached on first use: an existing message gives its content's root parent, a new one
		// gives the parent's content directly; a value cached before setMessage is not recomputed.
		if ( _rootParent == null ) {
			// build it
			if ( editMessage != null ) {
				Content content = editMessage.content();
				_rootParent = content.rootParent();
			} else if ( _parentContentText != null ) {
				_rootParent = _parentContentText.content();
			}
		}
		return _rootParent;
	}


	public String userName() {
		StringBuffer sb = new StringBuffer();
		UserInformation user = null;
		// An existing record names its own author, a new one the signed-in user; with no user the
		// result is an empty string.
		if ( !_isNew ) {
			user = editMessage.userInformation();
		} else {
			user = ((CVSession) session()).activeUser();
		}

		if ( user != null ) {
			sb.append(user.firstName());
			sb.append(" ");
			sb.append(user.lastName());
		}
		return sb.toString();
	}


	public void publishMessage() {
		if (editMessage!=null) {
			try{
				// Publishes every ContentText of the record's content with the current time, then
				// commits them all in one saveChanges; any failure reverts the whole editing
				// context.
				NSArray childrenList = editMessage.content().contentTextList();
                for ( int i = 0; i < childrenList.count(); i++) {
                    ContentText next = (ContentText)childrenList.objectAtIndex(i);
                    next.setPublishDate(new NSTimestamp());
                    next.publishRecord(true, false);
                }
				cvSession().defaultEditingContext().saveChanges();
                isPublished = true;
            }
			catch (Throwable thrownCondition) {
				ExceptionLogWriter.logException( thrownCondition, _className+".publishMessage(). Unable to publish Message");
				cvSession().defaultEditingContext().revert();
			}
		}
	}

	public void unpublishMessage() {
		if (editMessage!=null) {
			try{
                // Then we unpublish all the published children(languages) of this content record
            	NSArray childrenList = editMessage.content().contentTextList();
                for ( int i = 0; i < childrenList.count(); i++) {
                    ContentText next = (ContentText)childrenList.objectAtIndex(i);
					// The date is cleared on every child, but only published or pending versions
					// are unpublished.
					next.setPublishDate(null);
                	if(next.isPublished() || next.isPending()) {
	                    next.unpublishThisVersion();
                    }
                }

				cvSession().defaultEditingContext().saveChanges();
                isPublished = false;
            }
			catch (Throwable thrownCondition) {
				ExceptionLogWriter.logException( thrownCondition, _className+".unpublishMessage(). Unable to unpublish Message");
				cvSession().defaultEditingContext().revert();
			}
		}
	}

	private ContentChannel talkBackChannel() {
		// Looked up once and cached; on failure it stays null and is fetched again next time.
		if (_talkBackChannel==null) {
			try {
				_talkBackChannel = ContentChannel.talkback(cvSession().defaultEditingContext());
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "MessageTreeLine.talkBackChannel() Problem fetching talkback contentChannel.");
			}
		}
		return _talkBackChannel;
	}

	private ContentChannel faqChannel() {
		// Cached in the same way as the talkback channel.
		if ( _faqChannel == null ) {
			try {
				_faqChannel = ContentChannel.faq(cvSession().defaultEditingContext());
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "MessageTreeLine.faqChannel() Problem fetching talkback contentChannel.");
			}
		}
		return _faqChannel;
	}

	public boolean isMessage() {
		boolean result = false;
		// Compares the bound channel with the talkback channel looked up in the session's editing
		// context.
		if(_contentChannel.equals(talkBackChannel())) {
			result = true;
		}
		return result;
	}

    public boolean isFaq() {
        boolean result = false;
        if(_contentChannel.equals(faqChannel())) {
            result = true;
        }
        return result;
    }

    /**
     * Returns null after a successful save in edit mode, leaving the user on this page in
     * read-only view.
     */
    public WOComponent doSave() {
        WOComponent nextPage = null;
        if(save()) {
            // Order matters: edit mode wins over any return page, then a threaded-message caller,
            // then the list page for the channel; a failed save returns null and stays on the
            // page.
            if(editMode) {
                editMode = false;
            }
            else if(threadedMessage != null) {
                nextPage = (WOComponent) threadedMessage.previousPage();
            }
            else if(isMessage()) {
                // Requires a parent topic, because rootParent dereferences it.
                nextPage = (MessageBoardMessages)pageWithName("MessageBoardMessages");
                ((MessageBoardMessages)nextPage).useContentChannelAndContentText(null , rootParent());
            }
            else if(isFaq()) {
                nextPage = (CollaborationContentList)pageWithName("CollaborationContentList");
                ((CollaborationContentList)nextPage).useContentChannelAndContentText(faqChannel(), _parentContentText);

            }
        }
        return nextPage;
    }

    /**
     * Returns true only when validation passes and the commit succeeds; any exception reverts the
     * editing context and returns false.
     */
    private boolean save() {
		boolean retValue = true;
		if(validate()) {
			try {
				// A new record needs a Content linked to the channel, the parent's Content, the
				// active locale, user and site root, plus a ContentText with the null security tag
				// attached to that Content.
				if ( _isNew ) {
					Content content = new Content();
					cvSession().defaultEditingContext().insertObject(content);
					content.addObjectToBothSidesOfRelationshipWithKey(_contentChannel, Content.contentChannelKey());
					content.addObjectToBothSidesOfRelationshipWithKey(_parentContentText.content(), Content.parentKey());
					content.addObjectToBothSidesOfRelationshipWithKey( ((CVSession)session()).activeLocale(),Content.localeKey());
					content.setUserInformation(((CVSession)session()).activeUser());
					content.addObjectToBothSidesOfRelationshipWithKey(((CVSession)session()).activeSite().rootParent(), Content.ownerSiteKey());

					editMessage = new ContentText();
					cvSession().defaultEditingContext().insertObject(editMessage);
					editMessage.addObjectToBothSidesOfRelationshipWithKey(Tag.nullSecurityTag(cvSession().defaultEditingContext()), ContentText.userGroupsKey());
					editMessage.addObjectToBothSidesOfRelationshipWithKey(content, ContentText.contentKey());
				}
				// Locale and author are reset to the active session's on every save, edits
				// included.
				editMessage.addObjectToBothSidesOfRelationshipWithKey(((CVSession)session()).activeLocale(), ContentText.localeKey());
				editMessage.setUserInformation(((CVSession)session()).activeUser());
				// Index the text in the schema
				editMessage.setIndexMasterIdentifiers(indexMasterIdentifiers(rootSchemaAttribute().schema(), editingDocument));
				editMessage.setXml(DOMHelper.printOmitXMLDeclaration(editingDocument));

				editMessage.setPriority(LookupCode.defaultPriorityCode(cvSession().defaultEditingContext()));

                editMessage.copyDatafromContentRecord(editMessage.content());

                ContentTextPub contentTextPub = null;
                // A checked box publishes this version; otherwise a published or pending version
                // is unpublished.
                if(isPublished) {
                	// Publish this contentText
		            contentTextPub = editMessage.publishRecord(true, false);
                }
            	else {
					if(editMessage.isPublished() || editMessage.isPending()) {
		                editMessage.unpublishThisVersion();
	                }
                }

				// FAQ questions are moved under the selected topic, or detached from their parent
				// when none is selected, and always flagged as answered.
				if(isFaq()) {
					Content content = editMessage.content();
					if(selectedfaqTopic != null) {
						content.addObjectToBothSidesOfRelationshipWithKey(selectedfaqTopic.content(), Content.parentKey());
					}
					else {
						// No parent topic: remove the existing parent relationship.
						Content parentToBeRemoved = content.parent();
						if(parentToBeRemoved != null) {
							content.removeObjectFromBothSidesOfRelationshipWithKey(parentToBeRemoved, Content.parentKey());
						}
					}
					editMessage.setAnswered(AbstractEO.yes());
				}

                // The publish date is stamped only when publishing produced a record and the entry
                // is new or undated, so a republished entry keeps its first date; an unpublished
                // entry always loses its date.
                if (contentTextPub!=null && isPublished && (_isNew || editMessage.publishDate()==null) ) {
                    editMessage.setPublishDate(new NSTimestamp());
                }
                else if (!isPublished) {
                    editMessage.setPublishDate(null);
                }

				cvSession().defaultEditingContext().saveChanges();
				// Cleared only after a successful commit, so a failed first save is still treated
				// as new.
				_isNew = false;
				retValue = true;
			} catch (Throwable t) {
				ExceptionLogWriter.logException( t, _className+".save()" );
				cvSession().defaultEditingContext().revert();
				retValue = false;
			}
		}
		else {
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Returns true when the tracker reports no faults.
	 */
	private boolean validate() {
		boolean retValue = false;
		retValue = wrapperForValidatingForm.trackerHasFaults();
		return !retValue;
	}

	/**
	 * <p>Indexes the documents which contain master identifiers
	 * for use in the text index. It returns
	 * a space separated list of text values.</p>
	 * @param xmlSchema the XMLSchema this document conforms to
	 * @param doc the xml document to index
	 * @return a String representation of the text values contained in the document
	 */
	public static String indexMasterIdentifiers(XMLSchema xmlSchema, Document doc) {
		// Joins the text of every element matched by the XPath of each master-identifier
		// attribute, with single spaces and skipping empty text; matches "Hello" and "World" give
		// "Hello World". A missing schema or document, or a schema without attributes, is logged
		// and gives the fallback, and after an exception the text gathered so far is returned.
		StringBuffer sb = new StringBuffer();
		try {
			NSArray schemaAttributes = null;
			if(xmlSchema!=null) {
				schemaAttributes = xmlSchema.schemaAttributes();
			}
			if ((schemaAttributes!=null) && (schemaAttributes.count()>0) && (doc!=null)) {
				for (int scan=0; scan < schemaAttributes.count(); scan++) {
					XMLSchemaAttribute sa = ((XMLSchemaAttribute) schemaAttributes.objectAtIndex(scan));
                    if(sa.isMasterIdentifier()) {
                        NodeList nl = XPathHelper.findNodesUsingExpression(sa.xpath(), doc);
                        if (nl.getLength()>0) {
                            for (int nodeScan=0; nodeScan<nl.getLength(); nodeScan++) {
                                String textToWrite = DOMHelper.textForElement((Element) nl.item(nodeScan));
                                if((textToWrite!=null) && !(textToWrite.equals(""))) {
									if(sb.length()>0) sb.append(" ");
									sb.append(textToWrite);
								}
                            }
                        }
                    }
				}
			} else {
				ExceptionLogWriter.logException("MessageBoardMesssageEdit.indexMasterIdentifiers(). Failed to create indexMasterIdentifiers string due to SchemaAttributes or Document being null. Values: xmlSchema: "+xmlSchema+"\ndoc: "+doc);
			}
		} catch (Throwable thrownCondition) {
			ExceptionLogWriter.logException( thrownCondition, "ContentHelper.indexMasterIdentifiers(). Values: xmlSchema: "+xmlSchema+"\ndoc: "+doc);
		}
		// Returns a single space rather than an empty string when nothing, or only whitespace, was
		// gathered.
		return (sb.toString().trim().length()>0)?sb.toString():" ";
	}
    /**
	 * Indexes the documents which contain non-file attribute documents
	 * for use in the text index. It returns
	 * a space separated list of text values.
	 * @param xmlSchema the XMLSchema this document conforms to
	 * @param doc the xml document to index
	 * @return a String representation of the text values contained in the document
	 */
	public static String indexText(XMLSchema xmlSchema, Document doc) {
		// Works like indexMasterIdentifiers but gathers text from attributes flagged as non-file
		// indexable.
		StringBuffer sb = new StringBuffer();
		try {
			NSArray schemaAttributes = null;
			if(xmlSchema!=null) {
				schemaAttributes = xmlSchema.schemaAttributes();
			}
			if ((schemaAttributes!=null) && (schemaAttributes.count()>0) && (doc!=null)) {
				for (int scan=0; scan < schemaAttributes.count(); scan++) {
					XMLSchemaAttribute sa = ((XMLSchemaAttribute) schemaAttributes.objectAtIndex(scan));
                    if(sa.isNonFileIndexable()) {
                        NodeList nl = XPathHelper.findNodesUsingExpression(sa.xpath(), doc);
                        if (nl.getLength()>0) {
                            for (int nodeScan=0; nodeScan<nl.getLength(); nodeScan++) {
                                String textToWrite = DOMHelper.textForElement((Element) nl.item(nodeScan));
                                if((textToWrite!=null) && !(textToWrite.equals(""))) {
									if(sb.length()>0) sb.append(" ");
									sb.append(textToWrite);
								}
                            }
                        }
                    }
				}
			} else {
				ExceptionLogWriter.logException("ContentHelper.indexText(). Failed to create indexText string due to SchemaAttributes or Document being null. Values: xmlSchema: "+xmlSchema+"\ndoc: "+doc);
			}
		} catch (Throwable thrownCondition) {
			ExceptionLogWriter.logException( thrownCondition, "ContentHelper.indexText(). Values: xmlSchema: "+xmlSchema+"\ndoc: "+doc);
		}
		// Uses the same single-space fallback as indexMasterIdentifiers.
		return (sb.toString().trim().length()>0)?sb.toString():" ";
	}

    public WOComponent doCancel() {
        WOComponent nextPage = null;
        // Cancelling an edit of an existing record goes back to read-only view; a new record
        // leaves the page instead.
        if(editMode && !_isNew) {
			editMode=false;
        }
        else if(threadedMessage != null) {
            nextPage = (WOComponent) threadedMessage.previousPage();
        }
        else if(isMessage()) {
            nextPage = (MessageBoardMessages)pageWithName("MessageBoardMessages");
            ((MessageBoardMessages)nextPage).useContentChannelAndContentText(null , rootParent());
        }
        else if(isFaq()) {
            nextPage = (CollaborationContentList)pageWithName("CollaborationContentList");
            ((CollaborationContentList)nextPage).useContentChannelAndContentText(faqChannel(), _parentContentText);
            // An FAQ question without a parent topic returns to the list of unassigned questions.
            if(_parentContentText == null){
                ((CollaborationContentList)nextPage).unassignedFaqPage();
            }
        }
        return nextPage;
    }

    /**
     * ###START Implementation of INavigationForm###
     */
    public WOComponent processForm(String action) {
        // Actions are matched after trimming and ignoring case; any other non-null action saves,
        // and a null action returns null.
        WOComponent nextPage = null;
        if (action != null) {
            if (action.trim().equalsIgnoreCase("doSave")) {
                nextPage = doSave();
            }
            else if (action.trim().equalsIgnoreCase("doCancel")) {
                nextPage = doCancel();
            }
            else {
                nextPage = doSave();
            }
        }
        return nextPage;
    }

    /**
     * ###END Implementation of INavigationForm###
     */

    public ContentText rootParent() {
        // Requires a parent topic; resolves the root ContentText of the parent's content tree.
        return _parentContentText.content().rootParentForContentText(_parentContentText);
    }

    public String status() {
        String result = null;
        // Reads the stored record's state, not the isPublished flag being edited.
        if(editMessage.isPublished()) {
            result = ((CVSession)session()).getLocalizedResource("SITE_WIDE_PUBLISHED_LABEL");
        }
        else {
            result = ((CVSession)session()).getLocalizedResource("SITE_WIDE_UNPUBLISHED_LABEL");
        }
        return result;
    }

    public String cancelResourceSelector() {
        String result = null;
        // In edit mode the button cancels; in read-only view it reads as done.
        if(editMode) {
            result = "SITE_WIDE_CANCEL_LABEL";
        }
        else {
            result = "SITE_WIDE_DONE_LABEL";
        }
        return result;
    }

	public String noSelectionMessage() {
		return ((CVSession)session()).getLocalizedResource("SITE_WIDE_MENU_SELECT_MSG");
	}

	public NSArray topicList() {
		// Loaded once: FAQ topics for the active site and locale, looked up in the session's
		// editing context; on failure it stays null and is retried.
		if (_topicList==null) {
			EOEditingContext ec = cvSession().defaultEditingContext();
			Locale locale = ((CVSession) session()).activeLocale();
			try {
				_topicList = ContentText.contentTextsForContentChannelAndSitesAndLocale(ContentChannel.faqTopic(ec), new NSArray(((CVSession) session()).activeSite()), locale, ec, false, false, null, false);
			} catch ( Exception e ) {
				ExceptionLogWriter.logException( e, "APEditFAQQuestions.topicList()");
			}
		}
		return _topicList;
	}

	public NSArray locales() {
		if ( _locales == null ) {
            // Cached list of the site's locales minus the record's own locale, so a record is
            // never translated into its source language.
            NSMutableArray contentLocaleList = new NSMutableArray(((CVSession)session()).activeSite().availableLocales());
			// Remove the original locale of this content from the list of available. We don't want them to
			// "translate" to the same language as the original content record.
			contentLocaleList.removeObject(editMessage.content().locale());
			_locales = contentLocaleList;
        }
		return _locales;
	}

	public ContentText localizedPeer() {
		// Looks up the translation for the currently bound locale, first in the cache and then in
		// the database; a database error is added to the exception's log info and the method
		// returns null.
		ContentText ct = (ContentText) contentTable.objectForKey(locale);
		if (ct==null) {
			try {
				ct = ContentText.localizedPeerByLocaleAndContent(cvSession().defaultEditingContext(), editMessage.content(), locale);
				if (ct!=null) {
					contentTable.setObjectForKey(ct, locale);
				}
			}catch (CVDatabaseException dbException) {
				 dbException.appendLogInfo("MessageBoardTopicEdit.localizedPeer() unable to fetch contentText for content: "+editMessage.content()+"and locale: "+locale);
			}
		}
		return ct;
	}

	public boolean showTranslationSection() {
		boolean result = false;
		// Shown only for saved records that still have more than one target locale after the
		// source locale is removed.
		if ( !_isNew ) {
			if ( locales() != null && locales().count() > 1 ) {
				result = true;
			}
		}
		return result;
	}

	public boolean showTranslateButton() {
		// A missing translation offers to create one; an existing one is only viewed.
		return localizedPeer() == null;
	}

	public WOComponent translateAction() {
		// Passes this record, its parent, the destination locale and any existing translation to
		// the localize form; a failure is logged and gives a null next page.
		WOComponent nextPage = null;
		try {
			ContentWrapper wrapper = new ContentWrapper();
			wrapper.setContentText(editMessage);
			wrapper.setParentContentText(_parentContentText);
			nextPage = (ContentLocalizeForm) pageWithName("ContentLocalizeForm");
			((ContentLocalizeForm) nextPage).setPreviousPageName("MessageBoardMessageEdit");
			((ContentLocalizeForm) nextPage).usePageWrapperName("CollaborationWrapper");
			((ContentLocalizeForm) nextPage).useWrapper(wrapper);
			((ContentLocalizeForm) nextPage).setDesinationLocale(locale);
			((ContentLocalizeForm) nextPage).setIsContent(false);
			((ContentLocalizeForm) nextPage).setDestinationContentText(localizedPeer());
		} catch (Throwable t) {
			ExceptionLogWriter.logException(t, "ContentReview.translateAction()");
		}
		return nextPage;
	}

	public String traslateButtonText() {
		String result = null;
		// Picks the label key to match showTranslateButton.
		if(showTranslateButton()) {
			result = "CONTENTREVIEW_TRANSLATE";
		}
		else {
			result = "SITE_WIDE_VIEW_LABEL";
		}
		return result;
	}

    // IWrappedPage Implementation
	@Override
	public void useWrapper(EOBaseWrapper value) {
		// Other wrapper types are ignored; channel and parent are set before the message so the
		// page has its context once the record is bound.
		if ( value instanceof ContentWrapper ) {
			ContentWrapper wrapper = (ContentWrapper) value;
			setContentChannelAndParent(wrapper.schemaOwner(), wrapper.parentContentText());
			setMessage(wrapper.contentText());
		}
	}


}
