/*
 * A WebObjects form page for translating one content item into a destination locale: the source
 * side shows a chosen version of the content in another locale as sourceDocument, and the
 * destination side edits destinationDocument through localizedContentWrapper. Callers set the page
 * up in order: useWrapper for the source, setDesinationLocale, any flag setters such as
 * setLatestVersion or setCopiedFromSource, and then setDestinationContentText, which picks the
 * matching source version and builds or loads the destination document. processForm sends each
 * submitted action name to a handler. Several handlers (copy, auto-translate, show diff, save and
 * continue) build a fresh ContentLocalizeForm and copy this page's wrappers and flags onto it.
 * Cached lists of versions, diff versions and the source display component are cleared whenever
 * the source locale or version changes.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.tasks.TaskList;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.im.exceptions.IMEffectivityDateWarning;
import com.renrevia.model.ContentText;
import com.renrevia.model.EOFactory;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.components.CancelConfirmationPage;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.integration.TranslationDelegateHandler;
import com.renrevia.services.tasks.events.CreateWorkflowTask;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves as the wrapped page for useWrapper, as the navigation form that takes processForm
 * actions, and as the container handed to the cancel confirmation page.
 */
public class ContentLocalizeForm extends AdminBasePage implements IWrappedBasePage, INavigationForm,ICancelableContentContainer {

	public static Logger logger = Logger.getLogger(ContentLocalizeForm.class); // create an instance of the logger.
    public ContentWrapper contentWrapper = null; // local reference to the ContentWrapper
    public Document sourceDocument = null;   // the original document corresponding to the source ContentText
    public boolean translationError = false;    // flag for auto-translate errors
    private NSMutableArray<ContentText> _sourceContentTextLocales = null; // array containing all locales that content has been saved for
    public ContentText sourceContentLocale = null;  // local reference to the ContentText for the version of the document used in the localization process
    public ContentText selectedSourceContentLocale = null;  // local reference to the selected ContentText for the locale of the document used in the localization process
    public Locale destinationLocale = null; // the Locale that the content will be localized to
    public Document destinationDocument = null; // the document that will be managed by the localizedContentWrapper that may need to be persisted
    /**
     * Holds the destination wrapper as it was before copyAllFromSourceDocument replaced its XML;
     * it is passed on to the new page so cancelAction can put that XML back.
     */
    public ContentWrapper sourceLocalizedContentWrapper = new ContentWrapper();
    public ContentWrapper localizedContentWrapper = new ContentWrapper();    // the ContentWrapper that is used to save/manage the locaized ContentText object
    private String previousPageName = "ContentReview";  // the name of the previous page or known method of the class -- used for "Cancel" actions
    public String wrapperName = "EditPageWrapper";  // variable specifying the name of the wrapper, default is EditPageWrapper
    private boolean _isContent = true;  // flag denoting if the document managed is content or a container
    public ContentText contentText; // reference to the ContentText object node for which all commands will apply
    public ContentText selectedDiffContentText = null;  // reference to the ContentText object node for which all diffs will be based
    public ContentText diffVersion = null;  // reference to the ContentText object to list the diff versions of the selected content technology
    private NSArray _diffVersions = null;   // array of ContentText objects to list the versions available for diffing
    public boolean publish = false; // denotes whether the submitted action is a Save or Publish action
    public boolean newVersionsFlag = false; // denotes if newer versions exist for the chosen source version
    public boolean versionNotFoundFlag = false; // denotes if the based-on version is not found among the versions of the source
    private NSArray _translationVersions = null;    // array of ContentText objects for the version the selected content technology
    public ContentText sourceContentText = null;    // reference to the ContentText object for the version of the document used in the localization process
    /**
     * The source ContentText from before a copy from source; cancelAction puts it back into
     * contentWrapper when the copy is abandoned.
     */
    public ContentText originalContentText = null;
    public ContentText selectedSourceContentText = null;    // reference to the ContentText object for the version of the selected document used in the localization process
    private boolean latestVersion = false;  // flag denoting if the latest version of the selected document is the source used in the localization process
    public boolean baseTargetMismatch = false;  // indicator to check if based on and source content version is different
    private boolean _requestIsFromTranslatedVersion = false;    // indicator to denote if the request is from a translated content version
    private WOComponent returnToTransaltedVersion = null;   // the return link if the request is from a translated content version
    /**
     * Set only when the destination wrapper's tracker reports faults; at the end of saveAction it
     * decides whether each tracked entry is written to the security audit log.
     */
    private Boolean securityRegexLogFlag = false;
    /**
     * True only while saveAndContinue() runs saveAction, which reads it to reopen this form on the
     * saved translation instead of leaving the page.
     */
    private boolean saveAndContinue = false;
    /**
     * Marks a page built by copyAllFromSourceDocument; setDestinationContentText then keeps the
     * selected source version instead of searching for it, and save and cancel handle the copied
     * state.
     */
    private boolean isCopiedFromSource = false;
    /**
     * Cleared by useWrapper; isBasedOnContentDeleted() only ever sets it to true, so once the
     * based-on locale is found missing it stays true for this page.
     */
    private boolean isBasedOnContentDeleted = false;
    /**
     * Set to true on the page that showDiff builds when a diff was produced; changeSourceLocale
     * and changeSourceDocument turn it off.
     */
    private boolean showChanges = false;
    /**
     * Assigned only by showDiff on the page it builds, and read by contentDiffViewComponent.
     */
    private ContentVersionComparator.ContentDiffDetails diffDetails;
    
    
	public boolean getShowChanges() {
		return showChanges;
	}

	public void setShowChanges(boolean showChanges) {
		this.showChanges = showChanges;
	}	
	
	public boolean isCopiedFromSource() {
		return isCopiedFromSource;
	}

	public void setCopiedFromSource(boolean isCopiedFromSource) {
		this.isCopiedFromSource = isCopiedFromSource;
	}

	public ContentLocalizeForm(WOContext ctx) {
	    super(ctx);
	    // Only the destination wrapper gets the editor height increment of 300;
	    // sourceLocalizedContentWrapper keeps its default.
	    this.localizedContentWrapper.setCustomWYSIWYGHeightIncrement(300);
	}

	/**
	 * Method to set the previous page when the user presses the "Cancel" link
	 * @param value     the name of the previous page or known method of this class
	 */
	public void setPreviousPageName(String value) {
	    this.previousPageName = value;
	}

	/**
	 * Method to specify the appropriate page wrapper for the content type
	 * @param value name of the WrapperName to load
	 */
	public void usePageWrapperName(String value) {
	    this.wrapperName = value;
	}

	   /**
	    * Method to set the indicator to denote is the request is from a translated content version
	    * @param value      true if the request is from a translated content version, false otherwise
	    */
	public void setRequestIsFromTranslatedVersion(boolean value) {
	    this._requestIsFromTranslatedVersion = value;
	}

	public boolean requestIsFromTranslatedVersion() {
	    return this._requestIsFromTranslatedVersion;
	}

