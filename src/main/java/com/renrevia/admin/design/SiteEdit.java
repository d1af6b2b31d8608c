package com.renrevia.admin.design;

import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.SiteProperty;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.logs.audit.ViewActivityLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.components.SiteTreeNodeData;
import com.renrevia.services.components.WYSIWYGHelper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SiteXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOGeneralAdaptorException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

/**
 * Implementing IDeletableContentContainer lets confirmDeletion pass this page to
 * DeleteConfirmationPage as its container, and deleteAction completes the save once the user
 * confirms.
 */
public class SiteEdit extends CommonSiteInfo implements IWrappedBasePage, INavigationForm, IDeletableContentContainer {

    /* STM variables */
    public String siteName = null;

    /**
     * The wrapper's site. isValid uses its root parent as the search scope for duplicate names
     * when the wrapper has no parent site.
     */
    private Site _subSite = null;

    /**
     * Reset at the start of isValid and set there only when the user name or email of a new
     * self-registering site is already taken.
     */
    public boolean pageError = false;

    public Site vertical = null;

    public SiteXMLWrapper siteXMLWrapper = null;

    /**
     * Site whose list the page returns to after saving. For a new site it must be non-null and
     * below maxSiteLimit children, or saveChanges refuses the save.
     */
    public Site parent = null;

    /**
     * Parent handed to the SiteList on cancel, used only when onCancelReturnToParent is true.
     */
    public Site cancelParent = null;
    
    public boolean onCancelReturnToParent = false;

    /**
     * Written by validateReferenceKey, and forced true in isValid when eoReferenceKeyFail is set.
     * Either way it makes isValid fail.
     */
    public boolean referenceKeyError = false;

    /**
     * Root-first list of visible ancestors built by getBreadCrumList. It keeps its previous value
     * when no ancestor is visible.
     */
    private NSArray breadCrumList = null;

    public Site breadCrum = null;

    public String referenceKeyErrorMessage = null;

    // error messages
    private String _emailErrorMessage;

    private String _loginErrorMessage;

    /**
     * Set only after every step of saveAction succeeds, so a later call on the same page does
     * nothing, while a failed save can still be retried.
     */
    private boolean _isAlreadySaved = false;

    public SiteProperty property = null;

    // Radio button navigation
    public String actionChoice;

    public String nameErrorMessage = null;

    public boolean maxLimitError;

    public String maxLimitErrorMessage = null;

    /*
     * End STM Variables
     */
    /* Site property variables */
    private XMLSchema _schema = null;

    private XMLSchemaAttribute _rootSchemaAttribute = null;

    private Document _doc = null;

    private SiteProperty _property = null;

    /**
     * Edited through the self-registration checkbox. It decides the heading and label keys,
     * whether new-user details are validated, and whether removed channels need confirmation.
     */
    private boolean _selfRegistration = false;

    /**
     * Lazily filled by channelList(). It stays null after a failed fetch, so the next call tries
     * again.
     */
    private NSArray _channelList = null;

    /**
     * Position of the current crumb while the template iterates. notLast compares it with the list
     * size.
     */
    public int breadCrumIndex = 0;

    // list of channels to make available for registration
    public NSArray selectedChannels = null;

    public boolean duplicateEmail = false;

    public boolean duplicateUserName = false;

    /**
     * Channels the wrapper reported as registered when useWrapper ran. processForm checks each of
     * them against the wrapper's current list to detect removals.
     */
    private NSArray currentRegisterChannels = null;

    // security tags offered on the page, fetched at most MAX_COUNT at a time
    public NSArray _tagArray = null;

    public boolean eoNameFail = false;

    public boolean eoReferenceKeyFail = false;

    /**
     * Upper bound passed to the security tag fetch. It starts at 100 and is replaced from
     * configuration in the constructor.
     */
    private int MAX_COUNT = 100;

    /**
     * Number of child sites a parent may hold. saveChanges compares it with the parent's
     * objectCount for new sites.
     */
    public int maxSiteLimit = 99999; /* default value */

	public SiteEdit( final WOContext ctx ) {

		super(ctx);
		try {
			// If the parameter is missing or unreadable, the error is logged and MAX_COUNT keeps
			// its default of 100.
			MAX_COUNT = cvSession().getConfigParameterAsInt("SELECT_LIST_MAX_COUNT");
		} catch (CVException cve) {
			logger.error("Config parameter SELECT_LIST_MAX_COUNT not set properly");
		}
	}
    /**
     * isValid calls the superclass version directly, so the site-limit error is cleared only when
     * this override is invoked.
     */
    @Override
	public void resetCommonValues() {

        maxLimitError = false;
        maxLimitErrorMessage = null;
        super.resetCommonValues();
    }

    // SiteEdit.wo variable
    public String pageHeadingLabel() {

        // Returns a resource key rather than localized text. The template is expected to resolve
        // it.
        String result = "";
        if (selfRegistration()) {
            result = "SITE_EDIT_REGISTEREDVIEW_TITLE";
        } else {
            result = "SITEEDIT_RCPAGEHEADING_TITLE";
        }
        return result;
    }

