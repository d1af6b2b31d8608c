/*
 * Backs an admin page that creates or edits one discussion-board or FAQ topic, stored as a Content
 * with a ContentText whose body is XML built from the channel's "RESPONSE" schema. A caller first
 * prepares the page with newTopic, setTopic or useWrapper, which set the channel and topic state
 * that nearly every other method reads. The page then binds to the public fields, and processForm
 * or saveAction runs validate before persisting the content, its text XML, a publish record, the
 * chosen site views and a Query keyed by the reference key. The channels, root schema attribute,
 * parsed document, locale list and localized peers are fetched lazily and cached on the instance.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.content.ContentLocalizeForm;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.foundation.xml.XPathHelper;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Query;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.query.QueryDateFilter;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.QueryWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EORelationshipManipulation;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Page state lives in instance fields, so one instance holds exactly one topic between setup and
 * save.
 */
public class MessageBoardTopicEdit extends AdminBasePage implements INavigationForm , IWrappedBasePage {

    /**
     * Lazily fetched reference channels; contentChannel is compared against them to decide whether
     * the topic is a discussion or an FAQ.
     */
    private ContentChannel _discussionContentChannel, _faqContentChannel;
    private ContentChannel contentChannel;

    public Content content = null;
    public ContentText contentText;
    public NSArray selectedSites = null;

    /**
     * Returned by topicList(); nothing shown here adds to it.
     */
    private NSMutableArray _topicList = new NSMutableArray();
    public Site site;
    private XMLSchemaAttribute _rootSchemaAttribute = null;
    
    private NSArray _locales = null;

    /**
     * True from newTopic until the first successful save, and decides whether saveAction inserts a
     * new Content and stamps author and date into the XML.
     */
    private boolean _isNew;

    // Content Location
    public Locale locale = null;
    
    public NSTimestamp displayStartDate;
    public boolean errorDisplayStartDate;
    public NSTimestamp displayEndDate;
    public boolean errorDisplayEndDate;
    
    private NSTimestampFormatter _nsGDF;
    public boolean errorTitle;
    public boolean errorDescription;
    
    /**
     * Topic title read from the XML during save and reused both as the text's index identifiers
     * and as the query name.
     */
    private String _holdTitle;

    private static final String _className = "MessageBoardTopicEdit";
    /**
     * Starts with a slash because titlePath appends it to the root schema path, while the author
     * and date names below are bare element names added as children of the root element.
     */
    private static final String TOPIC_NAME_XPATH = "/TOPIC_NAME";
    private static final String AUTHOR_XPATH = "AUTHOR_NAME";
    private static final String DATE_XPATH = "DATE_ADDED";

    public boolean validationErrorStartDate = false;
    public boolean validationErrorEndDate = false;
    public boolean siteError = false;
    public boolean referenceKeyError = false;
    public boolean isModerated = false;

    /**
     * Parsed topic XML cached by document(), so the author and date elements added in saveAction
     * land in the same tree that is then serialized.
     */
    private Document doc = null;


    public boolean pageError = false;

    public NSArray _sitesAllowed = null;
    
    /**
     * Maps a Locale to its localized ContentText so localizedPeer does not query again for a
     * locale already found.
     */
    private NSMutableDictionary contentTable = new NSMutableDictionary();

    /**
     * Its tracker faults are one input to pageError in validate.
     */
    public ContentWrapper wrapperForValidatingForm = new ContentWrapper();

  
    public Query query = null;
    public QueryWrapper queryWrapper = null;
    public String _refKeyErrorMessage = "";

    /**
     * Builds the timestamp formatter once from the active locale's date format of the session at
     * construction time.
     */
    public MessageBoardTopicEdit(WOContext ctx) {
        super(ctx);
        _nsGDF = new NSTimestampFormatter(cvSession().activeLocale().dateFormat());
        
    }

    /**
     * Returns the root schema attribute's XPath, or null when that attribute could not be loaded.
     */
    private String rootPath() {
        String result = null;
        if (rootSchemaAttribute() != null) { 
            result = rootSchemaAttribute().xpath();
        }

        return result;
    }

    private String datePath()  {
        return DATE_XPATH; 
    }

    private String authorPath() {
        return AUTHOR_XPATH;
    }