	   /**
	    * Method to set the return component when the request comes from a translated content version.
	    * @param value  the component to return to
	    */
	public void setReturnToTransaltedVersion(WOComponent value) {
	    this.returnToTransaltedVersion = value;
	}

	public WOComponent returnToTransaltedVersion() {
	    return returnToTransaltedVersion;
	}
	
	/**
	 * The flag is passed straight to ContentHelper.writeLocalizedContentText in saveAction.
	 */
	public void setIsContent(boolean value) {
	    this._isContent = value;
	}
	
	/**
	 * @return NSArray containing the latest ContentText of each locale other than the destination locale, skipping major version 0.
	 */
	public NSArray<ContentText> sourceContentTextLocales() {
	    // The list is built once per page and kept. It filters against destinationLocale, so if it
	    // is first called before setDesinationLocale no locale is removed, and the cached result
	    // keeps every locale.
	    if (_sourceContentTextLocales == null) {
	    	_sourceContentTextLocales = new NSMutableArray();
	        NSArray<ContentText> latestContentForAllLocalesWithMinorVer = null;
	        NSMutableArray<ContentText> latestContentForAllLocales = new NSMutableArray();
	        try {
	            // Takes the latest text of every locale, then keeps only those with a major
	            // version other than 0. For example 0.3 is dropped and 1.2 is kept.
	            latestContentForAllLocalesWithMinorVer = this.contentWrapper.content().latestContentTextForAllLocales();
	            int allContentCount = latestContentForAllLocalesWithMinorVer.count();
	            for (int i = 0; i < allContentCount; i++) {
	                ContentText latestContentLocale = latestContentForAllLocalesWithMinorVer.get(i);
	                if(latestContentLocale.majorVersion().intValue() != 0){
	                	latestContentForAllLocales.addObject(latestContentLocale);
	                }
	            }
	        } catch (CVDatabaseException e) {
	            // On a database error the error is logged and the method goes on with an empty
	            // list, so the page offers no source locales.
	            logger.error("Error occured while fetching all locales: " + e.getMessage(), e);
	        }
	        if (latestContentForAllLocales != null) {
	            NSArray<ContentText> viewableContentTexts = new NSMutableArray();
	            // Super users, admins, support and site admins see every locale; other users see
	            // only the texts that pass userCanViewDocument.
	            if (this.activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
	                viewableContentTexts = latestContentForAllLocales;
	            } else {
	                for (ContentText ct : latestContentForAllLocales) {
	                    if (ct.userCanViewDocument(this.activeUser()))
	                        viewableContentTexts.add(ct);
	                }
	            }
	            for (int i = 0; i < viewableContentTexts.count(); i++) {
	                ContentText ct = viewableContentTexts.objectAtIndex(i);
	                // The destination locale is left out so it can never be picked as its own
	                // source.
	                if ( !ct.locale().equals(this.destinationLocale) ) {
	                    _sourceContentTextLocales.addObject(ct);
	                }
	            }
	        }
	    }
	    return _sourceContentTextLocales;
	}

	// returns an array of ContentText ojbects
	public NSArray translationVersions() {
	    // Cached until changeSourceLocale clears it, because the list depends on the locale of
	    // contentWrapper's current text. It stays null when the content has no texts, so callers
	    // check for null.
	    if (_translationVersions == null) {
	        NSArray contentTextList = this.contentWrapper.content().contentTextList();
	        if (contentTextList != null && contentTextList.count() > 0) {
	            NSMutableArray tmp = new NSMutableArray();
	            for (int i = 0; i < contentTextList.count(); i++) {
	                ContentText ct = (ContentText)contentTextList.objectAtIndex(i);
	                // Keeps texts in the source locale that the active user can view and whose
	                // minor version is 0. For example 2.0 is kept and 2.1 is dropped. The result
	                // is then sorted by major and minor version.
	                if (ct.locale().equals(this.contentWrapper.contentText().locale()) &&
	                    ct.userCanViewDocument(this.activeUser()) && 
	                       ct.minorVersion().intValue() == 0) {
	                    tmp.addObject(ct);
	                }
	            }
	            _translationVersions = ContentText.sortedByMajorAndMinorVersion(tmp);
	        }
	    }
	    return _translationVersions;
	}

	//returns the description of the source locale
	public String sourceContentTextLocaleLabel() {
	    return this.sourceContentLocale.locale().localeDesc();
	}

	//returns text of the form major.minor
	public String sourceContentTextVersionLabel() {
	    return this.sourceContentText.prettyPrintVersion();
	}

	/* 
	*  IWrappedBasePage Methods
	*/
	/**
	 * Method to set the ContentWrapper object into which the content information can be stored
	 * @param value         the wrapper containing all of the information for the content to manipulate or construct
	 */
	@Override
	public void useWrapper(EOBaseWrapper value) {
	    try {
	        // Values that are not ContentWrapper are ignored and leave every field as it was.
	        if (value instanceof ContentWrapper) {
	            this.contentWrapper = (ContentWrapper)value;
	            this.contentText = this.contentWrapper.contentText();
	            // The source version picker and the source locale picker both start at the
	            // wrapper's current text.
	            this.selectedSourceContentText = this.contentText;
	            this.selectedSourceContentLocale = this.contentText;
	            // The source is run through token preparation for display, the same as every other
	            // source document this page shows.
	            this.sourceDocument = TokenScanner.prepareTokensForDisplaying(this.contentWrapper.document());
	            this.isBasedOnContentDeleted = false;
	        }
	    } catch (Exception e) {
	    	ExceptionLogWriter.logException(e, "ContentLocalizeForm.useWrapper() value=" + value);
	    }
	}

	/**
	 * The destination locale is used to filter source locales, is written onto the saved
	 * translation, is passed to the translation delegate and is checked in the publish rights.
	 */
	public void setDesinationLocale(Locale value) { destinationLocale = value; }

	/**
	 * Shows the error row when a newer source version exists or the based-on version could not be
	 * found.
	 */
	public boolean showErrorRow() { return (this.newVersionsFlag || this.versionNotFoundFlag); }