    // SiteEdit.wo variable
    public String viewNameLabel() {

        String result = "";
        if (selfRegistration()) {
            result = "SITEEDIT_REGISTEREDVIEW_NAME";
        } else {
            result = "SITE_WIDE_SITE_NAME";
        }
        return result;
    }

    public String hyperlinkText() {

        return ((CVSession) session()).getLocalizedResource("SITE_LIST_RETURN_TO_SITELIST_LABEL");
    }

    public String noSelectionMessage() {

        return ((CVSession) session()).getLocalizedResource("SITE_WIDE_MENU_SELECT_MSG");
    }

    // SUBSITE email error message
    public String emailErrorMessage() {

        // The duplicate flag set by isValid chooses between the duplicate-email message and the
        // generic invalid-email message. The result is cached in _emailErrorMessage.
        if (duplicateEmail) {
            _emailErrorMessage = ((CVSession) session()).getLocalizedResource("USERINFO_DUPLICATEEMAIL_MSG");
        } else {
            _emailErrorMessage = ((CVSession) session()).getLocalizedResource("SITE_WIDE_INVALIDEMAIL_ERROR");
        }
        return _emailErrorMessage;
    }

    public String loginErrorMessage() {

        // Same choice as emailErrorMessage, driven by duplicateUserName, which isValid sets from
        // the user-ID lookup.
        if (duplicateUserName) {
            _loginErrorMessage = ((CVSession) session()).getLocalizedResource("USERINFO_DUPLICATELOGIN_MSG");
        } else {
            _loginErrorMessage = ((CVSession) session()).getLocalizedResource("SITE_WIDE_NOUSERNAME_ERROR");
        }
        return _loginErrorMessage;
    }

    public boolean canEditSubSite() {

        // Editing is allowed when the wrapper grants property editing, or when the session user is
        // a super user, admin or support user.
        return siteXMLWrapper.canEditProperty() || ((CVSession) session()).isSuperUserOrAdminOrSupport();
    }

    public boolean canEditReferenceKey() {

        // The reference key is fixed once a site exists, except for super users.
        // validateReferenceKey skips all checks when this returns false.
        return siteXMLWrapper.isNew() || ((CVSession) session()).isSuperUser();
    }

    /*
     * @param value true means users can self-register for this site
     */
    public void setSelfRegistration(boolean value) {

        this._selfRegistration = value;
    }

    /*
     * @return true when this site supports self-registration.
     */
    public boolean selfRegistration() {

        return this._selfRegistration;
    }

    /**
     * @return the registered content channels of the active site, sorted by name
     */
    public NSArray channelList() {

        // Registered channels of the active site, not of the site being edited, sorted for the
        // active locale. A failure is logged and leaves null in place.
        if (_channelList == null) {
            try {
                _channelList = ContentChannel.sortListByName(((CVSession) session()).activeSite().registeredChannels(),
                        ((CVSession) session()).activeLocale());
            }
            catch (Throwable exception) {
                CVDatabaseException dbException = new CVDatabaseException(exception);
                dbException
                        .appendLogInfo("SiteEdit.channelList() Unable to fetch list of contentChannels for site: " + ((CVSession) session()).activeSite());
                ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            }
        }
        return _channelList;
    }

    /**
     * @return SiteProperty - the site property instance to use with this page, holding the extended properties of the
     *         site as xml. It is used during validation and saving.
     */
    public SiteProperty property() throws CVDatabaseException {

        // New wrappers always get a fresh property. Existing ones look up the property for the
        // site schema and create one only if none exists.
        if (_property == null) {
            try {
                
                if (siteXMLWrapper.isNew()) {
                    _property = siteXMLWrapper.createProperty(siteSchema());
                } else {
                	_property = siteXMLWrapper.propertyForSchema(cvSession().defaultEditingContext(), siteSchema());
                	
                    if (_property == null) {
                        _property = siteXMLWrapper.createProperty(siteSchema());
                    }
                }
                // Registers the chosen property on the wrapper so that validation and doSave work
                // on the same instance the page edits.
                siteXMLWrapper.setProperty(_property);
            }
            catch (CVDatabaseException exception) {
                exception.appendLogInfo("SiteEdit.property() Unable to get property for site ");
                ExceptionLogWriter.logException(exception, exception.loggedInfo());
                throw exception;
            }
            catch (Throwable thrownCondition) {
                CVDatabaseException exception = new CVDatabaseException(thrownCondition);
                exception.appendLogInfo("SiteEdit.property() Unable to fetch property for site: " + siteXMLWrapper.site());
                ExceptionLogWriter.logException(exception, exception.loggedInfo());
                throw exception;
            }
        }
        return _property;
    }

    /**
     * The value is ignored. The document always comes from the property's XML in document().
     */
    public void setDocument(Document value) {

    // the document is built from the property in document()
    }