    /**
     * Concatenates the root path and TOPIC_NAME_XPATH, so a root path of "/X" gives
     * "/X/TOPIC_NAME".
     */
    private String titlePath() {
        StringBuffer sb = new StringBuffer();
        sb.append(rootPath());
        sb.append(TOPIC_NAME_XPATH);
        return sb.toString(); 
    }
    
    

    
    /**
     * Cached on first call, so contentText must already be set; the list is the active site's
     * locales minus the topic's own locale, and it is not rebuilt if the topic changes later.
     */
    public NSArray locales() {
        if (_locales == null) {
            // Remove 'this' locale
            NSMutableArray contentLocaleList = new NSMutableArray(((CVSession) session()).activeSite().availableLocales());
            contentLocaleList.removeObject(contentText.content().locale());
            _locales =  contentLocaleList;
        }
        return _locales;
    }

    /**
     * Looks up the ContentText for the current locale binding, checking the cache first; only
     * non-null results are cached, so a locale with no translation is fetched again on every call,
     * and a database error is logged and yields null.
     */
    public ContentText localizedPeer() {
       
      ContentText ct = (ContentText)contentTable.objectForKey(locale);
      if (ct == null) {

          try {
            ct = ContentText.localizedPeerByLocaleAndContent(cvSession().defaultEditingContext(), contentText.content(), locale);
            if (ct != null) {
                contentTable.setObjectForKey(ct, locale);
            }
          } catch (CVDatabaseException dbException) {
              dbException.appendLogInfo(_className + ".localizedPeer() unable to fetch contentText for content: " + contentText.content() + 
                                        "and locale: " + locale);
              new ExceptionHandler(dbException).logException(cvSession().defaultEditingContext());
          }

      }
      return ct;
    }