	// Sets the translation to edit and picks the matching source version;
	//   without a translation, an empty destination document is built from the source
	public void setDestinationContentText(ContentText value) {
	    try {
	        if (value != null) {
	            // An existing translation is loaded into the destination wrapper, and its document
	            // becomes the destination.
	            this.localizedContentWrapper.setContentText(value);  // set the contentWrapper
	            this.destinationDocument = this.localizedContentWrapper.document();
	            // Source matching runs only when the translation records both a based-on major and
	            // minor version and the source has versions to pick from.
	            if (value.basedMajorVersion() != null && value.basedMinorVersion() != null && this.translationVersions() != null && this.translationVersions().count() > 0) {
	                boolean found = false;
	                // latestVersion must be set before this call (autoTranslate, copy, showDiff
	                // and save-and-continue do so). The entry at index 0 of the sorted list is
	                // then taken as the source.
	                if (this.latestVersion) {
	                    found=true;
	                    this.versionNotFoundFlag = false;
	                    this.selectedSourceContentText = (ContentText)translationVersions().objectAtIndex(0);
	                    this.sourceDocument = DOMHelper.stringToDocument(this.selectedSourceContentText.xml(),true);
	                } else if(!isCopiedFromSource){
	                    for (int i = 0; i < (translationVersions().count()); i++) {
	                        ContentText ct = (ContentText)translationVersions().objectAtIndex(i);
	                        if (ct.majorVersion().equals(value.basedMajorVersion()) && (ct.minorVersion().equals(value.basedMinorVersion()))) {
	                            this.selectedSourceContentText = ct;
	                            this.sourceDocument = DOMHelper.stringToDocument(ct.xml(),true);
	                            found = true;
	                            if (i > 0 && i <= translationVersions().count()-1) {
	                                this.newVersionsFlag = true;
	                            }
	                            break;
	                        }
	                    }
	                }else{
	                    this.sourceDocument = DOMHelper.stringToDocument(this.selectedSourceContentText.xml(),true);
	                    found = true;
	                }
	                // When no version matches, the flag is raised and the source falls back to the
	                // entry at index 0.
	                if (!found) {
	                    this.versionNotFoundFlag = true;
	                    this.selectedSourceContentText = (ContentText)translationVersions().objectAtIndex(0);
	                    this.sourceDocument = DOMHelper.stringToDocument(this.selectedSourceContentText.xml(),true);
	                }
	            }  
	        } else {
	            // With no translation yet, a new document is created whose root is named by the
	            // root schema attribute's system value, and it is filled from the source root.
	            // This needs sourceDocument from useWrapper. Nothing is built when there is no
	            // root attribute.
	            XMLSchemaAttribute rootSA = this.rootSA();
	            if (rootSA != null) {
	                this.destinationDocument = DOMHelper.createDocumentWithRoot(rootSA.systemValue(),true);
	                Element destinationRootElement = this.destinationDocument.getDocumentElement();
	                Element sourceRootElement = this.sourceDocument.getDocumentElement();
	                this.localizedContentWrapper.initXMLForAttributeWithSourceDocument(rootSA,destinationRootElement,sourceRootElement);
	                this.localizedContentWrapper.setXMLSchema(rootSA.schema());
	                this.localizedContentWrapper.setDocument(this.destinationDocument);
	                this.localizedContentWrapper.setSchemaOwner(this.contentWrapper.schemaOwner());
	            }
	        }
	        //now we need to scan the documents and set any state information necessary
	        sourceDocument = TokenScanner.prepareTokensForDisplaying(sourceDocument);   
	        destinationDocument = TokenScanner.prepareTokensForDisplaying(destinationDocument);
	        // Runs last because it compares the final selected source with the translation's
	        // based-on values.
	        checkForVersionMismatch();      
	    } catch (Exception eCVDB) {
	        logger.error(eCVDB,eCVDB);
	    }
	}

	public void setDestinationDocumentForAutoTranslation(Document doc) {
	    // Used when no translation exists yet: the given document (translated or copied) becomes
	    // the destination as it is, without the schema-driven fill from the source that
	    // setDestinationContentText does. With no root schema attribute nothing changes.
	    try {
	            XMLSchemaAttribute rootSA = this.rootSA();
	            if (rootSA != null) {
	                this.destinationDocument = doc;
	                this.localizedContentWrapper.setXMLSchema(rootSA.schema());
	                this.localizedContentWrapper.setDocument(this.destinationDocument);
	                this.localizedContentWrapper.setSchemaOwner(this.contentWrapper.schemaOwner());
	            }
	    }catch (Exception e) {
	        logger.error(e,e);
	    }
	}

	// used for the destination form header
	public String localeVersionText() {
	    // Stays empty until a translation exists. For major 2 and minor 1 the text is the locale
	    // description, the localized version label, then ": 2.1".
	    String result = "";
	    if (this.localizedContentWrapper.contentText() != null) {
	        result = this.localizedContentWrapper.contentText().locale().localeDesc() + " " + super.getLocalizedResource("SITE_WIDE_VERSION_LABEL") + ": " + this.localizedContentWrapper.contentText().majorVersion() + "." + this.localizedContentWrapper.contentText().minorVersion();
	    }
	    return result;
	}

	public XMLSchemaAttribute rootSA() {
	    XMLSchemaAttribute rootSA = null;
	    try {
	        // Looks up the root attribute of the "RESPONSE" schema type for the schema owner. It
	        // is not cached, so each call queries again, and it gives null when there is no schema
	        // owner or the lookup fails.
	        if (this.contentWrapper.schemaOwner() != null) {
	            rootSA = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(super.defaultEditingContext(),"RESPONSE",this.contentWrapper.schemaOwner());
	        }
	    } catch (Exception e) {
	    	ExceptionLogWriter.logException(e, "ContentLocalizeForm.rootSA()");
	    }
	    return rootSA;          
	}

	public WOComponent saveAndPublish() {
	    // publish stays true after a successful save; saveAction resets it only on its failure and
	    // fault paths.
	    this.publish = true;
	    return saveAction();
	}

	public WOComponent confirmCancelation() {
		// Gives null if building the confirmation page throws. Otherwise this page is handed to it
		// as the cancelable container, with the cancel message resource name.
		CancelConfirmationPage nextPage = null;
	    try {
	    	nextPage = this.pageWithName(CancelConfirmationPage.class);
	    	nextPage.useCancelableContentPage(this);
			nextPage.setCancelConfirmationMessageResourceName("CONTENTLOCALIZEFORM_CANCEL");
	    } catch (Throwable e) {
	    	logger.error(e,e);
	    }
	    return nextPage;
	}