    /**
     * @return the DOM document of the site property, created on first use
     */
    public Document document() throws CVSystemException, CVXMLException {

        // Built only when the schema has a root attribute. Otherwise _doc stays null and null is
        // returned.
        if (_doc == null) {
            try {
                if (root() != null) {
                    if (property() == null) {
                        CVSystemException exception = new CVSystemException();
                        exception
                                .appendLogInfo("SiteEdit.document() - problem setting up document. The property attribute is null");
                        ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                        exceptionHandler.logException(cvSession().defaultEditingContext());
                        // This exception is caught by the catch below and rethrown as a
                        // CVXMLException, so callers only ever see CVXMLException from here.
                        throw exception;
                    }
                    // A property without XML gets a new document whose root element is named by
                    // the root attribute's system value. Existing XML is parsed instead.
                    if (property().xmlContent() == null) {
                        _doc = DOMHelper.createDocumentWithRoot(root().systemValue(), true);
                    } else {
                        _doc = DOMHelper.stringToDocument(property().xmlContent(), true);
                    }
                }
            }
            catch (Throwable thrownCondition) {
                CVXMLException exception = new CVXMLException(thrownCondition);
                exception.appendLogInfo("SiteEdit.document() Failed create a DocumentImpl document for  schema: " + siteSchema());
                ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                exceptionHandler.logException(cvSession().defaultEditingContext());
                throw exception;
            }
        }
        return _doc;
    }

    // internal method
    private XMLSchema siteSchema() throws CVXMLException {

        if (_schema == null) {
            try {
                // The schema is chosen by the site-schema lookup code and owned by the active
                // site. It is also pushed to the wrapper so property creation and saving use the
                // same schema.
                LookupCode siteCode = LookupCode.siteSchemaCode(cvSession().defaultEditingContext());
                _schema = XMLSchema.schemaWithTypeAndOwner(cvSession().defaultEditingContext(), siteCode, ((CVSession) session()).activeSite());
                siteXMLWrapper.setSchema(_schema);
            }
            catch (Throwable thrownCondition) {
                CVXMLException exception = new CVXMLException(thrownCondition);
                exception.appendLogInfo("SiteEdit.siteSchema()  Unable to fetch the Site Extended Properties Schema");
                ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                exceptionHandler.logException(cvSession().defaultEditingContext());
                throw exception;
            }
        }
        return _schema;
    }

    /**
     * @return XMLSchemaAttribute - the root attribute of the site schema.
     * @throws CVXMLException if we are unable to recover the root attribute
     */
    public XMLSchemaAttribute root() throws CVXMLException {

        if (_rootSchemaAttribute == null) {
            try {
                // Depends on siteSchema(), so calling root() first also resolves and caches the
                // schema.
                _rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchema(cvSession().defaultEditingContext(), siteSchema());
            }
            catch (Throwable thrownCondition) {
                CVXMLException exception = new CVXMLException(thrownCondition);
                exception.appendLogInfo("SiteEdit.root() ");
                ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                exceptionHandler.logException(cvSession().defaultEditingContext());
                throw exception;
            }
        }
        return _rootSchemaAttribute;
    }

    // properties needed for edit page if we use a wrapper
    @Override
    public void useWrapper(EOBaseWrapper wrapperToUse) throws CVDatabaseException {

        // Wrappers of any other type are ignored, leaving the page's state unchanged.
        if (wrapperToUse != null && wrapperToUse instanceof SiteXMLWrapper) {
            this.siteXMLWrapper = (SiteXMLWrapper) wrapperToUse;

            this._subSite = siteXMLWrapper.site();
            this.siteName = siteXMLWrapper.siteName();
            this.setSelfRegistration(siteXMLWrapper.selfRegistration());
            this.currentRegisterChannels = siteXMLWrapper.contentChannelsRegistered();
            // When the wrapper carries no name, the site's display name in the active locale is
            // used and written back, so the wrapper and the page agree before validation.
            if (siteName == null && _subSite != null) {
                siteName = _subSite.displayName(((CVSession) session()).activeLocale());
                siteXMLWrapper.setSiteName(siteName);
            }
        }
    }

    /**
     * The order matters: the wrapper receives name, flag and XML before doSave, doSave runs before
     * the editing context is saved, and the tree and resources are refreshed only after the
     * database commit succeeds.
     */
    private void saveAction() throws IOException, CVFTPException, CVDatabaseException, CVXMLException, Exception {

        if (!_isAlreadySaved) {
            EOEditingContext ec = cvSession().defaultEditingContext();
            siteXMLWrapper.setSiteName(siteName);
            siteXMLWrapper.setSelfRegistration(selfRegistration());
            // Self-registering sites get an administrator role name taken from the localized
            // resource.
            if (siteXMLWrapper.selfRegistration()) {
                siteXMLWrapper.setViewAdministratorRoleName(((CVSession) session()).getLocalizedResource("SITE_WIDE_VIEW_ADMINISTRATOR"));
            }

            // Adds the counter attributes the schema requires to the cached document before it is
            // serialized. It uses _schema and _doc directly.
            XMLSchemaAttribute.createCounterAttributesForDocument(_schema, _doc);

            siteXMLWrapper.setXML(DOMHelper.printOmitXMLDeclaration(_doc));
            try {
                siteXMLWrapper.doSave(ec, activeLocale(), (CVSession) session());
            }
            catch (CVDatabaseException e) {
                throw e;
            }
            catch (CVFTPException e) {
                e
                        .appendLogInfo("SiteEdit.saveChanges(). FTP Issue Failed to delete the resources for a content when channel removed from registered channels. ");
                e.setErrorNumber(7006);
                throw e;
            }

            try {
                ec.saveChanges();
                // Log View Add/Update Actions
                if (siteXMLWrapper.isNew()) {
                    ViewActivityLog.logAddView(siteXMLWrapper.site(), Locale.defaultLocale(ec));
                } else {
                    ViewActivityLog.logUpdateView(siteXMLWrapper.site(), Locale.defaultLocale(ec));
                }
            }
            catch (Exception ee) {
                // The adaptor exception's userInfo is logged before rethrowing, since it holds the
                // database detail behind the failure.
                if (ee instanceof EOGeneralAdaptorException) {
                    logger.error("com.webobjects.eoaccess.EOGeneralAdaptorException !! "
                            + ((EOGeneralAdaptorException) ee).userInfo(), ee);
                }
                throw ee; // so we can catch it at a higher level
            }            
            // After a new site is committed, the session's cache of allowed sites is cleared and
            // the site tree of the active site is rebuilt.
            if (siteXMLWrapper.isNew()) {
                // need to update the site tree
                super.cvSession().clearAllowedSitesFullCache();
                WYSIWYGHelper.buildSiteTree(super.activeSite());
            }
            CVFTPHelper.saveViewResources(this.cvSession(), this.siteXMLWrapper);
            _isAlreadySaved = true;
        }
    }

