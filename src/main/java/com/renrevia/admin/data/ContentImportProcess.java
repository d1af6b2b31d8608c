/*
 * Lets an administrator configure and start a background import of delimited content records into
 * a content channel. The caller must first call useParameters, which stores the file and format
 * options, points the temporary wrapper at the channel and fills in defaults: preselected sites,
 * display dates and default user groups for secured attributes. The page then binds the form
 * fields and the secured-attribute group checkboxes, and processForm routes the chosen action.
 * performParse checks the form with isValid, passes the choices to a ContentImportThread as guids,
 * and returns a progress page while the thread runs in the ThreadPool.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.UserInformation;
import com.renrevia.model.XMLAttributeUserGroup;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSet;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;

import org.w3c.dom.Document;

public class ContentImportProcess extends AdminBasePage implements INavigationForm
    , IDeletableContentContainer
{
	/**
	 * Holds only the schema owner (the channel); securedAttributes and the default dates both read
	 * that owner, so it must be set before either is used.
	 */
	public ContentWrapper tempContentWrapper = null;
    private NSArray _sitesAllowed = null;
    private ContentChannel channel = null;
    /**
     * The delimiter and textQualifier characters are not used on this page; they are handed to the
     * import thread as they were given.
     */
    private char delimiter;
    private char textQualifier;
    private File importFile;
    public Document masterDoc;
    public boolean pageError = false;
    public NSArray selectedSites = null;
    public com.renrevia.model.Site site = null; // the views list's item
    public boolean siteSelectionError = false;
    public NSMutableArray selectedContentTags = new NSMutableArray();
    public boolean tagSelectionError = false;
    public NSArray selectedSecurityTags = null;
    public NSTimestamp displayStartDate = null;
    public NSTimestamp displayEndDate = null;
    public NSTimestamp displayReviewDate = null;
    public NSTimestamp eventStartDate = null;
    public NSTimestamp eventEndDate = null;
    public boolean eventStartDateError = false;
    public boolean eventEndDateError = false;
    public boolean eventEndDateProblem = false;
    public boolean startDateError = false;
    public boolean endDateError = false;
    public boolean endDateProblem = false;
    public LookupCode selectedPriorityLookupCode = null;
    public XMLSchemaAttribute rootSA;
    /**
     * The user groups chosen for each secured attribute, keyed by attribute guid; every set stored
     * here is created by this class as an NSMutableSet.
     */
    public NSMutableDictionary schemaDict = new NSMutableDictionary();
    public NSMutableArray requieredAttributes = new NSMutableArray();
    public StringBuffer logs = new StringBuffer();
    public boolean deleteContent = false;
    private String dateMask = null;
    private String timeMask = null;
    public boolean publisRecord = false; // publish option for the imported records
    public String emailToUse = null;
    private NSArray _userList = null;
    public UserInformation user = null;
    public UserInformation selectedUser = null;
    public NSArray locales = null;
    public Locale selectedLocale = null;
    public Locale localeItem = null;
    
    // properties for content attribute security
    private XMLSchemaAttribute attribute;
    private NSMutableArray<String> attributeSecurityErrors = new NSMutableArray<String>();
    private NSArray<XMLSchemaAttribute> securedAttributes = null;
    public XMLAttributeUserGroup xmlAttributeUserGroup;
    public HashMap<String, NSSet<XMLAttributeUserGroup>> securedAttributeGroups = new HashMap<String, NSSet<XMLAttributeUserGroup>>();

    /**
     * Administrator-level sessions get every locale of the active site, and other users get only
     * their own locales. The preselected locale is the user's own locale when it is in that list,
     * then the active locale, and otherwise stays null.
     */
    public ContentImportProcess(WOContext context)
    {
        super(context);
        
        if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
        	locales = super.activeSite().availableLocales();
        else
        	locales = super.activeUser().locales();
        	
        if (super.activeUser().locale() != null && locales != null && locales.containsObject(super.activeUser().locale()))
        	selectedLocale = super.activeUser().locale();
        if (selectedLocale == null && locales != null && locales.containsObject(super.activeLocale()))
        	selectedLocale = super.activeLocale();
    }

    /**
     * Loaded once, with the users who have MODIFY privilege on the channel; if the query throws,
     * the exception is logged, the cache stays null and the next call retries.
     */
    public NSArray userList()
    {
        if (_userList == null)
        {
            try
            {
                _userList = UserInformation.usersForPrivilegeAndContentChannel(super.defaultEditingContext()
                    , channel, "MODIFY");
            }
            catch(CVDatabaseException e)
            {
                super.logException(e);
            } 
        }
        
        return _userList;
    }

    public void useParameters(ContentChannel channel, File importFile, char delimiter, char textQualifier
        , boolean deleteContent, String dateMask, String timeMask, boolean publish, String emailToUse)
    {
        this.channel = channel;
        this.delimiter = delimiter;
        this.textQualifier = textQualifier;
        this.emailToUse = emailToUse;
        this.importFile = importFile;
        this.deleteContent = deleteContent;
        this.dateMask = dateMask;
        this.timeMask = timeMask;
        this.publisRecord = publish;
        // The setSchemaOwner call below runs before the two setup calls after it because both read
        // the schema owner through tempContentWrapper.
        if(tempContentWrapper == null)
        {
        	tempContentWrapper = new ContentWrapper();
        }
        tempContentWrapper.setSchemaOwner(channel);
        setDefaultAttributeUserGroupList();
        setContentDefaultPropertiesValues();
    }

    /**
     * Cached after the first successful call; a failure is logged and returns null, so callers
     * must allow a null list.
     */
    public NSArray sitesAllowed()
    {
        if(_sitesAllowed == null)
        {
            try
            {
            	_sitesAllowed = super.cvSession().allowedSitesForActiveUserFull();
            }
            catch(Throwable exception)
            {
                ExceptionLogWriter.logException(exception,
                    "ContentImportProcess.sitesAllowed() problem creating the allowed sites for content channel"+channel);
            }
        }
        return _sitesAllowed;
    }
    
    /**
     * pageError is set first and then recomputed from the flags. startDateError and endDateError
     * are not cleared here, so they keep whatever value they already had. An attribute that
     * requires security and allows it to be changed fails when no group set exists for its guid or
     * the set is empty. For example, unchecking the last group through setGroupChecked leaves an
     * empty set and fails this check. The failing guids are kept for attributeError.
     */
    private boolean isValid()
    {
        pageError = true;
        
        siteSelectionError = false;
        tagSelectionError = false;
        endDateProblem = false;
        eventEndDateProblem = false;
        
        if(this.displayEndDate != null && this.displayStartDate != null)
        {
            // A compare result of -1 means the end is earlier than the start, for example an end
            // one day before the start.
            if(this.displayEndDate.compare(this.displayStartDate) == -1)
                endDateProblem = true;
        }
        
        if(this.eventEndDate != null && this.eventStartDate != null)
        {
            if(this.eventEndDate.compare(this.eventStartDate) == -1)
                eventEndDateProblem = true;
        }
        
        if(this.selectedSites == null || this.selectedSites.count() == 0)
        {
            siteSelectionError = true;
        }
        
        pageError = siteSelectionError || tagSelectionError || endDateProblem || endDateError || startDateError || eventEndDateProblem;
        // Check Security
        attributeSecurityErrors.clear();
        for (XMLSchemaAttribute attribute : securedAttributes)
        {
            if(attribute.isSecurityRequired() && attribute.allowSecurityChange()
            		&& (!securedAttributeGroups.containsKey(attribute.guid()) 
            				|| securedAttributeGroups.get(attribute.guid()).isEmpty()))
            {
            	attributeSecurityErrors.add(attribute.guid());
            }
        }
        
        return !pageError && attributeSecurityErrors.isEmpty();
    }    
    
    /**
     * Checks only the display date pair, leaving the event dates and the other error flags
     * unchanged.
     */
    public void validateDates()
    {
        this.endDateProblem = false;
        if(this.displayEndDate != null && this.displayStartDate != null
                && this.displayEndDate.compare(this.displayStartDate) == -1)
        {
            this.endDateProblem = true;
        }
    }    

    /**
     * Returns null, not an empty array, when the input is null or empty; two entity objects give
     * an array of their two guids, in order.
     */
    private NSArray idsForArray(NSArray val)
    {
    	NSMutableArray result = null;
        if(val != null && val.count() > 0)
        {
            for(int i = 0; i < val.count(); i++)
            {
                if(result == null)
                {
                    result = new NSMutableArray();
                }
                result.addObject(((AbstractEO)val.objectAtIndex(i)).guid());
            }
        }
        return result;
    }    

    /**
     * Runs only when isValid passes; otherwise it returns null and no new page is produced. The
     * thread receives guids instead of entity objects, plus the connection and mail details it
     * needs. The progress page is given the thread and the done page before ThreadPool.execute
     * starts the work. Any exception while setting up replaces the progress page with the generic
     * error page.
     */
    public WOComponent performParse()
    {
        WOComponent nextPage = null;
        if(isValid())
        {
            nextPage =  (ProgressComponent) pageWithName("ProgressComponent");
            WOComponent donePage = pageWithName("ContentImportMessage");
            try
            {
                String adminEmail = cvSession().getConfigParameter("ADMIN_EMAIL");
                ContentImportThread parseThread = new ContentImportThread();

            	parseThread.useParameters(this.channel.guid(), super.activeSite().guid(), super.activeUser().guid()
                    , this.importFile, delimiter, textQualifier, this.deleteContent, idsForArray(selectedSites)
                    , idsForArray(selectedContentTags), idsForArray(selectedSecurityTags)
                    , this.displayStartDate, this.displayEndDate, this.eventStartDate, this.eventEndDate
                    , selectedPriorityLookupCode != null ? selectedPriorityLookupCode.guid() : null
                    , this.dateMask, this.timeMask, this.publisRecord, super.clientIpAddress(), this.emailToUse,
                    selectedLocale != null ? selectedLocale.guid() : null, super.activeLocale().guid(),
                    		selectedUser != null ? selectedUser.guid() : null,
                    		super.mailInfo(), adminEmail, cvSession().liveConnectionInfo(), cvSession().stagingConnectionInfo()
                    		,securedAttributeGroups);
            	
    			parseThread.setProgressComponent(nextPage);
    	        parseThread.setNextPageComponent(donePage);
    	        parseThread.setErrorPage(super.genericErrorPage("ContentImport", "CONTENTIMPORTPROCESS_RETURNLINK"));

    	        parseThread.setMajorStatus(super.getLocalizedResource("IMPORTTHREAD_MAJORSTATUS"));
    	        parseThread.setMinorStatus(super.getLocalizedResource("IMPORTTHREAD_INITIALIZING"));

    	        ((ProgressComponent) nextPage).useThread(parseThread);
    	        ((ProgressComponent) nextPage).setReturnComponent(donePage);
    	        ((ProgressComponent) nextPage).setWrapperPage("ClearWrapper");
    	        ((ProgressComponent) nextPage).setPageTitle(super.getLocalizedResource("IMPORTTHREAD_PAGE_TITLE"));
    			ThreadPool.execute(parseThread);
            }
            catch(Exception e)
            {
                nextPage = super.genericErrorPage("ContentImport", "CONTENTIMPORTPROCESS_RETURNLINK");
            }              
        }
        return nextPage;
    }
    
    
    /**
     * Returns null when validation fails or the confirmation page cannot be built; in the second
     * case the error is only logged.
     */
    public WOComponent confirmDeletion()
    {
    	DeleteConfirmationPage nextPage = null;
    	if(isValid())
    	{
	        try
	        {
	            nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
	            nextPage.useDeletableContentPage(this);
	            nextPage.useDeleteConfirmationMessage(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENTIMPORT"));
	        }
	        catch(Throwable e)
	        {
	            ExceptionLogWriter.logException(e,"ContentImportPorcess.confirmDeletion()");
	        }
    	}
        return nextPage;
    }    
    

    /**
     * Called back by the delete confirmation page once the user confirms; it goes through
     * performParse, so the form is validated again before the import starts.
     */
    public WOComponent deleteAction()
    {
        WOComponent nextPage = performParse();
        return nextPage;
    }    

    /**
     * Administrator-level users see every site in the active site's family, and others see their
     * allowed sites. A single available site is preselected. The end and review dates are counted
     * in days from now, so a validTimeFrame of 30 gives an end date 30 days after the start.
     * Either date stays null when the channel does not set that value.
     */
    private void setContentDefaultPropertiesValues()
    {
        try
        {
            NSArray availableSites = null;
            if(super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
                availableSites = super.activeSite().allSitesInFamily();
            else
                availableSites = sitesAllowed();
            if(availableSites != null && availableSites.count() == 1)
                selectedSites = availableSites;
            
            NSTimestamp startDate =  new NSTimestamp();
            NSTimestamp now = new NSTimestamp();
            NSTimestamp endDate = null;
            NSTimestamp reviewDate = null;
            if(tempContentWrapper != null && tempContentWrapper.schemaOwner() != null && tempContentWrapper.schemaOwner().validTimeFrame() != null)
                endDate = now.timestampByAddingGregorianUnits(0, 0, tempContentWrapper.schemaOwner().validTimeFrame().intValue(), 0, 0, 0);
            if(tempContentWrapper != null && tempContentWrapper.schemaOwner() != null && tempContentWrapper.schemaOwner().reviewDate() != null)
                reviewDate = now.timestampByAddingGregorianUnits(0, 0, tempContentWrapper.schemaOwner().reviewDate().intValue(), 0, 0, 0);
            
            this.displayStartDate = startDate;
            this.displayEndDate = endDate;
            this.displayReviewDate = reviewDate;
            
        }
        catch (Throwable exception)
        {
            ExceptionLogWriter.logException(exception,"XMLForm.setContentDefaultPropertiesValues() Problem generating Defaults Values for tempContentWrapper: "+tempContentWrapper);
        }
    }
   
    public WOComponent cancelAction()
    {
        return pageWithName("ContentImport");
    }


    /**
     * confirmDeletion is matched case-insensitively and the other two actions by their upper-case
     * form, so "performparse" also works. An unknown or null action, or any exception, returns
     * null.
     */
    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;
        try
        {
           if(actionChoice != null)
           {
               if(actionChoice.trim().equalsIgnoreCase("confirmDeletion"))
               {
            	   nextPage = confirmDeletion();
               }
               else if (actionChoice.trim().toUpperCase().equals("PERFORMPARSE"))
               {
            	   nextPage = performParse();
               }
               else if (actionChoice.trim().toUpperCase().equals("CANCELACTION"))
               {
            	   nextPage = cancelAction();
               } 
           }
        }
        catch(Throwable e)
        {
            ExceptionLogWriter.logException(e,"XMLForm.processForm()");
        }
        return nextPage;
    }

    public void setAttribute(XMLSchemaAttribute attribute)
    {
        this.attribute = attribute;
    }


    public XMLSchemaAttribute getAttribute()
    {
        return this.attribute;
    }
    
    /**
     * Built once and cached: it takes the direct sorted children of each schema's root attribute
     * and keeps only the secured ones. If building fails, the error is logged and whatever was
     * collected so far stays cached.
     */
    public NSArray<XMLSchemaAttribute> securedAttributes()
    {
        if(this.securedAttributes == null)
        {
            securedAttributes = new NSMutableArray<XMLSchemaAttribute>();
            try
            {
                NSMutableArray<XMLSchemaAttribute> schemaAttributes = new NSMutableArray<XMLSchemaAttribute>();
                NSArray<XMLSchema> xmlSchemas = tempContentWrapper.schemaOwner().xmlSchemas();
                for (XMLSchema schema : xmlSchemas)
                {
                    XMLSchemaAttribute parent = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(super.defaultEditingContext(), schema.schemaType().systemValue(), schema.owner());
                    schemaAttributes.addAll(parent.sortedChildren());
                }
                for (Enumeration e = schemaAttributes.objectEnumerator(); e.hasMoreElements();)
                {
                    XMLSchemaAttribute att = (XMLSchemaAttribute) e.nextElement();
                    if (att.isSecured()) securedAttributes.add(att);
                }
            }
            catch (Exception e)
            {
                logger.error(e, e);
            }
        }
        return this.securedAttributes;
    }

    public String attributeLabel()
    {
        return attribute.name(super.activeUser().locale());
    }

    public String userGroupName()
    {
        return xmlAttributeUserGroup.tag().displayName(super.activeUser().locale());
    }

    /**
     * Uses the current attribute and xmlAttributeUserGroup, which are set by the checkbox
     * repetition, and is true only when that group is in the attribute's stored set.
     */
    public boolean groupChecked()
    {
        boolean checked = false;
        if (securedAttributeGroups.containsKey(attribute.guid()))
        {
            NSSet<XMLAttributeUserGroup> groups = securedAttributeGroups.get(attribute.guid());
            if (groups.contains(xmlAttributeUserGroup)) checked = true;
        }
        return checked;
    }

    /**
     * Adds the current group to the attribute's set or removes it, creating the set on first use
     * and storing it again under the attribute guid.
     */
    public void setGroupChecked(boolean value)
    {
        NSMutableSet<XMLAttributeUserGroup> selection = null;
        if (securedAttributeGroups.containsKey(attribute.guid()))
        {
            selection = (NSMutableSet<XMLAttributeUserGroup>) securedAttributeGroups.get(attribute.guid());
        }
        else
        {
            selection = new NSMutableSet<XMLAttributeUserGroup>();
        }
        if (value)
        {
            selection.add(xmlAttributeUserGroup);
        }
        else
        {
            selection.remove(xmlAttributeUserGroup);
        }
        securedAttributeGroups.put(attribute.guid(),selection);
    }

    public boolean hasSecuredAttributes()
    {
        return !securedAttributes().isEmpty();
    }
    
    /**
     * Adds each attribute's default groups to any groups already chosen, without clearing earlier
     * choices; attributes with no default group get no entry.
     */
    public void setDefaultAttributeUserGroupList()
    {
        for (XMLSchemaAttribute attribute : securedAttributes())
        {
            NSArray<XMLAttributeUserGroup> groups = attribute.sortedAttributeUserGroupList();
            for (XMLAttributeUserGroup group : groups)
            {
                if (group.isDefault())
                {
                    NSMutableSet<XMLAttributeUserGroup> selection = null;
                    if (securedAttributeGroups.containsKey(attribute.guid()))
                    {
                        selection = (NSMutableSet<XMLAttributeUserGroup>) securedAttributeGroups.get(attribute.guid());
                    }
                    else
                    {
                        selection = new NSMutableSet<XMLAttributeUserGroup>();
                    }
                    selection.add(group);
                    securedAttributeGroups.put(attribute.guid(),selection);
                }
            }
        }
    }

    public boolean attributeError()
    {
        return attributeSecurityErrors.contains(attribute.guid());
    }
    
    /**
     * Returns true when the attribute does not allow its security to be changed.
     */
    public boolean attributeAllowSecurityChange()
    {
        return !attribute.allowSecurityChange();    
    }

}