	public WOComponent copyAllFromSourceDocument() {
		// Builds a new form whose destination holds the XML of the selected source version, so the
		// user starts from a full copy.
		WOComponent nextPage = pageWithName(ContentLocalizeForm.class);
		try{	
			// The current destination wrapper and the original source text are saved before
			// anything changes, so a cancel on the new page can restore them.
			sourceLocalizedContentWrapper=this.localizedContentWrapper;
			originalContentText=this.contentText;
			// The new page's source wrapper points at the selected source version and keeps the
			// schema owner, the previous page, the inbox return and the attached task.
			ContentWrapper wrapperToUse = new ContentWrapper();
			wrapperToUse.setContentText(selectedSourceContentText);
			wrapperToUse.setSchemaOwner(this.contentWrapper.schemaOwner());
			wrapperToUse.setPreviousPage(this.contentWrapper.previousPage());
			wrapperToUse.setReturnToInBox(this.contentWrapper.returnToInBox());
			wrapperToUse.setAttachedTask(this.contentWrapper.attachedTask());
			((IWrappedBasePage)nextPage).useWrapper(wrapperToUse);
			((ContentLocalizeForm)nextPage).setDesinationLocale(this.destinationLocale);
			((ContentLocalizeForm)nextPage).setCopiedFromSource(true);
			
			// setLatestVersion is called before setDestinationContentText below, so the new page
			// takes index 0 of its version list as the source.
			if(selectedSourceContentText.isLatestVersion()){
				((ContentLocalizeForm)nextPage).setLatestVersion(true);	
			}
			
			// Counter attributes from this page's destination are first copied into the parsed
			// source; the source XML then replaces the translation's XML in memory.
			ContentText ctToLocalize = this.localizedContentWrapper.contentText();
			Document sourceDocument = DOMHelper.stringToDocument(selectedSourceContentText.xml(),true);
			if (ctToLocalize != null) {
				XMLSchemaAttribute.copyCounterAttributesFromSourceToDestinationDocument(sourceLocalizedContentWrapper.xmlSchema(),this.destinationDocument,sourceDocument);	
				ctToLocalize.setXml(DOMHelper.print(sourceDocument));
				((ContentLocalizeForm)nextPage).setDestinationContentText(ctToLocalize);
				
			} else {
				// With no translation yet, counter attributes in the copied source are blanked and
				// the document is installed as a new destination.
				XMLSchemaAttribute.setCounterAttributesValueToBlank(sourceLocalizedContentWrapper.xmlSchema(),sourceDocument);	
				((ContentLocalizeForm)nextPage).setDestinationDocumentForAutoTranslation(sourceDocument);
			}
			
			/* setting original Content wrapper of source , so that if cancel performed on new page
			 * then it has original content */ 
			((ContentLocalizeForm)nextPage).sourceLocalizedContentWrapper=this.sourceLocalizedContentWrapper;
			((ContentLocalizeForm)nextPage).originalContentText=this.originalContentText;
			((ContentLocalizeForm)nextPage).selectedSourceContentLocale = this.selectedSourceContentLocale;
			((ContentLocalizeForm)nextPage).setReturnToTransaltedVersion(this);

		}catch(Exception e){
			// On failure the new page is still returned with whatever setup was done before the
			// error.
			logger.error(e,e);
		}
		return nextPage;
	}
	
	
	public WOComponent saveAction() {
	    WOComponent nextPage = null;
	    // Cleared on each save so only faults found in this submission are audit logged.
	    securityRegexLogFlag = false;
	    // The write is skipped entirely when the destination tracker has faults; the else branch
	    // handles that case.
	    if (!this.localizedContentWrapper.trackerHasFaults()) {
		    try {
		        // Reverses the display token preparation for the destination locale before the
		        // document is stored in the wrapper.
		        this.destinationDocument = TokenScanner.prepareTokensForWriting(this.destinationDocument,this.destinationLocale);
		        this.localizedContentWrapper.setDocument(this.destinationDocument);
		        this.localizedContentWrapper.setLocale(this.destinationLocale);
		
		        // Describes the source version the translation is based on, which the write step
		        // receives together with the destination wrapper.
		        ContentWrapper wrapperToUse = new ContentWrapper();
		        wrapperToUse.setContentText(this.selectedSourceContentText);
		        wrapperToUse.setSchemaOwner(this.contentWrapper.schemaOwner());
		        if(saveAndContinue){
		        	wrapperToUse.setSaveAndContinue(true);
		        }
		        
		        ContentText savedContentText = ContentHelper.writeLocalizedContentText(super.defaultEditingContext(), (Session)this.session(), wrapperToUse, this.localizedContentWrapper, this._isContent, this.publish, this.isCopiedFromSource());
		        // Points contentWrapper at the saved text so the page shown next sees the new
		        // version.
		        if (savedContentText != null)
		          this.contentWrapper.setContentText(savedContentText);
		        
		        // Save and continue reopens this form on the saved translation with latestVersion
		        // set, so the newest source version is chosen. The saved text is marked as
		        // save-and-continue, which cancelAction later reads.
		        if(saveAndContinue){
		        	wrapperToUse.setSaveAndContinue(false);
		        	savedContentText.setSaveAndContinueClicked(true);
		        	nextPage = pageWithName(ContentLocalizeForm.class);
		        	((IWrappedBasePage)nextPage).useWrapper(wrapperToUse);
		            ((ContentLocalizeForm)nextPage).setDesinationLocale(savedContentText.locale());
		            ((ContentLocalizeForm)nextPage).setLatestVersion(true);
		            ((ContentLocalizeForm)nextPage).setDestinationContentText(savedContentText);
		            ((ContentLocalizeForm)nextPage).setCopiedFromSource(this.isCopiedFromSource);
		            ((ContentLocalizeForm)nextPage).setReturnToTransaltedVersion(this);
		        }else{
		        	savedContentText.setSaveAndContinueClicked(false);
		        	// A normal save goes to the page named by previousPageName, given the updated
		        	// contentWrapper.
		        	nextPage = this.pageWithName(this.previousPageName);
		        	((IWrappedBasePage)nextPage).useWrapper(this.contentWrapper);
		        }
		        
		        // Published or pending versions are checked for effectivity gaps and overlaps. A
		        // warning is only logged, and it reaches the user only when the next page is
		        // ContentReview.
		        if (savedContentText.isPublished() || savedContentText.isPending()) {
		          try {
		            ContentHelper.checkForGapsAndOverlaps(savedContentText);
		          } catch (IMEffectivityDateWarning e) {
		            logger.warn(e);
		            if (nextPage instanceof ContentReview) {
		              ((ContentReview)nextPage).setEffectivityDateWarning(e);
		            }
		          }
		        }
		    } catch (CVFTPException ftpException) {
		        // On an FTP failure publish is reset, error number 7005 is logged, and an error
		        // page is shown that links back to ContentReview.
		        this.publish = false;
		        ftpException.appendLogInfo("ContentLocalizeForm.nextAction(). FTP Issue Failed to save the settings for the content. Values: ContentWrapper: " + this.contentWrapper);
				    ftpException.setErrorNumber(7005);
				    logger.error(ftpException, ftpException);
				    ContentReview returnPage = pageWithName(ContentReview.class);
				    returnPage.useWrapper(this.contentWrapper);
				    nextPage = this.detailedErrorPage(returnPage,this.getLocalizedResource("CONTENT_SAVE_ERROR_RETURN_LINK"),this.getLocalizedResource("CONTENT_SAVE_ERROR_TITLE"),this.getLocalizedResource("CONTENT_SAVE_IO_ERROR"));                           
		    } catch(CVDatabaseException dbException) {
		        // On a database failure publish is reset, error number 3001 is logged, and the
		        // error page links back to this form.
		        this.publish = false;
		        dbException.appendLogInfo("ContentLocalizeForm.nextAction(). Failed to save the localized ContentTex for the content. Values: ContentWrapper: " + this.contentWrapper);
		        dbException.setErrorNumber(3001);
		        logger.error(dbException, dbException);
		        nextPage = this.detailedErrorPage(this,this.getLocalizedResource("CONTENTLOCALIZEFORM_VERSION_ERROR_RETURN_LINK"),this.getLocalizedResource("CONTENT_SAVE_ERROR_TITLE"),this.getLocalizedResource("CONTENTLOCALIZEFORM_VERSION_NOT_FOUND"));
		    }
	    } else {
	    	// With tracker faults nothing is saved and nextPage stays null.
	    	this.publish = false;
	    	this.securityRegexLogFlag = true;
	    }
	    
	    if (this.securityRegexLogFlag) {
	    	// Each tracked entry is written to the security audit log with the session locale,
	    	// site and user and the client IP address, and the tracker is then emptied.
	    	Iterator securityLogIterator = this.localizedContentWrapper.getSecurityLogTracker().keySet().iterator();
	    	while ( securityLogIterator.hasNext() ) {
                SecurityAuditLog.info(SecurityAuditLog.SecurityAction.SECURITY_ESAPI_LOG,this.cvSession().activeLocale(),this.cvSession().activeSite(),this.cvSession().activeUser(),this.localizedContentWrapper.getSecurityLogTracker().get(securityLogIterator.next()).toString(), this.clientIpAddress());
            }
			if (this.localizedContentWrapper.getSecurityLogTracker().size() > 0 ) {
				this.localizedContentWrapper.clearSecurityLogTracker();
			}
		}
	    
	    return nextPage;
	}
	