    /**
     * Returns null whenever the page must be shown again, either because validation failed or
     * because the site limit was reached. The template then displays the error flags.
     */
    public WOComponent saveChanges() {

        EOEditingContext ec = cvSession().defaultEditingContext();
        WOComponent pageName = null;

        if (isValid()) {
            /*
             * a new site is refused when there is no parent or the parent has reached the site limit
             */
            if (siteXMLWrapper.isNew()) {
                // Example: with the default maxSiteLimit of 99999, a parent whose objectCount is
                // 99999 refuses the new site and one at 99998 accepts it. A null parent is always
                // refused.
                if (!siteXMLWrapper.isNew() || parent == null || parent.objectCount().intValue() >= maxSiteLimit) {
                    maxLimitError = true;
                    maxLimitErrorMessage = ((CVSession) session()).getLocalizedResource("SITEEDIT_MAX_VIEWLIMITREACHED_ERROR");
                    return null;
                }
            }
            /*
             * Everything is valid, let's save
             */
            try {
                saveAction();
                // On success the SiteList page is pointed at parent when one exists and
                // initialised before being returned.
                pageName = pageWithName("SiteList");
                if (parent != null) {
                    ((SiteList) pageName).setParent(parent);
                }
                ((SiteList) pageName).init();
                return pageName;
            }
            catch (CVDatabaseException dbException) {
                dbException.appendLogInfo("SiteEdit.saveChanges()  Problem saving changes to a subSite");
                ExceptionLogWriter.logException(dbException, dbException.loggedInfo(), cvSession().defaultEditingContext());
                dbException.printStackTrace();
                ec.revert();
                // going to use the standard message page, no information should be relied upon being saved.
                Message nextPage = (Message) pageWithName("Message");
                nextPage.useHyperlinkData(hyperlinkText(), "SiteList");
                nextPage.useTitle(super.userErrorMessageTitle());
                nextPage.useMessage(super.userErrorMessage());
                return nextPage;
            }
            catch (CVFTPException cvftpe) {
                logger.error(cvftpe, cvftpe);
                ec.revert();
                // FTP and IO failures get the specific save-IO error title and text, with a back
                // link to SiteList.
                return this.detailedErrorPage(pageWithName("SiteList"), super.getLocalizedResource("SITE_HOME_BACK_LINK"), super
                        .getLocalizedResource("SITE_SAVE_IO_ERROR_TITLE"), super.getLocalizedResource("SITE_SAVE_IO_ERROR"));
            }
            catch (IOException ioe) {
                logger.error(ioe, ioe);
                ec.revert();
                return this.detailedErrorPage(pageWithName("SiteList"), super.getLocalizedResource("SITE_HOME_BACK_LINK"), super
                        .getLocalizedResource("SITE_SAVE_IO_ERROR_TITLE"), super.getLocalizedResource("SITE_SAVE_IO_ERROR"));
            }
            catch (Throwable exception) {
                ExceptionLogWriter.logException(exception, "SiteEdit.saveChanges()  Problem saving changes to a subSite", cvSession()
                        .defaultEditingContext());
                exception.printStackTrace();
                ec.revert();
                Message nextPage = (Message) pageWithName("Message");
                nextPage.useHyperlinkData(hyperlinkText(), "SiteList");
                nextPage.useTitle(super.userErrorMessageTitle());
                nextPage.useMessage(super.userErrorMessage());
                return nextPage;
            }
        }
        return null;
    }

    /**
     * Removing a channel from the registered channels deletes its resources from the FTP server when saved, so the user
     * is asked to confirm first.
     * 
     * @return a fresh Delete confirmation page asking the user to confirm the change
     */
    public WOComponent confirmDeletion() {

        // The confirmation page keeps this page as its container. Confirming leads back to
        // deleteAction, so the form state the user entered is still present.
        DeleteConfirmationPage nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
        nextPage.useDeletableContentPage(this);
        nextPage.useDeleteConfirmationMessage(((CVSession) session()).getLocalizedResource("SITEEDIT_CHANNEL_DELETECONFIRMATION_MESSAGE"));
        return nextPage;
    }