    public boolean showTranslationSection() {
        boolean result = false;

        // New topics have no saved content to translate, so the section stays hidden until the
        // first save.
        if (!_isNew) {
            // locales() already excludes the topic's own locale, so this needs at least one other
            // locale.
            if (locales() != null && locales().count() > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A null peer, including one caused by a logged database error, means no translation exists
     * yet and the translate button is offered.
     */
    public boolean showTranslateButton() {
   
        return (localizedPeer() == null);
     
    }


    /**
     * Opens the localize form for the current locale with this topic's text as the source and the
     * existing peer, possibly null, as the destination; any failure is logged and null is
     * returned.
     */
    public WOComponent translateAction() {
        WOComponent nextPage = null;
        try {
            ContentWrapper wrapper = new ContentWrapper();
            wrapper.setContentText(contentText);
            nextPage = pageWithName("ContentLocalizeForm");
            ((ContentLocalizeForm)nextPage).setPreviousPageName("MessageBoardTopicEdit");
            ((ContentLocalizeForm)nextPage).usePageWrapperName("CollaborationWrapper");
            ((ContentLocalizeForm)nextPage).useWrapper(wrapper);
            ((ContentLocalizeForm)nextPage).setDesinationLocale(locale);
            ((ContentLocalizeForm)nextPage).setIsContent(false);
            ((ContentLocalizeForm)nextPage).setDestinationContentText(localizedPeer());
        } catch (Throwable t) {
            ExceptionLogWriter.logException(t, "ContentReview.translateAction()");
        }
        return nextPage;
    }

    /**
     * Returns a resource key rather than display text, choosing the key by whether a translation
     * for the current locale already exists.
     */
    public String traslateButtonText() {
        String result = null;
        if (showTranslateButton()) {
            result = "CONTENTREVIEW_TRANSLATE";
        }else {
            result = "SITE_WIDE_VIEW_LABEL"; 
           
        }
        return result;
    }


    /*
     * IWrappedBasePage Protocol
     */

        @Override
        public void useWrapper(EOBaseWrapper wrapper) {
               // Only ContentWrapper input is handled; any other wrapper type leaves the page
               // state untouched.
               if (wrapper instanceof ContentWrapper) {
                      setTopic(((ContentWrapper)wrapper).contentText(), ((ContentWrapper)wrapper).schemaOwner());
               }
        }


    /**
     * Each channel has its own security check; a channel that is neither discussion nor FAQ always
     * gets false.
     */
    public boolean canModifyTopic() {
       boolean result = false;
        if (isDiscussion()) {
            result = CVSecurityProvider.authorize((CVSession)session(),_className,"canModifyTopic");
        }else if (isFaq()) {
           result = CVSecurityProvider.authorize((CVSession)session(),_className,"canModifyFAQTopic");
        }

       return result;
    }

    public void setDefaultSite(Site site) {
        selectedSites = new NSArray(site);
    }


    /**
     * Admin-type sessions may use every site in the active site's family, while other users are
     * limited to their own views; a failure leaves the cache null, so the lookup is tried again on
     * the next call.
     */
    public NSArray sitesAllowed() {
         if (_sitesAllowed == null) {
                try {
                       if (((CVSession)session()).isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                              _sitesAllowed = ((CVSession)session()).activeSite().allSitesInFamily();
                       } else {
                              _sitesAllowed = super.activeUser().views();
                       }
                } catch (Throwable exception) {
                       ExceptionLogWriter.logException(exception, "MessageBoardTopicEdit.sitesAllowed() problem creating the allowed sites.");
                }
          }
          return _sitesAllowed;
    }

   /**
    * Shows the tree only when more than one site is allowed; with exactly one allowed site and
    * nothing selected it preselects that site as a side effect, so validate does not flag a site
    * error.
    */
   public boolean showSiteTree() {
          boolean result = false;
          if (sitesAllowed() != null && sitesAllowed().count() > 1) {
                result = true;
          } else if (sitesAllowed() != null && sitesAllowed().count() == 1 && (selectedSites == null || selectedSites.count() == 0)) {
                selectedSites = new NSArray(sitesAllowed().objectAtIndex(0));
          }
          return result;
    }

/*************************************************************************
    /* BEGIN : XML
    /*************************************************************************/
    public XMLSchemaAttribute rootSchemaAttribute() {
        // Depends on contentChannel, so it must be called only after setTopic or newTopic; a
        // failed fetch is logged and retried on the next call because the cache stays null.
        if (_rootSchemaAttribute == null) {
            try {
                _rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(), "RESPONSE", contentChannel);
            } catch (Throwable exception) {
                ExceptionLogWriter.logException(exception, _className + ".rootSchemaAttribute() Unable to generate rootSchemaAttribute");
            }
        }
        return _rootSchemaAttribute;
    }
    
    /* Intentionally does nothing. */
        public void setDocument(Document document) {}
        // The parsed document is cached so it is only built once.
        public Document document() throws CVXMLException {

                // When rootSchemaAttribute is null no document is built and null is returned;
                // otherwise a brand-new topic starts from an empty root element and an existing
                // one is parsed from its stored XML.
                if (doc == null) {
                       try {
                              if (rootSchemaAttribute() != null) {
                                     if (contentText.xml() == null) {
                                     doc = DOMHelper.createDocumentWithRoot(rootSchemaAttribute().systemValue(), true);
                                     } else {
                                            doc = DOMHelper.stringToDocument(contentText.xml(), true);
                                     }
                              }
                       } catch (Throwable thrownCondition) {
                              CVXMLException exception = new CVXMLException(thrownCondition);
                              exception.appendLogInfo(_className + ".document() Failed create a DocumentImpl document for  contentText: " + contentText);
                              ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                              exceptionHandler.logException(cvSession().defaultEditingContext());
                              throw(exception);
                       }
                 }
            return doc;
        }
/*************************************************************************
    /* END : XML
    /*************************************************************************/

    /*
     * Instance methods
     */

    public void setTopic(ContentText topic, ContentChannel channel) {
        // The channel is stored first because the query wrapper setup below and later schema and
        // channel checks read it.
        contentChannel = channel;
        _isNew = false;
        
        try {
            content = topic.content();
            contentText = topic;
            queryWrapper = new QueryWrapper();
            // Binds the query wrapper to the content's existing query so its reference key can be
            // shown and edited.
            queryWrapper.useQueryWithOwner(((CVSession) session()).activeLocale(), content.query(), contentChannel, LookupCode.documentQueryCode(cvSession().defaultEditingContext()));
            selectedSites = contentText.views();
            displayStartDate = content.displayStartDate();
            displayEndDate = content.displayEndDate();
            isModerated = content.isModerated();
            
        } catch (Throwable t) {
            ExceptionLogWriter.logException(t, _className + ".setTopic()");
        }
    }

    private ContentChannel discussionContentChannel() {
        if (_discussionContentChannel == null) {
        
            try {
                _discussionContentChannel = ContentChannel.discussion(cvSession().defaultEditingContext());
            } catch (Throwable exception) {
                ExceptionLogWriter.logException(exception, _className + ".discussionContentChannel(). Unable to fetch the Disscusion ContentChannel.");
            }
        }
        return _discussionContentChannel;
    }

    private ContentChannel faqTopicContentChannel() {
        if (_faqContentChannel == null) {
        
            try {
                _faqContentChannel = ContentChannel.faqTopic(cvSession().defaultEditingContext());
            } catch (Throwable exception) {
                ExceptionLogWriter.logException(exception, _className + ".faqTopicContentChannel(). Unable to fetch the Disscusion ContentChannel.");
            }
        }
        return _faqContentChannel;
    }

    /**
     * Requires contentChannel to be set; equality is checked against the lazily fetched discussion
     * channel.
     */
    public boolean isDiscussion() {
        boolean result = false;
        if (contentChannel.equals(discussionContentChannel())) {
            result = true;
        }
        
        return result;
    }

    public boolean isFaq() {
        boolean result = false;
        if (contentChannel.equals(faqTopicContentChannel())) {
            result = true;
        }
        
        return result;
    }

    public String siteName() {
        return site.displayName(((CVSession)session()).activeLocale());
    }
    
    /**
     * Sets up a transient topic; the new ContentText is not inserted into the editing context
     * here, only by saveAction, and its null XML makes document() start from the schema root.
     */
    public void newTopic(ContentChannel channel) {
        try {
            contentChannel = channel;
                _isNew = true;
                queryWrapper = new QueryWrapper();
                // A null query means the wrapper begins with no existing query, so saving it later
                // creates one.
                queryWrapper.useQueryWithOwner(((CVSession) session()).activeLocale(), null, contentChannel, LookupCode.documentQueryCode(cvSession().defaultEditingContext()));
                     DOMHelper.createDocument(true);
                
                
                contentText = new ContentText();
                // Gives the new text the session's active locale, which locales() later excludes
                // from translation targets.
                contentText.addObjectToBothSidesOfRelationshipWithKey(((CVSession)session()).activeLocale(), ContentText.localeKey());
                contentText.setUserInformation(((CVSession)session()).activeUser());
                contentText.setPublishDate(new NSTimestamp());
                contentText.setPriority(LookupCode.defaultPriorityCode(cvSession().defaultEditingContext()));
        } catch (Throwable exception) {
            ExceptionLogWriter.logException(exception, _className + ".newTopic(). Unable to generate necessary objects.");
        }
    }

    public NSArray topicList() {
        return _topicList;
    }

    public String referenceKeyErrorMessage() {
        return _refKeyErrorMessage;
    }

      // Validates the reference key, display dates and selected sites
    private boolean validate() {
        referenceKeyError = false;
        errorDisplayEndDate = false;
        errorDisplayStartDate = false;
        siteError = false;

        try {
            // Reference Key
            if (queryWrapper.referenceKey() != null && !queryWrapper.referenceKey().trim().isEmpty()) {
                if (StringUtils.referenceKeyHasInvalidCharacters(queryWrapper.referenceKey().trim())) {
                    referenceKeyError = true;
                    _refKeyErrorMessage =((CVSession) session()).getLocalizedResource("SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE");
                }
            } else {

                referenceKeyError = true;
                _refKeyErrorMessage =((CVSession) session()).getLocalizedResource("MESSAGEBOARDTOPICEDIT_NO_REFERENCEKEY_ERROR_MSG");
            }

            // If ReferenceKey is okay, make sure it isn't a duplicate
            if (!referenceKeyError) {
                // The key is normalized and written back into the wrapper before the duplicate
                // lookup, so the lookup and the later save both use the formatted key.
                String unformattedRefKey = queryWrapper.referenceKey().trim();
                queryWrapper.setReferenceKey(StringUtils.formatReferenceKey(unformattedRefKey));
            
                try {
                    Query existingQuery = Query.queryForRefKey(cvSession().defaultEditingContext(), ((CVSession)session()).activeSite(), queryWrapper.referenceKey());
                    // A key is a duplicate only when another query in the active site already uses
                    // it; an existing topic that keeps its own key matches its own query and
                    // passes.
                    referenceKeyError = ((existingQuery != null) && !existingQuery.equals(queryWrapper.wrappedQuery()));
                    if (referenceKeyError) {
                        _refKeyErrorMessage =((CVSession) session()).getLocalizedResource("MESSAGEBOARDTOPICEDIT_DUPLICATEREFKEYFOUND_ERROR");
                    }
                } catch (CVDatabaseException dbException) {
                    dbException.appendLogInfo(_className + ".validate() Unable to fetch Query for reference key: " + queryWrapper.referenceKey());
                    // A failed lookup counts as a reference key error so the page cannot save with
                    // an unchecked key.
                    referenceKeyError = true;
                    _refKeyErrorMessage =((CVSession) session()).getLocalizedResource("QUERYEDIT_VALIDATE_DATABASE_ERROR");
                }
            }

            // The date error flags are only copied from validationErrorStartDate and
            // validationErrorEndDate, which this method never sets itself.
            if (validationErrorStartDate) {
                errorDisplayStartDate = true;
            } else {
                errorDisplayStartDate = false;
            }
        }
        catch (Throwable t) {
            errorDisplayStartDate = true;
        }

        try {
            if (validationErrorEndDate) {
                errorDisplayEndDate = true;
            } else {
                errorDisplayEndDate = false;
            }
        }
        catch (Throwable t) {
            errorDisplayEndDate = true;
        }

        // At least one site must be selected; saveAction relies on this because it reads
        // selectedSites without a null check.
        if (selectedSites == null || selectedSites.count() == 0) {
            siteError = true;
        }
        
        // For example, a valid key, no date errors and no tracker faults but no selected sites
        // still gives pageError true, so saveAction does nothing and returns null.
        pageError = errorDisplayEndDate || errorDisplayStartDate || siteError || wrapperForValidatingForm.trackerHasFaults() || referenceKeyError; 

        return !pageError;
    }
    
    /**
     * Returns null when validation fails, so the same page redisplays with its error flags.
     */
    public WOComponent saveAction() {
        
        WOComponent nextPage = null;

        if(validate()) {
            
            try {

                // The next page is chosen before saving; for a channel that is neither discussion
                // nor FAQ it stays null even after a successful save.
                if (isDiscussion()) {
                        nextPage = pageWithName(MessageBoardManagement.class);
                } else if (isFaq()) {
                        nextPage = pageWithName(FAQManagement.class);
                } 

                ContentText defaultContentText = null;
                ContentTextPub contentTextPub = null;
                 
                // A new topic gets a Content linked to the channel, active locale, user and the
                // root parent of the active site, and only then is the text inserted and tied to
                // that content.
                if (_isNew) {
                 content = new Content();
                 cvSession().defaultEditingContext().insertObject(content);
                 content.addObjectToBothSidesOfRelationshipWithKey(contentChannel, Content.contentChannelKey());
                 content.addObjectToBothSidesOfRelationshipWithKey(((CVSession)session()).activeLocale(), Content.localeKey());
                 content.setUserInformation(((CVSession)session()).activeUser());
                 content.addObjectToBothSidesOfRelationshipWithKey(((CVSession)session()).activeSite().rootParent(), Content.ownerSiteKey());
                 
                 cvSession().defaultEditingContext().insertObject(contentText);
                 contentText.addObjectToBothSidesOfRelationshipWithKey(Tag.nullSecurityTag(cvSession().defaultEditingContext()), ContentText.userGroupsKey());  //security placement
                 contentText.addObjectToBothSidesOfRelationshipWithKey(content, ContentText.contentKey());  //relationship and insert
             
                }
                  
                 /* Preserve the indexmasteridentifier for the text. */
                _holdTitle = DOMHelper.textForElement((Element)XPathHelper.findNodeUsingExpression(titlePath(), document()));
                contentText.setIndexMasterIdentifiers(_holdTitle);

                // Set originator info
                if (_isNew) {
                    // Author and date are written only once, at creation, so later edits keep the
                    // original originator info.
                    Element topicElement = (Element) XPathHelper.findNodeUsingExpression(rootPath(), document());
                    if (((CVSession)session()).activeUser() != null) {
                        String firstName = ((CVSession)session()).activeUser().firstName();
                        String lastName = ((CVSession)session()).activeUser().lastName();
                        // A null part is dropped along with its space, so a first name of X with a
                        // null last name gives "X ".
                        String creatorsName = (firstName == null ? "" : firstName + " ") + (lastName == null ? "" : lastName);
                        Element nameElement = DOMHelper.addCDataElement(topicElement, authorPath());
                        DOMHelper.setTextForElement(nameElement, creatorsName);
                    }

                    // Stamps the creation day as month/day/four-digit year text.
                    String createDate = DateTimeUtils.formatDate(new NSTimestamp(), "%m/%d/%Y");
                    Element dateAddedElement = DOMHelper.addCDataElement(topicElement, datePath());
                    DOMHelper.setTextForElement(dateAddedElement, createDate);
                }
                
                 // Serializes the cached document, including any elements just added, as the
                 // text's stored XML.
                 contentText.setXml(DOMHelper.printOmitXMLDeclaration(document()));
                 content.setIsModerated(isModerated);
                 
                 content.setDisplayStartDate(displayStartDate);
                 content.setDisplayEndDate(displayEndDate);
                 
                 contentText.setOwnerName(((CVSession)session()).activeUser().fullName());
                 // The dates and moderation flag are set on the content before they are copied
                 // into the text and before the publish record is made from it.
                 contentText.copyDatafromContentRecord(content);
                 contentTextPub = contentText.publishRecord(true, false);
                 
                 /* Remove the sites that are no longer selected */
                 if (contentText.views() != null) {
                     NSArray<Site> contentTextViews = contentText.views();
                     // Counting down from the end keeps every index still to be visited valid even
                     // if removing a site shrinks the views array during the loop.
                     int count = contentTextViews.count();
                     while (count > 0) {
                         Site siteToBeRemoved= contentTextViews.objectAtIndex(--count);
                         if (!selectedSites.containsObject(siteToBeRemoved)) {
                             contentText.removeObjectFromBothSidesOfRelationshipWithKey((EORelationshipManipulation)contentTextViews.objectAtIndex(count), ContentText.viewsKey());
                         }
                     }
                 }

                 /* Add the new selected sites */
                 if (selectedSites!=null && contentText.views()!=null) {
                     int count = selectedSites.count();
                     for (int i=0;  i<count; i++) {
                         if (!contentText.views().containsObject((Site)selectedSites.objectAtIndex(i))) {
                             contentText.addObjectToBothSidesOfRelationshipWithKey((Site)selectedSites.objectAtIndex(i), ContentText.viewsKey());
                         }
                     }
                 }
                 
                 
                 // The first save is needed before the query is saved, because the query's
                 // selected value is the publish record created above.
                 cvSession().defaultEditingContext().saveChanges();

                
                 queryWrapper.setQueryName(_holdTitle);
                 // Points the query at this topic's publish record and makes it match on any one
                 // topic rather than all.
                 queryWrapper.addSelectedValueForQuery(contentTextPub);
                 queryWrapper.setMatchAllTopics(false);
                 queryWrapper.setMatchAnyTopic(true);
                 queryWrapper.setQueryDateFilter(new QueryDateFilter());
                 
                 queryWrapper.doSave(cvSession().defaultEditingContext(),((CVSession)session()).activeLocale(), ((CVSession)session()).activeSite());
                 
                 // The saved query is attached to the content and stored by a second save;
                 // clearing _isNew means a later save on this page updates the same records
                 // instead of inserting new ones.
                 content.addObjectToBothSidesOfRelationshipWithKey(queryWrapper.wrappedQuery(), Content.queryKey());

                 _isNew = false;
                 cvSession().defaultEditingContext().saveChanges();
                 
                 
            } catch (Throwable thrownCondition) {
               thrownCondition.printStackTrace();
               CVDatabaseException exception = new CVDatabaseException(thrownCondition);
               ExceptionLogWriter.logException(exception, _className + ".saveAction() problem saving disscusion board topic the databse", cvSession().defaultEditingContext());
               ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
               exceptionHandler.logException(cvSession().defaultEditingContext());
            
               // Revert drops only changes not yet saved; anything written by the first
               // saveChanges before a later failure stays in the database.
               cvSession().defaultEditingContext().revert();
            
               // Navigate To Message Page
               nextPage = pageWithName("Message");
               ((Message) nextPage).useTitle(exceptionHandler.resourceForKey("MESSAGEBOARDTOPICEDIT_SAVE_TITLE", ((CVSession)session()).activeLocale()));
               ((Message) nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
                 ((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("RETURN_TO_DISCUSSION_HOME", ((CVSession)session()).activeLocale()), "MessageBoardManagement");
            }
        
        }//if validate
        
        return nextPage;
    }
 
    /**
     * Returns to the management page of the topic's channel without saving; any other channel
     * gives null.
     */
    public WOComponent cancelAction() {
        WOComponent nextPage = null;
        if (isDiscussion()) {
            nextPage = pageWithName("MessageBoardManagement");
        } else if (isFaq()) {
            nextPage = pageWithName("FAQManagement");
        }
        return nextPage;
    }

    /**
     * Dispatches on a trimmed, case-insensitive action name; a null or unrecognized action returns
     * null.
     */
    public WOComponent processForm(String action) {
        WOComponent nextPage = null;

        if (action != null) {
            if (action.trim().equalsIgnoreCase("saveAction")) {
                nextPage = saveAction();
            } else if (action.trim().equalsIgnoreCase("cancelAction")) {
                 nextPage = cancelAction();
            }
        }

        return nextPage;
    }



}