	 /**
     * Method to allow cancels from this page -- by default, it is set to the method to return to the "Edit" page of the content.
     *@return the page to display after clicking on the Cancel link
     */
    public WOComponent cancelAction() {
        // The save-and-continue mark lives on the translation's ContentText, so it is only read
        // when a translation exists.
        boolean isSaveAndContinueClicked = false;
        if(this.localizedContentWrapper.contentText()!=null){
        	isSaveAndContinueClicked = this.localizedContentWrapper.contentText().isSaveAndContinueClicked();
        }
        if(isSaveAndContinueClicked){
			// Workflow changes after save and continue are made under the session editing
			// context's lock; any exception reverts them, and the lock is always released.
			EOEditingContext ec = this.cvSession().defaultEditingContext();
			try {
				boolean alreadyAssigned = false;
				ec.lock();
				// Clears the mark first so a later cancel does not repeat this handling.
				this.localizedContentWrapper.contentText().setSaveAndContinueClicked(false);
				if (this.contentWrapper.schemaOwner().hasWorkflow()) {
					// For a workflow content type, a translation that already has a step and a
					// non-zero minor version gets the source text's workflow step.
					if(this.localizedContentWrapper.contentText().workflowStep() != null && 
							this.localizedContentWrapper.contentText().minorVersion().intValue() != 0){
						// Set the current Workflow Step
						if (this.localizedContentWrapper.contentText().minorVersion().intValue() != 0) {
							this.localizedContentWrapper.contentText().addObjectToBothSidesOfRelationshipWithKey(this.contentWrapper.contentText().workflowStep(), ContentText.workflowStepKey());
						}

					}else if(this.localizedContentWrapper.contentHasChangesThatAffectWorklow()){

						// Otherwise, if the changes affect the workflow, the translation gets the
						// workflow's first step and a task is created. When createWorkFlowTask
						// returns false, a "NEW" workflow event is also posted.
						WorkflowStep step = WorkflowStep.firstWorkflowStepForWorkflow(this.localizedContentWrapper.getWorkflow());
						if (step != null) {
							this.localizedContentWrapper.contentText().addObjectToBothSidesOfRelationshipWithKey(step, ContentText.workflowStepKey());
							alreadyAssigned = ContentHelper.createWorkFlowTask(ec, this.localizedContentWrapper.contentText(), this.cvSession().activeSite(), this.cvSession().activeUser(), this.cvSession().mailInfo());
							if (!alreadyAssigned) {
								CreateWorkflowTask.postEvent(this.localizedContentWrapper.contentText(), null, null, this.cvSession().mailInfo(), "NEW", this.cvSession().activeSite(), this.localizedContentWrapper.contentText().locale(), this.cvSession().activeUser() );
							}
						}
					}
	            }
        	ec.saveChanges();
        }catch(Exception exp) {
            logger.error("Exception while assigning tasks .",exp);
            ec.revert();
          }finally{
	          ec.unlock();
          }
        }
        try{
        	// The session temp directory is emptied on every cancel; a failure is only logged.
        	CVFTPHelper.deleteFiles(this.cvSession().sessionTempDirectory());
        } catch(Exception e){
        	logger.error("Error Deleting tmp file while cancel action on cotent edit",e);
        }
        try{
        	// For a copied page that was not saved and continued, the pre-copy translation XML and
        	// the original source text are restored. After save and continue, contentWrapper
        	// instead points at the saved translation.
        	if(isCopiedFromSource()){
        		if(!isSaveAndContinueClicked){
        			if(sourceLocalizedContentWrapper.contentText()!=null && sourceLocalizedContentWrapper!=null && sourceLocalizedContentWrapper.document()!=null){
        				ContentText localizedContentText = sourceLocalizedContentWrapper.contentText();
        				localizedContentText.setXml(DOMHelper.print(sourceLocalizedContentWrapper.document()));
						this.localizedContentWrapper.setContentText(localizedContentText);
        			}
					this.contentWrapper.setContentText(originalContentText);
        		}else{
        			this.contentWrapper.setContentText(this.localizedContentWrapper.contentText());	
        	    }
        	}
        }catch(CVDatabaseException e){
        	logger.error("Exception occured while setting content text in ContentLocalizeForm.cancelAction()",e);
        }
        WOComponent nextPage = null;
        // Any pending security tracker entries are dropped without being logged.
        if (this.localizedContentWrapper.getSecurityLogTracker().size() > 0 ) {
			this.localizedContentWrapper.clearSecurityLogTracker();
        }
        try {
        	// Navigation order: the translated-version return page first, then the task list when
        	// the wrapper came from the inbox's TaskList (the session's list, or a new one), and
        	// otherwise previousPageName.
        	if (this.requestIsFromTranslatedVersion()) {
		        nextPage = this.returnToTransaltedVersion();
		    } else if ((this.contentWrapper!= null) && (this.contentWrapper.returnToInBox() && this.contentWrapper.previousPage() != null && this.contentWrapper.previousPage().equalsIgnoreCase("TaskList"))) {
				nextPage = TaskList.getTaskListFromSession(this.session());
				if (nextPage == null) {
					nextPage = this.pageWithName(TaskList.class);
				}
			} else {
		        nextPage = this.pageWithName(this.previousPageName);
		        ((IWrappedBasePage)nextPage).useWrapper(this.contentWrapper);
		    }
	    } catch (CVDatabaseException dbException) {
	        // A database error is logged with error number 3001 and shown on a Message page whose
	        // link returns to this form.
	        dbException.appendLogInfo("ContentLocalizeForm.cancelAction(). Failed to cancel on localized ContentTex for the content. Values: ContentWrapper: " + this.contentWrapper);
	        dbException.setErrorNumber(3001);
	        ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
	        exceptionHandler.logException(this.cvSession().defaultEditingContext());
	        nextPage = this.pageWithName("Message");
	        ((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE",((CVSession)this.session()).activeLocale()));
	        ((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)this.session()).activeLocale()));
	        ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT",((CVSession)this.session()).activeLocale()), this);
	    }    
	    return nextPage;
    }