    /**
     * Saves the site after the user confirmed the removal of registered channels.
     * 
     * @return the site list page, or a message page when saving failed
     */
    public WOComponent deleteAction() {

        // Reached only after processForm has validated an existing site, so neither isValid nor
        // the site-limit check is repeated here.
        EOEditingContext ec = cvSession().defaultEditingContext();
        try {
            saveAction();
            return pageWithName("SiteList");
        }
        catch (CVDatabaseException dbException) {
            dbException.appendLogInfo("SiteEdit.deleteAction()  Problem saving changes to a subSite");
            ExceptionLogWriter.logException(dbException, dbException.loggedInfo(), cvSession().defaultEditingContext());
            dbException.printStackTrace();
            ec.revert();
            /* going to use the standard message page, no information should be relied upon being saved. */
            Message nextPage = (Message) pageWithName("Message");
            nextPage.useHyperlinkData(hyperlinkText(), "SiteList");
            nextPage.useTitle(super.userErrorMessageTitle());
            nextPage.useMessage(super.userErrorMessage());
            return nextPage;
        }
        catch (CVFTPException ftpException) {
            // FTP failures get error number 7006. Title, message and return link are resolved
            // through ExceptionHandler in the active locale, rather than through the generic error
            // text used by the other branches.
            ftpException
                    .appendLogInfo("SiteEdit.deleteAction(). FTP Issue Failed to delete the resources for a content when channel removed from registered channels. ");
            ftpException.setErrorNumber(7006);
            ExceptionHandler exceptionHandler = new ExceptionHandler(ftpException);
            exceptionHandler.logException(cvSession().defaultEditingContext());
            ftpException.printStackTrace();
            ec.revert();
            // going to use the standard message page, no information should be relied upon being saved.
            Message nextPage = (Message) pageWithName("Message");
            nextPage.useTitle(exceptionHandler.resourceForKey("SITE_SAVE_TITLE", ((CVSession) session()).activeLocale()));
            nextPage.useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));
            nextPage.useHyperlinkData(exceptionHandler.resourceForKey("SITE_HOME_RETURNTEXT", ((CVSession) session()).activeLocale()),
                    pageWithName("SiteList"));
            return nextPage;
        }
        catch (Throwable exception) {
            ExceptionLogWriter.logException(exception, "SiteEdit.deleteAction()  Problem saving changes to a subSite", cvSession()
                    .defaultEditingContext());
            exception.printStackTrace();
            ec.revert();
            /* going to use the standard message page, no information should be relied upon being saved. */
            Message nextPage = (Message) pageWithName("Message");
            nextPage.useHyperlinkData(hyperlinkText(), "SiteList");
            nextPage.useTitle(super.userErrorMessageTitle());
            nextPage.useMessage(super.userErrorMessage());
            return nextPage;
        }
    }

    /**
     * The choice is compared trimmed and case-insensitively, so " saveChanges " selects the save.
     * Any value other than SAVECHANGES or CANCELCHANGES, and null, returns null.
     */
    public WOComponent processForm(String actionChoice) {

        WOComponent nextPage = null;
        if (actionChoice != null) {
            if (actionChoice.trim().toUpperCase().equals("SAVECHANGES")) {
                /* check whether any previously registered content channel has been removed */
                if (!siteXMLWrapper.isNew() && siteXMLWrapper.selfRegistration()) {
                    boolean showConfirmPage = false;
                    // Example: channels were {A, B} and the wrapper now holds {A}. B is missing,
                    // so confirmation is required. A null current list counts as every channel
                    // removed.
                    if (currentRegisterChannels != null && currentRegisterChannels.count() > 0) {
                        for (int i = 0; i < currentRegisterChannels.count(); i++) {
                            ContentChannel channel = (ContentChannel) currentRegisterChannels.objectAtIndex(i);
                            if (siteXMLWrapper.contentChannelsRegistered() == null
                                    || !siteXMLWrapper.contentChannelsRegistered().containsObject(channel)) {
                                showConfirmPage = true;
                                break;
                            }
                        }
                    }
                    if (showConfirmPage) {
                        // if they are all valid, confirm the deletion, but otherwise return to the current page
                        // (which will have the errors listed
                        if (isValid()) {
                            nextPage = confirmDeletion();
                        }
                    } else {
                        nextPage = saveChanges();
                    }
                } else {
                    nextPage = saveChanges();
                }
            } else
                if (actionChoice.trim().toUpperCase().equals("CANCELCHANGES")) {
                    nextPage = cancelChanges();
                }
        }
        return nextPage;
    }

    public WOComponent cancelChanges() {

        // With onCancelReturnToParent the list is always initialised, scoped to cancelParent when
        // set. Otherwise it is initialised only when parent is known, and is returned
        // uninitialised when parent is null.
        WOComponent nextPage = pageWithName("SiteList");
        if (onCancelReturnToParent){
        	if(cancelParent != null){
	        	((SiteList) nextPage).setParent(cancelParent);
	        }
	        ((SiteList) nextPage).init();
        }else{
	        if (parent != null) {
	            ((SiteList) nextPage).setParent(parent);
	            ((SiteList) nextPage).init();
	        }
        }
        return nextPage;
    }

    /**
     * Checks whether the site is one of the sites allowed for the active user and is not the active site itself.
     * 
     * @param candidate
     * @return <code>true</code> if the user is allowed to see the site, and <code>false</code> otherwise.
     */
    public boolean hasPrivellegesToView(Site candidate) {

        // The active site itself is always excluded, compared by guid ignoring case, even when it
        // appears among the allowed sites.
        if (candidate != null) {
            Site site = candidate;
            NSArray allowedViews = ((CVSession) session()).allowedSitesForActiveUserFull();
            if (allowedViews.containsObject(site) && !(site.guid().equalsIgnoreCase(cvSession().activeSite().guid()))) {
                return true;
            }
        }
        return false;
    }

    public NSArray getBreadCrumList() {

        // Walks from parent up the parent chain, keeps the ancestors the user may view, then
        // reverses them so the list runs root-first. Example: chain C→B→A with A and C visible
        // gives [A, C].
        if (parent != null) {
            NSMutableArray tempList = new NSMutableArray();
            for (Site ancestor = parent; ancestor != null; ancestor = ancestor.parent()) {
                if (hasPrivellegesToView(ancestor)) {
                    tempList.addObject(ancestor);
                }
            }

            // When no ancestor is visible, breadCrumList is not reset and keeps whatever value it
            // had before, initially null.
            if (tempList != null && tempList.count() > 0) {
                NSMutableArray tempList2 = new NSMutableArray();
                for (int i = tempList.count() - 1; i >= 0; i--) {
                    tempList2.addObject(tempList.objectAtIndex(i));
                }
                breadCrumList = new NSArray(tempList2);
            }
        }
        return breadCrumList;
    }

    public String getCrumName() {

        String name = "";
        if (breadCrum != null) {
            name = breadCrum.displayName(super.activeLocale());
        }
        return name;
    }

    public boolean notLast() {

        // With three crumbs, indexes 0 and 1 return true and index 2 returns false. It reads the
        // list cached by getBreadCrumList.
        return (breadCrumList != null && breadCrumIndex != breadCrumList.count() - 1);
    }

    /** A reference key is valid when it starts with a letter */
    public static boolean isValidRefKey(String stringValue) {

        boolean result = false;
        if (stringValue != null && stringValue.length() > 0) {
            // Only the first character is examined: "a-1" is valid, while "1a" and "" are not.
            result = Character.isLetter(stringValue.charAt(0));
        }
        return result;
    }

    /**
     * Every error flag is cleared first, so only the problems found in this pass are shown. The
     * checks run in order: name presence and length, then reference key, duplicate name and, for
     * new self-registering sites, user details.
     */
    public boolean isValid() {

        this.pageError = false;
        boolean result = false;
        boolean userError = false;
        duplicateEmail = false;
        duplicateUserName = false;
        /* hide error message when page is re-rendered */
        super.resetCommonValues();
        /*** check to see if there is anything in the name field */
        if ((siteName == null) || (siteName.trim().equals(""))) {
            errorNameField = true;
            nameErrorMessage = ((CVSession) session()).getLocalizedResource("SITEEDIT_ERROR_MESSAGE");
        } else {
            // check the name length as well
    		try {
    			// The limit is counted in UTF-8 bytes, not characters. Example: 40 characters of
    			// three bytes each make 120 bytes and fail, although only 40 characters were
    			// entered.
    			int byteSize = siteName.getBytes("UTF-8").length;
    			final int byteMax = 100;
    			if (byteSize > byteMax) {
    				errorNameField = true;
    				// The localized message is a format string that receives the 100-byte limit.
    				nameErrorMessage = String.format(((CVSession) session()).getLocalizedResource("EOLENGTHFAIL"),byteMax);
    			}
    		} 
    		catch (UnsupportedEncodingException e) {}             
        }
        // The later checks run only when the name passed, so a bad name hides reference-key and
        // duplicate errors until it is corrected.
        if (!errorNameField && siteXMLWrapper != null) {
            try {
                /* check that the reference key is valid */
                validateReferenceKey();
                /* check that the name is not duplicated within the hierarchy */
                Site siteForSearch = null;
                // Duplicate names are searched across the whole hierarchy under the root of the
                // parent site, or under the root of the edited site when the wrapper has no
                // parent.
                if (siteXMLWrapper.parentSite() != null) {
                    siteForSearch = siteXMLWrapper.parentSite().rootParent();
                } else {
                    siteForSearch = _subSite.rootParent();
                }
                Site existingSite = Site.siteWithNameWithinRoot(cvSession().defaultEditingContext(), siteName, siteForSearch,
                        ((CVSession) session()).activeLocale());
                // Finding the edited site itself under the same name is not a duplicate, so saving
                // an unchanged name succeeds.
                if (existingSite != null && !existingSite.equals(siteXMLWrapper.site())) {
                    nameErrorMessage = ((CVSession) session()).getLocalizedResource("SITEEDIT_DUPLICATENAME_ERROR");
                    errorNameField = true;
                }
                if (selfRegistration() && siteXMLWrapper.isNew()) {
                    // A true result is treated as an error. The user-name and email lookups run
                    // only when the basic user details passed.
                    userError = super.isUserInfoValid(siteXMLWrapper);
                    if (!userError) {
                        this.loginError = this.duplicateUserName = UserInformation.isUserIDTaken(cvSession()
                                .defaultEditingContext(), siteXMLWrapper.userName(), ((CVSession) session()).activeSite(), super.user,
                                siteXMLWrapper.isNew());
                        this.emailError = this.duplicateEmail = UserInformation.isEmailDuplicate(cvSession()
                                .defaultEditingContext(), siteXMLWrapper.userEmail(), ((CVSession) session()).activeSite(), super.user,
                                siteXMLWrapper.isNew());
                        // loginError and emailError mirror the duplicate flags for the template,
                        // and either duplicate marks both the page and the user data as failed.
                        this.pageError = userError = this.duplicateUserName || this.duplicateEmail;
                    }
                }

                if (eoReferenceKeyFail) {
                    this.referenceKeyError = true;
                }

            }
            catch (CVDatabaseException dbException) {
                ExceptionLogWriter
                        .logException(
                                dbException,
                                "SiteEdit.isValid(). Failed to verify that there are not duplicate site reference keys for site: "
                                        + siteXMLWrapper.site());
            }
            catch (Throwable thrownCondition) {
                ExceptionLogWriter.logException(thrownCondition,
                        "SiteEdit.isValid(). Failed to fetch site for name validation.");
            }
        }
        // The page is valid only when no flag is raised, including faults the wrapper's tracker
        // recorded from the form.
        result = (pageError || referenceKeyError || siteXMLWrapper.trackerHasFaults() || errorNameField || userError);
        return (!result);
    }

    /**
     * Checks that the reference key is present, has only valid characters, and is not already in use
     * 
     * @throws CVDatabaseException -
     *             if we are unable to determine the validity of the reference key for any reason.
     */
    private void validateReferenceKey() throws CVDatabaseException {

        // Runs only when canEditReferenceKey() is true. Otherwise the error is cleared and the
        // existing key is accepted without checks.
        referenceKeyError = false;
        if (canEditReferenceKey()) {
            try {
                // A blank key gets the required-key message. A non-blank key with characters
                // StringUtils rejects gets the invalid-key message. Either error skips the
                // duplicate search.
                if ((siteXMLWrapper.siteReferenceKey() == null) || (siteXMLWrapper.siteReferenceKey().trim().length() == 0)) {
                    referenceKeyError = true;
                    referenceKeyErrorMessage = ((CVSession) session()).getLocalizedResource("SITEEDIT_REQUIRED_REFERENCEKEY_MESSAGE");

                } else if ((StringUtils.referenceKeyHasInvalidCharacters(siteXMLWrapper.siteReferenceKey().trim()))) {
                    referenceKeyError = true;
                    referenceKeyErrorMessage = ((CVSession) session()).getLocalizedResource("SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE");
                }

                // Check that the site reference key is not already used within the hierarchy.
                SiteTreeNodeData siteNode = new SiteTreeNodeData(((CVSession) session()).activeLocale(), ((CVSession) session()).activeSite(), "SiteTreeLine",
                        cvSession().defaultEditingContext(), ((CVSession) session()).isLanguageRTL());
                Site parent = null;

                // The duplicate search covers every child returned by allChildren of the site held
                // by the tree node built for the active site.
                if ((siteNode != null) && (!referenceKeyError)) {
                    parent = (Site) siteNode.getObject();
                    if (parent != null) {
                        NSArray children = parent.allChildren();
                        if (children != null) {
                            for (int i = children.count(); i > 0;) {
                                Site site = (Site) children.objectAtIndex(--i);
                            	// The key is compared untrimmed and case-sensitively. The edited
                            	// site is skipped by reference identity, so an unchanged key on an
                            	// existing site is not its own duplicate.
                            	if(site != null && site != siteXMLWrapper.site() && siteXMLWrapper.siteReferenceKey().equals(site.referenceKey())) {
                                    referenceKeyError = true;
                                    referenceKeyErrorMessage = ((CVSession) session()).getLocalizedResource("SITEEDIT_DUPLICATE_SITEREFERENCE_KEY");
                                    break;
                            	}
                            }
                        }
                    }
                }

            }
            catch (Throwable thrownCondition) {
                // Any failure marks the key as invalid before rethrowing, so isValid fails even
                // though it swallows the exception.
                CVDatabaseException exception = new CVDatabaseException(thrownCondition);
                exception
                        .appendLogInfo("SiteEdit.duplicateReferenceKey() Problem verifying that there are not duplicate site reference keys");
                referenceKeyError = true;
                throw exception;
            }
        }
    }

    /**
     * @return the root site name
     */
    public String getRootSite() {
    	
        // The name shown is the display string of a tree node built for the active site in the
        // active locale, with the session's right-to-left setting.
        SiteTreeNodeData siteNode = new SiteTreeNodeData(((CVSession) session()).activeLocale(), ((CVSession) session()).activeSite(), "SiteTreeLine",
                cvSession().defaultEditingContext(), ((CVSession) session()).isLanguageRTL());
        
        String name = "";
        if (siteNode != null) {
            name = siteNode.displayString();
        }
        return name;
    }

    /**
     * Only import the wysiwyg script if there exists a wysiwyg field in the schema.
     * @return boolean true if a wysiwyg field exists
     */
    public boolean showWYSIWYGScript() {

        boolean result = false;
        try {
            // Both a missing schema and a failed schema lookup yield false, which leaves the
            // editor script out of the page.
            result = (siteSchema() != null) && siteSchema().hasWYSIWYGComponent();
        }
        catch (CVXMLException e) {
            ExceptionLogWriter.logException(e, "SiteEdit.showWYSIWYGScript(). Can't fetch siteSchema for site.");
        }
        return result;
    }

    // Tag Category Stuff
    private NSArray _tags = null;
    /**
     * Cached for the page's lifetime from the session's parent categories. categoryComponent uses
     * the list both as the allowed objects and as the parents.
     */
    public NSArray parentTags() {
        if (_tags == null) {
            _tags = super.cvSession().parentCategories();
        }
        return _tags;
    }

    public NSArray userGroupsArray() {

        if (_tagArray == null) {
            if (logger.isDebugEnabled()){
                logger.debug("TAGSARRAY IS NULL");
            }
            try {
                // At most MAX_COUNT parent security tags of the active site are fetched. Super
                // users, admins, support users and site admins see all of them.
                NSArray allTags = Tag.parentSecurityTagsForSite(cvSession().defaultEditingContext(), super.activeLocale(), ((CVSession) session())
                        .activeSite(), MAX_COUNT);
                if (((CVSession) session()).isSuperUserOrAdminOrSupport() || ((CVSession) session()).isSiteAdmin()) {
                    _tagArray = allTags;
                } else {/*
                         * user classes only see the tags to which they have access
                         */
                    NSMutableArray allowedTags = new NSMutableArray();
                    Object nextTag = null;
                    // The loop runs backwards, so the filtered list reverses the fetch order.
                    // Example: fetched [t1, t2, t3] with access to t1 and t3 gives [t3, t1].
                    for (int i = allTags.count(); i > 0;) {
                        nextTag = allTags.objectAtIndex(--i);
                        if (((CVSession) session()).activeUser().contentSecurityTagsForUser().containsObject(nextTag)) {
                            allowedTags.addObject(nextTag);
                        }
                    }
                    _tagArray = allowedTags;
                }
            }
            catch (Throwable exception) {
                ExceptionLogWriter.logException(exception, "RoleProperty.securityTagArray()  Problem fetching security tags ", cvSession()
                        .defaultEditingContext());
                // On failure null is returned and _tagArray stays null, so the next call fetches
                // again.
                return null;
            }
        }
        return _tagArray;
    }

    public WOComponent categoryComponent() {

        // The selector is built once and reused on later calls. The wrapper's selectedTags must be
        // an NSMutableArray at run time, or the cast throws.
        if (categoriesPage == null) {
        	categoriesPage = (ParentChildSelector) pageWithName("ParentChildSelector");
        	categoriesPage.setAllowedObjects(this.parentTags());
        	categoriesPage.setAdminComponent(true);
        	categoriesPage.setClassNameToUse("Tag");
        	categoriesPage.setParents(this.parentTags());
        	categoriesPage.setSelectedObjects((NSMutableArray) siteXMLWrapper.selectedTags());
        	categoriesPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
        	categoriesPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
        }
        return categoriesPage;
    }

    /**
     * Selector components created on first request by the two accessor methods below and kept for
     * the life of this page.
     */
    ParentChildSelector userGroupsPage = null;
    ParentChildSelector categoriesPage = null;

    public WOComponent usergroupsComponent() {

       if (userGroupsPage == null) {

        	Site s = siteXMLWrapper.site();
        	if (s == null) {
        		s = siteXMLWrapper.parentSite();
        	}

            // Built once, like the category selector. The allowed objects and the parents both
            // come from userGroupsArray, so a non-admin sees only their permitted groups.
            userGroupsPage = (ParentChildSelector) pageWithName("ParentChildSelector");
            userGroupsPage.setTagtype(1);
            userGroupsPage.setAllowedObjects(userGroupsArray());
            userGroupsPage.setAdminComponent(true);
            userGroupsPage.setClassNameToUse("Tag");
            userGroupsPage.setParents(userGroupsArray());
            userGroupsPage.setAvailableObjectsLabel("LISTUSERGROUP_SECTION_TITLE");
            userGroupsPage.setSelectedObjectsLabel("SELECTED_USER_GROUPS");

            // The selector is given the wrapper's selectedUserGroups field directly as its
            // selected objects.
            userGroupsPage.setSelectedObjects(siteXMLWrapper.selectedUserGroups);

       		userGroupsPage.setHeading(getLocalizedResource("CONTENTREVIEW_USERGROUPS"));
        }
        return userGroupsPage;
    }    
}
