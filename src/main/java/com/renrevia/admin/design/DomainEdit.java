/*
 * Backs the admin form that creates or edits a repository site: it checks the form, saves the site
 * through its wrappers and, when none exist yet, schedules the site's subscription mail jobs. A
 * SiteWrapper, which may come inside a SiteXMLWrapper, arrives through useWrapper and holds the
 * edited values. processForm routes the posted action to saveChanges, cancelChanges or importData.
 * saveChanges runs isValid and then saveAction, which commits the editing context, writes audit
 * and activity logs and uploads resources. The extended-properties XML is loaded lazily through
 * siteSchema, root, property and document, and saveAction reuses the fields these cache. Most
 * lookups are cached in fields on first use and last as long as the page.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.Application;
import com.renrevia.admin.Session;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.data.ImportData;
import com.renrevia.foundation.data.ImportDataWrapper;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.JobScheduler;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.BatchJob;
import com.renrevia.model.BatchModify;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.SiteProperty;
import com.renrevia.model.Tag;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.XMLSchemaResource;
import com.renrevia.model.utilities.logs.audit.RepositoryActivityLog;
import com.renrevia.model.utilities.logs.audit.UserActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.batchjobs.BatchJobBase;
import com.renrevia.services.components.Message;
import com.renrevia.services.components.WYSIWYGHelper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SiteWrapper;
import com.renrevia.services.wrappers.SiteXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.w3c.dom.Document;

public class DomainEdit extends CommonSiteInfo implements INavigationForm, IWrappedBasePage {

    public boolean homePageError;
    public boolean referenceKeyError = false;
    public String nameErrorMessage = null;
    public String referenceKeyErrorMessage = null;
    /**
     * Guards saveAction against a second run on the same page instance. It is set only after the
     * commit, the resource upload and the new-site setup have all succeeded, so a failure before
     * that point leaves it false and a later retry runs the whole save again.
     */
    private boolean _isAlreadySaved = false;
    public WOComponent nextTreePage = null;
    public SiteWrapper siteWrapper = null;
	public SiteXMLWrapper siteXMLWrapper = null;
    public boolean localeError = false;
    public Locale defaultLocale = null;
    public Locale selectedDefaultLocale = null;
    public Locale availableLocale = null;
    public NSArray selectedLocales = null;
    /**
	 * Set when this page creates the first repository; after saving, the new site and its
	 * administrator become the active site and user of the session.
	 */
	public boolean initialCreation = false;
    public String pageWrapper = "EditPageWrapper";
    /**
     * When set, cancelChanges returns here and saveChanges takes the DesignNavBar route instead of
     * going to DomainManagement.
     */
    public WOComponent returnPage = null;
    /**
     * One minute in milliseconds. Subscription jobs start this far in the future, and their delay
     * in minutes is multiplied by it to give the trigger interval.
     */
    private static final long QMINUTE = 60000;
    /**
     * Loaded by name with Class.forName when jobs are scheduled. It is also the job class used to
     * look up whether this site already has subscription jobs.
     */
    private static final String subscriptionJobClass = "com.renrevia.services.batchjobs.SubscriptionMailJob";
    /**
     * The _nameTable declaration's null initializer runs before this constructor body, so this
     * assignment is the value that remains.
     */
    public DomainEdit(WOContext context) {
       super(context);
       _nameTable = new Hashtable();
    }
    
    public boolean canAddRegisteredViews() {
        return super.canAddRegisteredViews();
    }

    /**
	 * This method is called in the template to display or hide certain UI elements. The method
	 * checks to see if we may edit this site.
	 * @return a boolean indicating if we can edit this site.
	 */
	public boolean canEditSite() {
		// Any one of the three grants editing: the wrapper allows modification, or the session
		// user is superuser, admin or support, or the user is a site admin.
		return (siteWrapper.canModify() ||
				((CVSession)session()).isSuperUserOrAdminOrSupport()
				||
				((CVSession)session()).isSiteAdmin());
	}

	/**
	 * This method is called in the template to display or hide certain UI elements. The method
	 * checks to see if we may edit the reference key of this site.
	 * @return a boolean indicating if we can edit the reference key.
	 */
	public boolean canEditReferenceKey() {
		// A new site's key is always editable. After creation only a superuser may change it.
		return (siteWrapper.isNew() ||
				((CVSession)session()).isSuperUser());
	}
    /**
     * Label for the link on the error Message page that leads back to DomainManagement.
     */
    private String hyperlinkText(){
          return ((CVSession)session()).getLocalizedResource("SITE_WIDE_DONE_LABEL");
      }
	public String noSelectionMessage() {
		return ((CVSession)session()).getLocalizedResource("SITE_WIDE_MENU_SELECT_MSG");
    }
    public String selectOptionHighlight() {
        // Returns a resource key, not text: a new site shows step three of the wizard highlight
        // and an existing site shows step two.
        return ((siteWrapper.isNew()) ? "SITEWIDE_STEP_THREE" : "SITEWIDE_STEP_TWO");
    }
    public void setEmailErrorMessage(String str) {}//required setter is not used
    public String emailErrorMessage() {
       // Returns the same localized text whatever the current state; the template decides when to
       // show it.
       return ((CVSession) session()).getLocalizedResource( "SITE_WIDE_INVALIDEMAIL_ERROR");
    }
    public void setLoginErrorMessage(String str) {}//required setter is not used
    public String loginErrorMessage() {
        return ((CVSession)session()).getLocalizedResource("SITE_WIDE_NOUSERNAME_ERROR");
    }
	private NSArray _channelList = null;
	
	/**
	 * Caches the sorted channel list on first success. If the site has no owner yet, or the fetch
	 * fails and is logged, the field stays null, so every later call tries the fetch again and
	 * callers may receive null.
	 */
	public NSArray channelList() {
		if (_channelList == null) {
			if (siteWrapper.wrappedSchemaOwner() != null) {
				try {
					_channelList = ContentChannel.sortedContentChannelForSiteAndLookupCodeByLocale(
						cvSession().defaultEditingContext(),
						siteWrapper.wrappedSchemaOwner(),
						LookupCode.applicationSiteCode(cvSession().defaultEditingContext()),
						((CVSession)session()).activeLocale());
				} catch (CVDatabaseException e) {
					e.appendLogInfo("SiteEdit.channelList() Unable to fetch list of contentChannels for site: " + ((CVSession)session()).activeSite());
					ExceptionLogWriter.logException(e, e.loggedInfo());
				} catch (Throwable e) {
					ExceptionLogWriter.logException(e, "SiteEdit.channelList() Unable to fetch list of contentChannels for site: " + ((CVSession)session()).activeSite());
				}
			}
		}
		return _channelList;
	}
	
    
    /**
     * A SiteXMLWrapper is kept and then unwrapped by a recursive call with its inner SiteWrapper,
     * so both siteXMLWrapper and siteWrapper end up set. Other wrapper types and null are ignored.
     * Failures are logged and not rethrown, which leaves the fields as they were.
     */
    public void useWrapper(EOBaseWrapper wrapperToUse){
        try{
            if ((wrapperToUse != null) && (wrapperToUse instanceof SiteWrapper)){
                this.siteWrapper = (SiteWrapper)wrapperToUse;
               	// The session's locale list becomes the wrapper's choice of available locales each
               	// time a SiteWrapper is supplied.
               	this.siteWrapper.setAvailableLocales(((Session)session()).localeList());
            }
			if ((wrapperToUse != null) && (wrapperToUse instanceof SiteXMLWrapper)){
				siteXMLWrapper = (SiteXMLWrapper)wrapperToUse;
				useWrapper(siteXMLWrapper.siteWrapper());
			}
        } catch (Throwable e){
           ExceptionLogWriter.logException(e, "DomainEdit.useWrapper() wrapperToUse =" + wrapperToUse , cvSession().defaultEditingContext());
        }
    }
    private SiteProperty _property = null;
    /**
     * Fetches the property once for the site and its extended-properties schema, and pushes it
     * into the wrapper so the wrapper's save can use it. Any failure is logged and rethrown as a
     * CVDatabaseException with _property still null. A null result is not cached, so it is fetched
     * again on the next call.
     */
    public SiteProperty property() throws CVDatabaseException {
        if (_property == null){
            try {
                _property = SiteProperty.propertyForSiteWithSchema(cvSession().defaultEditingContext(), siteWrapper.wrappedSchemaOwner(), siteSchema());
                siteWrapper.setProperty(_property);
            } catch (Throwable e){
                CVDatabaseException exception = new CVDatabaseException(e);
                exception.appendLogInfo("DoaminEdit.property() Unable to fetch property for site: "  + siteWrapper.wrappedSchemaOwner());
                ExceptionLogWriter.logException(exception, exception.loggedInfo());
                throw exception;
            }
        }
        return _property;
    }
    
    public boolean showXMLFormElement(){
        // Hidden for a new site and for the system site. For an existing site, wrappedSchemaOwner
        // must be non-null here.
        return (!siteWrapper.isNew() && !siteWrapper.wrappedSchemaOwner().isSystemSite());
    }
    
    public void setDocument(Document val){}//required setter is not used
    
    public Site wrappedSite(){
        return siteWrapper.wrappedSchemaOwner();
    }
    public void setWrappedSite(Site val){}//required setter is not used
    
    
    //XML Elements
    private Hashtable _nameTable = null;
    private XMLSchema _schema = null;
    private XMLSchemaAttribute _rootSchemaAttribute = null;
    private Document _doc = null;

    /**
     * Builds the DOM once. When the schema has no root attribute it returns null. Every failure,
     * including the CVSystemException thrown just below for a missing property, is logged and
     * rethrown as a CVXMLException. Calling this also fills _schema and _rootSchemaAttribute
     * through root(), which saveAction relies on when editing an existing site.
     */
    public Document document() throws CVSystemException, CVXMLException{
        if (_doc == null){
            try {
                if (root() != null){
                    if (property() == null){
                        CVSystemException exception = new CVSystemException();
                        exception.appendLogInfo("DomainEdit.document() - problem setting up document. The property attribute is null");
                        ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                        exceptionHandler.logException(cvSession().defaultEditingContext());
                        throw exception;
                    }
                    // With no stored XML content, a fresh document is created whose root element
                    // takes the root attribute's systemValue. Otherwise the stored XML string is
                    // parsed.
                    if (property().xmlContent() == null)
								_doc = DOMHelper.createDocumentWithRoot(root().systemValue(), true);
								else
								_doc = DOMHelper.stringToDocument(property().xmlContent(), true);                }
            } catch (Throwable e){
                CVXMLException exception = new CVXMLException(e);
                exception.appendLogInfo("DomainEdit.document() Failed create a DocumentImpl document for  schema: " + siteSchema());
                ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                exceptionHandler.logException(cvSession().defaultEditingContext());
                throw exception;
            }
        }
        return _doc;
    }
    
    /**
	 * This method fetches the Site Extended Properties schema for this site.
	 * @return the XML Schema for Site Extended Properties
	 * @throws CVXMLException if an error is encountered
	 */
	private XMLSchema siteSchema() throws CVXMLException {
		LookupCode siteCode;
		// Cached after the first successful fetch. A failure is logged and rethrown as a
		// CVXMLException, and the next call tries again.
		if (_schema == null) {
			try {
				siteCode = LookupCode.siteSchemaCode(cvSession().defaultEditingContext());
				_schema = XMLSchema.schemaWithTypeAndOwner(cvSession().defaultEditingContext(), siteCode, siteWrapper.wrappedSchemaOwner());
			} catch (Throwable e) {
				CVXMLException exception = new CVXMLException(e);
				exception.appendLogInfo("DomainEdit.siteSchema()  Unable to fetch the Site Extended Properties Schema");
				ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
				exceptionHandler.logException(cvSession().defaultEditingContext());
				throw exception;
			}
		}
		return _schema;
	}

	/**
	 * The root attribute depends on siteSchema(), so calling this also loads and caches the
	 * schema. Failures from either step come out as a CVXMLException.
	 */
	public XMLSchemaAttribute root() throws CVXMLException{
		if (_rootSchemaAttribute == null){
			try {
				_rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchema(cvSession().defaultEditingContext(), siteSchema());
			} catch (Throwable e ){
				CVXMLException exception = new CVXMLException(e);
				exception.appendLogInfo("DomainEdit.root() ");
				ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
				exceptionHandler.logException(cvSession().defaultEditingContext());
				throw exception;
			}
		}
		return _rootSchemaAttribute;
	}	
	
	private void saveAction() throws CVDatabaseException, CVException, CVIOException, CVFTPException {
      //set the roleName to be one of the role specific to a site.
		
		siteWrapper.setRoleName(ROLE_NAME);
		
		siteWrapper.setDefaultRoleName(DEFAULT_USER_ROLE_NAME);
		siteWrapper.setSelectedReportingUserGroup(selectedUserGroup);
		
		if (!_isAlreadySaved){
			try{
				EOEditingContext ec = cvSession().defaultEditingContext();
				// The isNew state is captured before doSave and saveChanges, because after the
				// commit the wrapper may no longer report the site as new. Both later branches
				// rely on this captured value.
				boolean add = siteWrapper.isNew();
                if (siteWrapper.isNew()){
					StringBuffer comments = new StringBuffer();
				  	// Without an active site and user in the session, this is the first repository
				  	// being set up, so the audit comment is worded as the initial creation.
				  	if ( (super.activeSite() != null) && (activeUser() != null)){
					   comments.append("REPOSITORY CREATED = ").append(siteWrapper.referenceKey());
					   }
					else {
					   comments.append("INITIAL REPOSITORY CREATED = ").append(siteWrapper.referenceKey());
					   }
					SecurityAuditLog.info(SecurityAuditLog.SecurityAction.REPOSITORY_CREATED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
				}
				else {
					// Uses the _schema and _doc fields directly. They must already have been
					// loaded by an earlier document() call; this line does not fetch them. Counter
					// attributes are added before the document is printed back into the wrapper as
					// XML text.
					XMLSchemaAttribute.createCounterAttributesForDocument(_schema, _doc);
				   	siteWrapper.setPropertyXml(DOMHelper.printOmitXMLDeclaration(_doc));
					StringBuffer comments = new StringBuffer();
               		comments.append("REPOSITORY MODIFIED = ").append(siteWrapper.referenceKey());
               		// Changes made while the active site is the system site are not written to the
               		// security audit log.
               		if (activeSite().isSystemSite() == false)
                   		SecurityAuditLog.info(SecurityAuditLog.SecurityAction.REPOSITORY_MODIFIED,activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
				}
				// The XML wrapper is saved before the site wrapper. A single ec.saveChanges below
				// then commits both in one go.
				if (siteXMLWrapper != null)
					siteXMLWrapper.doSave(ec, ((CVSession)session()).activeLocale(), (CVSession)session());
				siteWrapper.doSave(ec, siteWrapper.defaultLocale());
				
				//Save the site wrapper
				ec.saveChanges(); 
				// The repository and user activity logs are written only after the commit
				// succeeds, so a failed commit logs nothing here.
				if (add){
					RepositoryActivityLog.logAddRepository(siteWrapper.wrappedSchemaOwner(), Locale.defaultLocale(ec));
					UserActivityLog.logAddUser( siteWrapper.guestUser());
					if (siteWrapper.siteAdministrator() != null){
						UserActivityLog.logAddUser( siteWrapper.siteAdministrator());
					}
				}
				else {
					RepositoryActivityLog.logUpdateRepository(siteWrapper.wrappedSchemaOwner(), Locale.defaultLocale(ec));
					UserActivityLog.logUpdateUser( siteWrapper.guestUser());
					if (siteWrapper.siteAdministrator() != null){
					
						UserActivityLog.logUpdateUser( siteWrapper.siteAdministrator());
					}
				}
                // Resources are uploaded after the database commit. A failure here therefore
                // leaves the site saved even though the caller reverts the editing context.
                try {
                    CVFTPHelper.saveRepositoryResources(cvSession(), siteWrapper);
                }
                catch (CVFTPException ftpException) {
                    ftpException.appendLogInfo("SiteEdit.saveAction() -- Unable to ftp files to server");
                    ftpException.setErrorNumber(7007);
                    throw ftpException;
                } catch (IOException e) {
                    logger.error(e,e);
                    throw e;
                }
				// Only for a newly added site: build its site tree, drop the parent sites cached
				// in the session so the new site appears, and create its fixed batch jobs.
				if (add){
					//build site tree for current site
					WYSIWYGHelper.buildSiteTree(siteWrapper.wrappedSchemaOwner());
					//clear the parent sites cached in the session
					super.cvSession().clearParentSitesInSession();
					BatchJobBase.createImmutableJobs(ec, siteWrapper.wrappedSchemaOwner());
				}	

				_isAlreadySaved = true;
                // This if has no braces, so it controls only the try statement that follows. Job
                // creation is skipped unless the repository property instanceCanRunBatchJobs reads
                // as true.
                if (StringUtils.isValueTrue(Application.getRepositoryProperty("instanceCanRunBatchJobs")))
				try {
				   NSArray existingJobs = BatchJob.allJobsForJobClassAndGroupName(ec, subscriptionJobClass, siteWrapper.referenceKey());
				   // Jobs are grouped by the site's reference key. If any subscription job already
				   // exists for that group, none are added, so saving the site again does not
				   // create duplicates.
				   if (existingJobs == null || existingJobs.count() <=0){
					   // The delays are in minutes. Passing 5 gives an interval of 5 × 60000 =
					   // 300000 ms; 1440 is one day, 2880 two days and 10080 one week. Each call
					   // commits on its own, and a failure inside one call is logged there and
					   // does not stop the others.
					   createSubscriptionJobs(ec, getLocalizedResource("SUBSCRIPTION_EMAIL_IMMEDIATELY"), subscriptionJobClass,  siteWrapper.referenceKey(),  5, 3);
					   createSubscriptionJobs(ec, getLocalizedResource("SUBSCRIPTION_EMAIL_DAILY"), subscriptionJobClass,  siteWrapper.referenceKey(),  1440, 7);
					   createSubscriptionJobs(ec, getLocalizedResource("SUBSCRIPTION_EMAIL_EOD"), subscriptionJobClass,  siteWrapper.referenceKey(),  2880, 7);
					   createSubscriptionJobs(ec, getLocalizedResource("SUBSCRIPTION_EMAIL_WEEKLY"), subscriptionJobClass,  siteWrapper.referenceKey(),  10080, 7);
				   }
				} catch (Exception e) {
					ExceptionLogWriter.logException(e, "Application constructor. Failed to create subscription BatchJobs");
				}

			} catch (CVDatabaseException dbException){
				dbException.appendLogInfo("DomainEdit.saveAction() problem performing methiod doSave in ContentWrapper for site: " + siteWrapper.wrappedSchemaOwner());
				throw dbException;
			} 
            catch (CVIOException ioException) {
				ioException.appendLogInfo("DomainEdit.saveAction() problem reading OJEventEmailResourcePList for site: " + siteWrapper.wrappedSchemaOwner());
				throw ioException;
			} 
            catch (CVException vnException){
                vnException.appendLogInfo("DomainEdit.saveAction() problem creating email events for site: " + siteWrapper.wrappedSchemaOwner());
                throw vnException;
            }
			catch (Throwable e ){
			    logger.error(e);

				CVDatabaseException exception = new CVDatabaseException(e);
				exception.appendLogInfo("DomainEdit.saveAction() problem saving site: " + siteWrapper.wrappedSchemaOwner());
				throw exception;
			}
		}
	}

	/**
	 * Returns null when validation fails, which keeps the user on this form with the error flags
	 * set. The default locale is added to the supported list before saving, so the saved list
	 * always contains it.
	 */
	public WOComponent saveChanges() {
		WOComponent nextPage = null;
		
		try {
			//Check if we have valid input; if not I will stay on the page.
			if (isValid()){
				addDefaultLocaleToSupportedLocaleList();
                saveAction();
				// On first-time setup the session switches to the new site and its administrator,
				// and the user is treated as a site admin from then on.
				if (initialCreation){
					super.cvSession().setActiveSite(siteWrapper.wrappedSchemaOwner());
					super.cvSession().setActiveUser(siteWrapper.siteAdministrator());
					super.cvSession().setIsSiteAdmin(true);
				}
				// With a return page and only one domain, the user goes to a preview of the active
				// site. With more than one domain, nextPage stays null and the form is shown
				// again.
				if (returnPage != null)
				{
					DesignNavBar dnb = new DesignNavBar(context());
					if (!dnb.moreThanOneDomain()){
						nextPage = pageWithName("DomainPreview");
						try {
							((DomainPreview)nextPage).useWrapper(dnb.createSiteWrapper(activeSite()));
						} catch (Exception e) {
							logger.error(e,e);
							}
						}
				}
				else if (siteWrapper.isNew()){
					nextPage = pageWithName("DomainManagement");
												}
				else {
					nextPage = pageWithName("DomainManagement");
				}
			}

		} catch (CVDatabaseException dbException){//Display error page
		   	// A specific message about a null objectID on Site gets an extra log line hinting at a
		   	// case-sensitive database before the usual error handling.
		   	if (dbException.getMessage() != null && (dbException.getMessage().indexOf("The objectID property of Site is not allowed to be null") > -1)){
				logger.error("DATABASE MAY BE CASE SENSITIVE");
			}
            dbException.printStackTrace();
            dbException.appendLogInfo("DomainEdit.saveChanges() Problem saving changes to a  site");
            ExceptionHandler handler = new ExceptionHandler(dbException);
            handler.logException(cvSession().defaultEditingContext());
            // revert discards only changes not yet committed. If the failure happened after
            // saveAction's ec.saveChanges, for example during the upload, the committed site stays
            // in the database.
            cvSession().defaultEditingContext().revert();
            nextPage = (Message)pageWithName("Message");
            ((Message)nextPage).useHyperlinkData(hyperlinkText(),"DomainManagement");
            ((Message)nextPage).useTitle (super.userErrorMessageTitle());
            ((Message)nextPage).useMessage( super.userErrorMessage());
		} catch (CVIOException ioException){
			ioException.appendLogInfo("DomainEdit.saveChanges() Problem saving changes to a  site due to inavility to read an event email plist file");
            ExceptionHandler handler = new ExceptionHandler(ioException);
            handler.logException(cvSession().defaultEditingContext());
            cvSession().defaultEditingContext().revert();
            nextPage = (Message)pageWithName("Message");
            ((Message)nextPage).useHyperlinkData(hyperlinkText(),"DomainManagement");
            ((Message)nextPage).useTitle (super.userErrorMessageTitle());
            ((Message)nextPage).useMessage( super.userErrorMessage());
		}catch (CVFTPException ftpException){
            ftpException.appendLogInfo("DomainEdit.saveChanges() Problem uploading extended site properties to ftp remote server.");
            ExceptionHandler handler = new ExceptionHandler(ftpException);
            handler.logException(cvSession().defaultEditingContext());
            cvSession().defaultEditingContext().revert();
            nextPage = (Message)pageWithName("Message");
            ((Message)nextPage).useHyperlinkData(hyperlinkText(),"DomainManagement");
            ((Message)nextPage).useTitle (super.userErrorMessageTitle());
            ((Message)nextPage).useMessage( super.userErrorMessage());
        }catch (CVException vnException){
			vnException.appendLogInfo("DomainEdit.saveChanges() Problem saving changes to a  site due to inavility to create an event email ");
            ExceptionHandler handler = new ExceptionHandler(vnException);
            handler.logException(cvSession().defaultEditingContext());
            cvSession().defaultEditingContext().revert();
            nextPage = (Message)pageWithName("Message");
            ((Message)nextPage).useHyperlinkData(hyperlinkText(),"DomainManagement");
            ((Message)nextPage).useTitle (super.userErrorMessageTitle());
            ((Message)nextPage).useMessage( super.userErrorMessage());
        }
        catch (Throwable e) {
			ExceptionLogWriter.logException(e,"DomainEdit.saveChanges()");
            cvSession().defaultEditingContext().revert();
            nextPage = (Message)pageWithName("Message");
            ((Message)nextPage).useHyperlinkData(hyperlinkText(),"DomainManagement");
            ((Message)nextPage).useTitle (super.userErrorMessageTitle());
            ((Message)nextPage).useMessage( super.userErrorMessage());
         }
		return nextPage;
	}
	
	
   /**
    * Resource names of the site-specific admin role and default user role, set on the wrapper at
    * the start of every saveAction.
    */
   private static final String ROLE_NAME = "DEFAULT_ADMINISTRATION_ROLE";
   private static final String DEFAULT_USER_ROLE_NAME = "DEFAULT_USER_ROLE";
   public XMLSchemaResource aSchemaResource = null;
	private NSArray _userSchemaResources = null;
	
	public SecurityRole securityRole = null;
	private NSArray _userSecurityRoles = null;
	/**
	 * Fetches the extended user attribute resources of this site in the active locale once. A
	 * failed fetch is logged and leaves the field null, so the next call tries again.
	 */
	public NSArray userSchemaResources() {
		
		if (_userSchemaResources == null) {
			try {
				_userSchemaResources = XMLSchemaResource.schemaResourcesForLookupCodeAndLocaleInSite(
					cvSession().defaultEditingContext(),
					"EXTENDED_USER_ATTRIBUTES",
					((CVSession)session()).activeLocale(),
					siteWrapper.wrappedSchemaOwner());
			} catch (CVDatabaseException e) {
				e.appendLogInfo("DomainEdit.userSchemaResources() Problem fetching the list XMLSchemaResources!");
				ExceptionLogWriter.logException(e, e.loggedInfo());
			} catch (Throwable er) {
				CVDatabaseException exception = new CVDatabaseException(er);
				exception.appendLogInfo("DomainEdit.userSchemaResources() Problem fetching the list XMLSchemaResources!");
				ExceptionLogWriter.logException(exception, exception.loggedInfo());
			}
		}
		return _userSchemaResources;
	}
	
	/**
	 * Caches each role's localized display name in _nameTable, keyed by the role. securityRole
	 * must be non-null because Hashtable does not accept null keys. Names stay in the locale in
	 * which they were first fetched for as long as the page lives.
	 */
	public String roleName() {
		String localizedRoleName = (String)_nameTable.get(securityRole);
		if (localizedRoleName == null) {
			localizedRoleName = this.securityRole.displayName(((CVSession)session()).activeLocale());
			_nameTable.put(securityRole, localizedRoleName);
		}
		return localizedRoleName;
	}
	
	/**
	 * Cached after the first successful fetch. On failure the error is logged and null is
	 * returned, and the next call tries again.
	 */
	public NSArray userSecurityRoles() {
		try {
			if (_userSecurityRoles == null) {
				_userSecurityRoles = SecurityRole.rolesOwnedBySite(cvSession().defaultEditingContext(),
						((CVSession)session()).activeLocale(),
						siteWrapper.wrappedSchemaOwner());
			}
		} catch (Exception ex) {
			ExceptionLogWriter.logException(ex, "DomainEdit.userSecurityRoles()");
		}
		return _userSecurityRoles;
	}

	/**
	 * Neither the wrapper nor the editing context is changed here; only the next page is chosen.
	 */
	public WOComponent cancelChanges() {
		if (returnPage != null)
			return returnPage;
		else
			return pageWithName("DomainManagement");
	}
   

   /**
    * Matching ignores case and surrounding spaces, so " saveChanges " becomes "SAVECHANGES". A
    * null or unknown action returns null, which keeps the current page.
    */
   public WOComponent processForm(String actionChoice) {
      WOComponent nextPage = null;
      if (actionChoice != null) {
         if (actionChoice.trim().toUpperCase().equals("SAVECHANGES")) {
            nextPage = saveChanges();
         } else if (actionChoice.trim().toUpperCase().equals("CANCELCHANGES")) {
            nextPage = cancelChanges();
         }else if (actionChoice.trim().toUpperCase().equals("IMPORTDATA")) {
                   nextPage = importData();
         }  
      }
      return nextPage;
   }
	
	/**
	 * Only creates the ImportData page; nothing from this form is passed to it.
	 */
	public WOComponent importData(){
		ImportData ret = (ImportData) pageWithName("ImportData");
		return ret;
	}

	/**
	 * Clears this page's own error flags, then runs the checks. For a new site the user fields are
	 * checked by the superclass. For an existing site that is not the system site, a default role
	 * is required. Any exception comes out as a CVDatabaseException, and a null wrapper ends up as
	 * one too. Returns true only when no error flag, tracker fault or task-prefix failure is set.
	 */
	public boolean isValid() throws CVDatabaseException {
        super.resetCommonValues();
        this.homePageError = false;
        this.defaultUserRoleError = false;
        this.localeError = false;

        try {
            if (siteWrapper == null){
                CVSystemException exception = new CVSystemException();
                exception.appendLogInfo("DomainEdit.isValid() Tried to check for validation with a null SiteWrapper");
                throw exception;
            }
            if (siteWrapper.isNew()){
                //Site Information is validated below
                super.isUserInfoValid(siteWrapper);
            } else {
                if ((siteWrapper.defaultRole() == null) && (!siteWrapper.wrappedSchemaOwner().isSystemSite())){
                    defaultUserRoleError = true;
                }
            }
           
            if (siteWrapper.defaultLocale() == null){
                localeError = true;
            }
           	this.duplicateSiteName();
			this.validReferenceKey();
            // The duplicate lookup runs only for a key that is present and valid, so a missing key
            // gets the required-value message and not a duplicate message.
            if (!this.referenceKeyError)
				this.duplicateRefKey();
			// Each eoFail4 flag, set on the page outside this method, is copied onto its matching
			// field error so that it counts in pageError below.
			if (this.eoFail4UserFirstName)
				this.firstNameError = true;
            if (this.eoFail4UserLastName)
				this.lastNameError = true;
			if (this.eoFail4Password)
				this.passwordError = true;
			if (this.eoFail4UserEmail)
				this.emailError = true;
			if (this.eoFail4RefKey)
				this.referenceKeyError = true;
			if (this.eoFail4UserLogin)
				this.loginError = true;
			if (this.eoFail4Name)
				this.errorNameField = true;

            pageError = (localeError || errorNameField || loginError || passwordError || emailError ||
                         retypeError || firstNameError || lastNameError || referenceKeyError  || defaultUserRoleError || 
							siteWrapper.trackerHasFaults() || eoFail4TaskPrefix);
        } catch (CVDatabaseException dbException){
            dbException.appendLogInfo("DomainEdit.isValid() Unable to validate if the site is valid for saving");
            throw dbException;
        } catch (Throwable e){
            CVDatabaseException exception = new CVDatabaseException(e);
            exception.appendLogInfo("DomainEdit.isValid() Unable to validate if the site is valid for saving");
            throw exception;
        }
        return !pageError;

	}
	/**
	 * Looks up a parent site with the same reference key in the active locale. A match counts as a
	 * duplicate only when it is a different site, so an existing site keeps its own key without an
	 * error.
	 */
	private void duplicateRefKey() throws CVDatabaseException {
		try {
			Site refKeyCheck = Site.parentSiteWithRefKeyInLocale(
			cvSession().defaultEditingContext(),
			this.siteWrapper.referenceKey(),
			((CVSession)session()).activeLocale());
			referenceKeyError = ((refKeyCheck != null) && (!refKeyCheck.equals(siteWrapper.wrappedSchemaOwner()))); 
			if (referenceKeyError)
				this.referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("SITEWIDE_DUPLICATE_SITEREFERENCE_KEY");
			
		} catch (Exception ex) {
			logger.error(ex,ex);
			CVDatabaseException exception = new CVDatabaseException(ex);
			exception.appendLogInfo("DomainEdit.duplicateRefKey() Failed to fetch Site with reference key: " + siteWrapper.referenceKey());
			throw exception;
		}
	}

	

   /**
    * Private helper method to make sure that the name for the newly created or edited site is unique.
         */
	private void duplicateSiteName() throws CVDatabaseException{
		// A null, empty or whitespace-only name gets the required-name message and skips the
		// lookup. An errorNameField that is already true on entry also skips the lookup.
		if ((siteWrapper.siteName() == null) || (siteWrapper.siteName().trim().length() == 0)){
			errorNameField = true;
			this.nameErrorMessage = ((CVSession)session()).getLocalizedResource("APEDITVERTICAL_RCTEXTFIELD_NAMEERROR");
		}
		
		if (!errorNameField){
			try {
				Site existingSite = Site.parentSiteWithNameInLocale(cvSession().defaultEditingContext(), siteWrapper.siteName(), ((CVSession)session()).activeLocale());
			   	// Finding the site being edited under its own name is not a duplicate. Finding any
			   	// other parent site with that name is one.
			   	errorNameField = ((existingSite != null) && (!existingSite.equals(siteWrapper.wrappedSchemaOwner()))); 
				if (errorNameField)
					this.nameErrorMessage = ((CVSession)session()).getLocalizedResource("APEDITCONTENTTYPE_DUPLICATENAMEFOUND_ERROR");
				}
			catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("DomainEdit.duplicateSiteName() Failed to fetch Site with name: " + siteWrapper.siteName());
				throw dbException;
			   } 
			catch (Throwable e){
				CVDatabaseException exception = new CVDatabaseException(e);
				exception.appendLogInfo("DomainEdit.duplicateSiteName(). Failed to fetch Site with name: " + siteWrapper.siteName());
				throw exception;
			}
		}
   }
	/**
	 * Private helper method to force the system to validate that the reference key is indeed valid.
	 */
	private void validReferenceKey() throws CVDatabaseException {
		// This method resets referenceKeyError itself. isValid can set it again afterwards through
		// eoFail4RefKey.
		this.referenceKeyError = false;
		try { 
			if ((siteWrapper.siteReferenceKey() == null) || (siteWrapper.siteReferenceKey().trim().length() == 0)){//check to see if info is missing
				this.referenceKeyError = true;
				this.referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("SITEWIDE_REQUIRED_VALUE_MESSAGE");
			}
			else {//make sure it conforms to XML standards
				if (!(DOMHelper.isValidName(siteWrapper.siteReferenceKey()))){
					this.referenceKeyError = true;
					this.referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("SITEWIDE_NOT_VALID_REFKEY_MESSAGE");
				}
			}    
			// For an existing site, its children are also checked. The loop walks backward from
			// the last child and compares keys without regard to case, so "Support" clashes with a
			// child keyed "SUPPORT". It stops at the first clash, and the site itself is skipped
			// by identity comparison.
			if (!siteWrapper.isNew()&& !this.referenceKeyError ){
				if (siteWrapper.wrappedSchemaOwner() != null){
					Site currentSite;
					NSArray children = siteWrapper.wrappedSchemaOwner().allChildren();
					if ((children != null) && (children.count() > 0)){
						int i = children.count();
						while (i > 0){
							i--;
							currentSite = (Site)children.objectAtIndex(i);
							if ((currentSite != null) && ( currentSite != siteWrapper.wrappedSchemaOwner())){
								if (siteWrapper.siteReferenceKey().equalsIgnoreCase(currentSite.referenceKey())){
									this.referenceKeyError = true;
									this.referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("SITEWIDE_DUPLICATE_SITEREFERENCE_KEY");
									break;
								}
							}
						}
					}
				}
			}
		} catch (Throwable th){
		    th.printStackTrace();
			CVDatabaseException exception = new CVDatabaseException(th);
			exception.appendLogInfo("DomainEdit.validReferenceKey() Problem verifyng that there are not duplicate site reference keys for domain:"+siteWrapper.wrappedSchemaOwner());
			throw exception;
		}
	}
	   
   /**
    * Returns false when the schema cannot be fetched; the failure is logged and not rethrown.
    */
   public boolean showWYSIWYGScript(){
		boolean result = false;
		try {
			result = (siteSchema() != null) && (siteSchema().hasWYSIWYGComponent());
		} catch (CVXMLException e) {
			ExceptionLogWriter.logException(e, "DomainEdit.showWYSIWYGScript(). Can't fetch siteSchema for site.");
		}
		return result;
	}
   
   
   private static final String STANDARD_KNOWLEDGE_BASE = "REPOSITORY_AS_OPTION_KB";
   private static final String CUSTOM_REPOSITORY = "REPOSITORY_AS_OPTION_CUSTOM";
   //====================================================================
   //CATEGORY RELATED STUFF
   //====================================================================
   private NSArray _tags = null;
   /**
    * Public flags that isValid copies onto the matching field errors. eoFail4TaskPrefix is read
    * directly into pageError.
    */
   public boolean eoFail4RefKey, eoFail4Name, eoFail4TaskPrefix;
   public boolean eoFail4UserFirstName, eoFail4UserLastName, eoFail4UserEmail, eoFail4UserLogin, eoFail4Password, eoFail4UserPasswordHint;
   /**
    * The parent categories are taken from the session on the first call and then reused for as
    * long as the page lives.
    */
   public NSArray parentTags(){
     if (_tags == null){
         _tags = super.cvSession().parentCategories();
     }
     return _tags;
   }
   
   ParentChildSelector catPage;
   /**
    * The selector is built once per page and reused on later renders. The cast needs the wrapper's
    * selectedTags to be an NSMutableArray at runtime, or a ClassCastException is thrown.
    */
   public WOComponent categoryComponent() {
	 if (catPage == null) {
		 catPage = (ParentChildSelector) pageWithName("ParentChildSelector");
		 catPage.setAllowedObjects(parentTags());
		 catPage.setAdminComponent(true);
		 catPage.setClassNameToUse("Tag");
		 catPage.setParents(parentTags());
		 catPage.setSelectedObjects((NSMutableArray)siteWrapper.selectedTags());
		 catPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
		 catPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
	 }
	 return catPage;
   }
   
   /**
    * Method to make sure that the default locale is also in the list of supported locales. This should only be done if the default locale is not already
    * part of the supported locales.
    */
public void addDefaultLocaleToSupportedLocaleList(){
    // Three cases apply. With no selected locales, a new list holding only the default is set. If
    // the selection lacks the default, it is appended to that same list: [en] with default fr
    // becomes [en, fr]. If the default is already present, nothing changes. saveChanges calls this
    // only after isValid has rejected a null default locale.
    NSMutableArray locales = new NSMutableArray();
    NSArray temp = siteWrapper.selectedLocales();
    boolean okToAdd = false;
	
    //Check to see if we already have a list of locales.
	if ((temp != null) && (!temp.containsObject(siteWrapper.defaultLocale()))){
		// The wrapper's own list is cast and modified in place, so it must be an NSMutableArray at
		// runtime.
		locales = (NSMutableArray)siteWrapper.selectedLocales();
		okToAdd = true;
	}
	//Add the locale to the list if necessary.
	if (temp == null || okToAdd){
		locales.addObject(siteWrapper.defaultLocale());
		siteWrapper.setSelectedLocales(locales);
	}
}

/**
 * Schedules one repeating Quartz job and records a matching BatchJob row, along with a BatchModify
 * row marked "C", in a commit of its own. Any exception reverts the editing context and is logged,
 * never thrown to the caller.
 */
public void createSubscriptionJobs(EOEditingContext ec, String jobName, String className, String jobGroup, int delay, int retention) {
   	Scheduler sched = null;
	try {
	    long currentTime = System.currentTimeMillis();      
        long oneMinuteLater = currentTime + QMINUTE;
        NSTimestamp displayStartDate = new NSTimestamp(oneMinuteLater);
		// Names are derived from the job name: the trigger adds the suffix "trig", and the
		// reference key stored below is the job name in upper case.
		String triggername = jobName+"trig";
		sched = JobScheduler.getScheduler();
		Class jc = Class.forName(className);
		JobDetail jobDetail = JobBuilder.newJob(jc).withIdentity(jobName, jobGroup).build();
		// Starts one minute from now and has no end time. delay × QMINUTE is computed as a long,
		// so 10080 minutes gives 604800000 ms without int overflow. After missed firings, the
		// next-with-remaining-count misfire policy applies.
		Trigger trigger =
				TriggerBuilder.newTrigger()
					.withIdentity(triggername, jobGroup)
                    .startAt(new Date(displayStartDate.getTime()))
                    .endAt(null)
                    .forJob(jobDetail)
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(delay * QMINUTE)
                    								.repeatForever()
                    								.withMisfireHandlingInstructionNextWithRemainingCount())
                    .build();
		if (logger.isDebugEnabled())
			logger.debug("Scheduling " + jobDetail.getKey().getName());
		sched.scheduleJob(jobDetail,trigger);
		BatchJob bjob = new BatchJob();
		ec.insertObject(bjob);
		bjob.setDelay(new Long(delay));
		bjob.setRetention(retention);
		bjob.setGroupName(jobGroup);
		bjob.setJobClass(className);
		bjob.setJobCommandLabel(jobName);
		bjob.setJobName(jobName);
		bjob.setTriggerName(triggername);
		// -1 records the indefinite repeat that the trigger was given through repeatForever.
		bjob.setRepeats(new Integer(-1));
		// getFireTimeAfter is given the start instant itself, so the stored next fire time is the
		// first firing that falls strictly after the start.
		bjob.setNextFireTime(new NSTimestamp(trigger.getFireTimeAfter(new Date(oneMinuteLater)))); 
        bjob.setStartDate(displayStartDate);
        bjob.setEndDate(null);
        bjob.setReferenceKey(jobName.toUpperCase());
        bjob.setCronString("");
        bjob.setIsActive("T");
		BatchModify bm = new BatchModify();
		ec.insertObject(bm);
		bm.addObjectToBothSidesOfRelationshipWithKey(bjob, "batchjobs");
		bm.setActionTaken("C");
		bm.setTimeStamp(new NSTimestamp());
		ec.saveChanges();
		
	} catch (Exception e) {
		ec.revert();
		logger.error(e,e);
	}
}
	/**
	 * Set by isValid when an existing non-system site has no default role.
	 */
	public boolean defaultUserRoleError = false;	
	public String xmlData = null;
	public String exportDate;
	public static final String ZIP_FILE_EXT = ".zip";
	public NSMutableArray exisitingChannelRefKeys = new NSMutableArray();
	public String exportedBy;
	public String sourceRepository;
	public String sourceRepositoryID;
	public String exportType = null;
	public String contentIncluded = null;
	public String categoriesIncluded = null;
	public String userGroupsIncluded = null;
	public ImportDataWrapper wrapper = null;
	public boolean clone = true;
	public boolean merge = false;
	public String versionStr = "";
	public long version = 0;
	private Tag userGroup;
	public NSArray<Tag> userGroupList;
	public Tag selectedUserGroup;


	public String userGroupName() {
		
		// userGroup must be set before this is called.
		return userGroup.name(super.activeLocale());	
	}

	public Tag getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(Tag userGroup) {
		this.userGroup = userGroup;
	}

	public NSArray<Tag> getUserGroupList() {
		if (userGroupList == null){
			// Takes the groups of the session's active site, not of the site being edited, and
			// caches the list after the first call.
			userGroupList = activeSite().securityTagList(cvSession().defaultEditingContext(),activeLocale());
		}
		return userGroupList;
	}

	public Tag getSelectedUserGroup() {
		// Each call replaces the field with the wrapper's stored group. A value from
		// setSelectedUserGroup therefore survives into saveAction only if this getter has not run
		// again since it was set.
		selectedUserGroup = siteWrapper.selectedReportingUserGroup(cvSession().defaultEditingContext());
		return selectedUserGroup;
	}

	public void setSelectedUserGroup(Tag selectedUserGroup) {
		this.selectedUserGroup = selectedUserGroup;
	}

}