	public WOComponent processForm(String actionChoice) {
	    WOComponent nextPage = null;
	    if (actionChoice != null) {     
	        // Matching ignores case and surrounding spaces throughout: the first four names
	        // compare in upper case and the rest use equalsIgnoreCase, so " saveAction " runs
	        // saveAction. Unknown names and null give null.
	        if (actionChoice.trim().toUpperCase().equals("SAVEACTION"))
	            nextPage = saveAction();
	        else if (actionChoice.trim().toUpperCase().equals("SAVEANDCONTINUE"))
	            nextPage = saveAndContinue();
	        else if (actionChoice.trim().toUpperCase().equals("CANCELACTION"))
	            nextPage = cancelAction();
	        else if (actionChoice.trim().toUpperCase().equals("SAVEANDPUBLISH"))
	            nextPage = saveAndPublish();
	        else if (actionChoice.trim().equalsIgnoreCase("changeSourceLocale"))
	                nextPage = changeSourceLocale();
	        else if (actionChoice.trim().equalsIgnoreCase("changeSourceDocument")) 
	                nextPage = changeSourceDocument();
	        else if (actionChoice.trim().equalsIgnoreCase("showDiff"))
	                nextPage = showDiff();
	        else if (actionChoice.trim().equalsIgnoreCase("autoTranslate"))
	                nextPage = autoTranslate();
	        else if (actionChoice.trim().equalsIgnoreCase("confirmAction"))
            		nextPage = confirmCancelation();
	        else if (actionChoice.trim().equalsIgnoreCase("copyAllFromSourceDocument"))
            	nextPage = copyAllFromSourceDocument();
	    }
	    return nextPage; 
	}

	// switches the source to the selected locale and resets the dependent state
	public WOComponent changeSourceLocale() {
	    WOComponent nextPage = null;
	    try {
	    	// Switches the source to the latest text of the chosen locale. It clears the version
	    	// list, the display component and the diff state, because they all depend on the
	    	// source locale. The method returns null in every path.
	    	this.setShowChanges(false);
	        this.contentWrapper.setContentText(this.selectedSourceContentLocale);
	        this.selectedSourceContentText = this.selectedSourceContentLocale;
	        this.sourceDocument = TokenScanner.prepareTokensForDisplaying(this.contentWrapper.document());
	        this._translationVersions = null;
	        this._sourceXmlFormElement = null;
	        this.selectedDiffContentText = null;
	        this._diffVersions = null;
	        // The newest version of the new locale is now the source, so no newer version exists;
	        // versionNotFoundFlag is left as it was.
	        this.newVersionsFlag = false;
	        this.checkForVersionMismatch();
	    } catch(CVDatabaseException e){
	    	logger.error("Exception occured while changing source locale in ContentLocalizeForm.changeSourceLocale()",e);
	    }
	    return nextPage;
	} 
		
	private NSArray _sitesAllowed = null;
	public NSArray sitesAllowed() {
        // Cached once it succeeds; after an error it stays null, and the next call tries again.
        if (_sitesAllowed == null) {
          try{
            _sitesAllowed = super.cvSession().allowedSitesForActiveUserFull();
          }catch (Throwable exception){
            ExceptionLogWriter.logException(exception , "ContentLocalizeForm.sitesAllowed() problem creating the allowed sites for content type" + this.contentWrapper.schemaOwner(), cvSession().defaultEditingContext());
          }
        }
        return _sitesAllowed;
  }
	
	public boolean showWYSIWYGScript(){
		// False when no wrapper has been set yet.
		return (this.contentWrapper!=null ? this.contentWrapper.schemaOwner().hasWYSIWYGComponent() : false);
	}

	// used to propogate the document change on the Diff components when the Source Document changes
	public WOComponent changeSourceDocument() {
	    WOComponent nextPage = null;
	    try {
	    	this.setShowChanges(false);
	        // Re-parses the chosen version's XML as the new source.
	        this.sourceDocument = DOMHelper.stringToDocument(this.selectedSourceContentText.xml(),true);
	        try {
	              // newVersionsFlag is true when the chosen version's guid differs from its latest
	              // version's guid. Failures of this check are logged, and the source change still
	              // goes ahead.
	              if(this.selectedSourceContentText.guid().equalsIgnoreCase(this.selectedSourceContentText.latestVersionContentText().guid())){
	                newVersionsFlag = false;
	              }else{
	                newVersionsFlag = true;
	              }
	              checkForVersionMismatch();
	        } catch (Exception e1) {
	           logger.error(e1,e1);
	        }
	        // Clears the display component and the diff selection so they are rebuilt for the new
	        // source version.
	        this._sourceXmlFormElement = null;
	        this.selectedDiffContentText = null;
	        this._diffVersions = null;      
	    } catch (CVXMLException e) {
	        // When the XML cannot be parsed, the selection goes back to the form's original text
	        // and a generic error page is shown.
	        this.selectedSourceContentText = this.contentText; // reset to orignial
	        super.logException(e);
	        nextPage = super.genericErrorPage(this);
	    }
	    return nextPage;
	}

	public void checkForVersionMismatch(){
	    // Stays false when there is no translation or it has no based-on major version, as for a
	    // first translation.
	    this.baseTargetMismatch = false;
	    try {
	        if (this.selectedSourceContentText != null && this.localizedContentWrapper != null && this.localizedContentWrapper.contentText() != null && 
	                    this.localizedContentWrapper.contentText().basedMajorVersion() != null) {// if major version exists (i.e. not first time localized)
	            String sourceLocale = this.selectedSourceContentText.localeID();
	            int sourceMajor = this.selectedSourceContentText.majorVersion().intValue();
	            int sourceMinor = this.selectedSourceContentText.minorVersion().intValue();
	            String basedLocale =  this.localizedContentWrapper.contentText().basedLocaleID();
	            int basedMajor =  this.localizedContentWrapper.contentText().basedMajorVersion().intValue();
	            int basedMinor =  this.localizedContentWrapper.contentText().basedMinorVersion().intValue();
	            // Any difference counts as a mismatch: with source fr 3.0 and based-on fr 2.0 the
	            // major versions differ, so the flag is set. Locale ids are compared without case.
	            if ((sourceMajor != basedMajor) || (sourceMinor != basedMinor) || !(sourceLocale.equalsIgnoreCase(basedLocale)))
	                this.baseTargetMismatch = true;
	        }
	    } catch (Exception e) {
	            logger.error(e,e);
	    }
	}

	
	public boolean isBasedOnContentDeleted(){
		// check if based on content is deleted
		if(localizedContentWrapper != null && localizedContentWrapper.contentText() != null 
				&& localizedContentWrapper.contentText().basedLocale() != null){
			try {
				// The based-on content counts as deleted when its locale has no latest version
				// text; a database error is logged and leaves the flag unchanged.
				ContentText basedContext = localizedContentWrapper.contentText()
					.latestVersionContentTextForLocale(localizedContentWrapper.contentText().basedLocale());
				if(basedContext == null) {
					isBasedOnContentDeleted = true;
				}
			} catch (CVDatabaseException e) {
				logger.error("Exception in ContentLocalizeForm.isBasedLocaleDeleted()", e);
			}
		}
		return isBasedOnContentDeleted;
	}
	
	public NSArray diffVersions(){
	    // Built once per source selection, from versions whose major number is below the selected
	    // source's. With 4.0, 3.0, 2.0 and 1.0 and source 3.0, the list holds 2.0 and 1.0. It is
	    // null without versions or a selected source.
	    if (this._diffVersions == null && this.translationVersions() != null && this.translationVersions().count() > 0 && this.selectedSourceContentText != null) {
	        NSMutableArray tmp = new NSMutableArray();
	        for (int i = 0; i < this.translationVersions().count(); i++) {
	            ContentText ct = (ContentText)this.translationVersions().objectAtIndex(i);
	            if (ct.majorVersion().intValue() < this.selectedSourceContentText.majorVersion().intValue())
	                tmp.addObject(ct);
	        }
	        if (tmp != null)
	            this._diffVersions = tmp;
	    }
	    return this._diffVersions;
	}

	// used to trigger elements display
	public boolean showDiffSection(){
	    // The diff section appears only when at least one older major version exists.
	    return (this.diffVersions() != null && this.diffVersions().count() > 0);
	}

	public WOComponent autoTranslate() {
	    // The result page is created first so that both the success path and the error path can
	    // fill it in.
	    WOComponent nextPage = this.pageWithName("ContentLocalizeForm");
	    this.translationError = false;
	    boolean resetMismatchFlag = false;
	    try {
	        // The translation delegate class is named by the "TranslationDelegate" configuration
	        // parameter.
	        TranslationDelegateHandler handler = new TranslationDelegateHandler(super.getConfigParameter("TranslationDelegate"));
	        // A configuration flag chooses between full locale codes and language codes for both
	        // sides of the translation.
	        if (super.getConfigParameterAsBoolean("TRANSLATION_DELEGATE_PASS_FULL_LOCALE_CODE")){
	            handler.setBaseLocale(this.contentWrapper.contentText().locale().localeCode());
	            handler.setDestinationLocale(this.destinationLocale.localeCode());
	        } else{
	            handler.setBaseLocale(this.contentWrapper.contentText().locale().languageCode());
	            handler.setDestinationLocale(this.destinationLocale.languageCode());
	        }
	        // The selected source version is translated, in a wrapper of its own so that its
	        // document carries the schema that marks the text attributes.
	        ContentWrapper sourceWrapper = this.contentWrapper;
	        if (this.selectedSourceContentText != null) {
	            sourceWrapper = new ContentWrapper();
	            sourceWrapper.setContentText(this.selectedSourceContentText);
	        }
	        // The source is sent to the delegate from the separate wrapper chosen above, and the
	        // delegate gives back a translated document or null. When it gives null, the new page
	        // is returned without any of the setup below.
	        handler.setXml(sourceWrapper.document());
	        handler.prepareForTranslation();
	        Document doc = handler.doTranslation();    
	        if (doc != null) {
	            if (this.selectedSourceContentText != null) {
	                this.contentWrapper.setContentText(this.selectedSourceContentText);
	                // A selected source flagged "Y" as latest sets latestVersion on the new page,
	                // so setDestinationContentText takes index 0, and the mismatch flag is cleared
	                // afterwards.
	                String latest = this.selectedSourceContentText.latestVersionFlag();
	                if (latest != null && latest.equalsIgnoreCase("Y")) {
	                    ((ContentLocalizeForm)nextPage).setLatestVersion(true);
	                    resetMismatchFlag = true;
	                }
	            }
	            ((IWrappedBasePage)nextPage).useWrapper(this.contentWrapper);
	            ((ContentLocalizeForm)nextPage).setDesinationLocale(this.destinationLocale);
	            // An existing translation has its XML replaced in memory by the translated
	            // document. Without one, the document is installed as a new destination.
	            ContentText ctToLocalize = this.localizedContentWrapper.contentText();
	            if (ctToLocalize != null) {
	            	ctToLocalize.setXml(DOMHelper.print(doc));
	                ((ContentLocalizeForm)nextPage).setDestinationContentText(ctToLocalize);
	            } else {
	                ((ContentLocalizeForm)nextPage).setDestinationDocumentForAutoTranslation(doc);
	            }
	            ((ContentLocalizeForm)nextPage).selectedSourceContentText = this.selectedSourceContentText;
	            // Cleared after setDestinationContentText because that call recomputes the
	            // mismatch flag.
	            if (resetMismatchFlag)
	                ((ContentLocalizeForm)nextPage).baseTargetMismatch = false;
	        }
	    } catch (Throwable e) {
	    	logger.error(e,e);
	        // On failure the new page shows the current translation with translationError set; if
	        // that setup also fails, null is returned.
	        try {
	            ((IWrappedBasePage)nextPage).useWrapper(this.contentWrapper);
	            ((ContentLocalizeForm)nextPage).setDesinationLocale(this.destinationLocale);
	            ContentText ctToLocalize = this.localizedContentWrapper.contentText();
	            ((ContentLocalizeForm)nextPage).setDestinationContentText(ctToLocalize);
	            ((ContentLocalizeForm)nextPage).translationError = true;
	        } catch (Exception e1) {
	        		nextPage = null;
	                logger.error(e,e);
	        }
	    }       
	    return nextPage;
	} 

	// used to trigger "Translation" display
	public boolean delegateExists() {
	    boolean success = false;
	    String className = super.getConfigParameter("TranslationDelegate");
	    // Translation is offered only when the delegate parameter is present and not blank.
	    if (className != null && className.trim().length() > 0) {
	        success = true;
	    }
	    return success;
	}
	
	public WOComponent contentDiffViewComponent() {
	    ContentDiffView contentDiffView = pageWithName(ContentDiffView.class);
	    // diffDetails is set only on pages built by showDiff that received diff details.
	    contentDiffView.setDiffHTML(this.diffDetails.getDiffHTML());
	    return contentDiffView;
	}
	
	@Override
	public NSDictionary safariCacheRandomParameter() {
        NSMutableDictionary result = new NSMutableDictionary();
        // Each call puts a fresh random long under "RANDOMID".
        Random generator = new Random();
        result.setObjectForKey(new Long(generator.nextLong()), "RANDOMID");
        return result;
    }

	// Opens a new form that shows the changes between the selected diff version and the source version
	public WOComponent showDiff()  {
		WOComponent nextPage = null;
		// Nothing happens without a chosen diff version, and the method returns null.
		String htmlDiffLibPath = CVResourcePathHelper.htmlDiffPath(super.context());
		try {
			if (this.selectedDiffContentText != null) {
				nextPage = this.pageWithName(ContentLocalizeForm.class);
				//this will allow us to get the html version of the diff
				ContentVersionComparator comparator = new ContentVersionComparator(this, this.session(),this.selectedDiffContentText,this.selectedSourceContentText,this.selectedSourceContentText.locale(),this.cvSession().activeUser().locale(), htmlDiffLibPath);
				ContentVersionComparator.ContentDiffDetails nextDiffDetails = comparator.generateDiffDetails();
				// The new page's source wrapper points at the selected source version and keeps
				// the schema owner, navigation and attached task.
				ContentWrapper wrapperToUse = new ContentWrapper();
				wrapperToUse.setContentText(this.selectedSourceContentText);
				wrapperToUse.setSchemaOwner(this.contentWrapper.schemaOwner());
				wrapperToUse.setPreviousPage(this.contentWrapper.previousPage());
				wrapperToUse.setReturnToInBox(this.contentWrapper.returnToInBox());
				wrapperToUse.setAttachedTask(this.contentWrapper.attachedTask());
				((IWrappedBasePage)nextPage).useWrapper(wrapperToUse);
				((ContentLocalizeForm)nextPage).setDesinationLocale(this.destinationLocale);
				((ContentLocalizeForm)nextPage).setCopiedFromSource(this.isCopiedFromSource);
				
				if(this.selectedSourceContentText.isLatestVersion()){
					((ContentLocalizeForm)nextPage).setLatestVersion(true);	
				}
				
				// The diff is shown only when the comparator produced details.
				if (nextDiffDetails != null) {
					((ContentLocalizeForm)nextPage).setShowChanges(true);
					((ContentLocalizeForm)nextPage).diffDetails = nextDiffDetails;
					((ContentLocalizeForm)nextPage).selectedDiffContentText = this.selectedDiffContentText;
				}
				((ContentLocalizeForm)nextPage).baseTargetMismatch = this.baseTargetMismatch;
				((ContentLocalizeForm)nextPage).newVersionsFlag = this.newVersionsFlag;
				((ContentLocalizeForm)nextPage).contentWrapper.setContentText(this.contentWrapper.contentText());
				((ContentLocalizeForm)nextPage).localizedContentWrapper = this.localizedContentWrapper;
				((ContentLocalizeForm)nextPage).destinationDocument = this.destinationDocument;
				((ContentLocalizeForm)nextPage).selectedSourceContentLocale = this.selectedSourceContentLocale;
				((ContentLocalizeForm)nextPage).setReturnToTransaltedVersion(this);
			}
		} catch (CVDatabaseException e) {
			this.selectedSourceContentText = this.contentText; // reset to orignial
			super.logException(e);
			nextPage = super.genericErrorPage(this);
		}
		// The display component is cleared on every path, so it is rebuilt on the next render.
		this._sourceXmlFormElement = null;
		return nextPage;
	}

	// used to display diff selection in a format easy for readability
	public String diffContentTextVersionLabel() {
	    return this.diffVersion.prettyPrintVersion();
	}

	// method to allow us to display the based on version information where the difference between what was used
	//   and what was actually displayed due to version mismatches or deleted (public) based locales
	public String textForBasedOnVersionUsed() {
	    // Gives the mismatch resource text, the based-on locale description and the based-on
	    // major.minor, for example ending " 2.0". If the locale lookup fails, the description is
	    // left blank.
	    String result = "";
	    if (this.selectedSourceContentText != null && this.localizedContentWrapper != null && this.localizedContentWrapper.contentText() != null) {
	        //get the based on locale
	        String basedLocaleName = "";
	        try{
			EOEditingContext ec = EOFactory.editingContext();
	        	Locale basedLocale = Locale.localeForLocaleCode(ec,this.localizedContentWrapper.contentText().basedLocaleID());
	        	basedLocaleName = basedLocale.localeDesc();
	        }catch(Exception e){
	                logger.error("Error getting based locale:" + e.getMessage(), e);
	        }
	        ContentText displayedTranslation = this.localizedContentWrapper.contentText();
	                result = super.getLocalizedResource("CONTENTLOCALIZEFORM_VERSION_MISMATCH") + " " + basedLocaleName + " " + displayedTranslation.basedMajorVersion().intValue() + "." + displayedTranslation.basedMinorVersion().intValue();
	    }
	    return result;
	}

	/**
	 * Built once with rootSA, contentWrapper and sourceDocument as they were at that moment; the
	 * source-changing actions set it to null so it is rebuilt with the new source.
	 */
	private ContentDisplayVersion _sourceXmlFormElement = null;
	public WOComponent sourceXmlFormElement() {
		if (this._sourceXmlFormElement == null) {
			this._sourceXmlFormElement = (ContentDisplayVersion)pageWithName("ContentDisplayVersion");
			this._sourceXmlFormElement.rootSA = this.rootSA();
			this._sourceXmlFormElement.contentWrapper = this.contentWrapper;
			this._sourceXmlFormElement.sourceDocument = this.sourceDocument;
		}
		return this._sourceXmlFormElement;
	}
	
	public void setLatestVersion(boolean b) {
	    // Affects source selection only if it is called before setDestinationContentText.
	    this.latestVersion = b;
	}
	
	public boolean getLatestVersion() {
	    return this.latestVersion;
	}
	
	public boolean showSaveAndPublish(){
	    // Publish is offered only for content types without a workflow and to users allowed to
	    // publish in the destination locale.
	    return (!contentWrapper.schemaOwner().hasWorkflow() && userCanPublish(super.activeUser())); 
	}

	public boolean showTaskInfo(){
		return (this.contentWrapper != null && this.contentWrapper.attachedTask() != null);
	}
	
	public WOComponent getAttachedTaskPortletReturnPage() {
		return this;
	}
	
	private boolean userCanPublish (UserInformation user){
		// Gives false when the rights check fails on a database error.
		boolean userCanPublish = false;
			try {
				userCanPublish = user.canPublishInContentChannelAndLocale(this.contentWrapper.schemaOwner(), this.destinationLocale);
			} catch(CVDatabaseException e) {
				logger.error(e,e); 
			}
			return userCanPublish;
	}

	public WOComponent saveAndContinue() {
		// The flag is reset once saveAction returns. saveAction reads it both before and after the
		// write.
		this.saveAndContinue= true;
		// The finally block clears the flag even if saveAction throws.
		try {
			return saveAction();
		} finally {
			this.saveAndContinue = false;
		}
	}
	
}
