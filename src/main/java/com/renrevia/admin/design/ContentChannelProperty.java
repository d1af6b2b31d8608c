/*
 * Backs the admin page for defining or editing a content channel: it checks the form, saves
 * through a ContentChannelWrapper, and then moves to the channel list, the schema list or a
 * message page. useWrapper must run first, because nearly every method reads
 * contentChannelWrapper, and it also copies the wrapper's workflow into selectedWorkflow.
 * saveAction runs isValid, which sets one error flag per field for the page to show and prepares a
 * workflow audit comment that is logged only after a successful save. Role and privilege
 * checkboxes go to the role relationship for an existing channel, or are collected in
 * _rolePrivilegeDict for a new one. Lists and localized names are fetched once and kept in fields
 * for the life of the page.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentChannelPrivilege;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Survey;
import com.renrevia.model.Tag;
import com.renrevia.model.Workflow;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.logs.audit.ChannelActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.ContentChannelWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSet;

import java.util.Enumeration;
import java.util.Hashtable;

public class ContentChannelProperty extends AdminListPage implements INavigationForm, IWrappedBasePage
{
	/**
	 * Resource key given to the wrapper as the page title before opening the schema list, next to
	 * _className as the previous page name.
	 */
	private static final String	PAGE_TITLE_KEY				= "CONTENTCHANNELPROPERTY_DEFINECONTENTCHANNEL_ACTIVITY";

	private static final String	_className					= "ContentChannelProperty";

	public boolean				errorDescriptionField		= false;

	public boolean				errorNameField				= false;

	private Locale				_locale						= null;

	private NSArray				_roleArray					= null;
	
	/**
	 * One cache of localized names shared by contentChannelName, privilegeName and roleName, keyed
	 * by the channel, privilege or role object itself, so entries of all three kinds sit in the
	 * same table.
	 */
	private Hashtable			_roleTable					= null;

	public ContentChannelPrivilege contentChannelPrivilege	= null;

	public ContentChannelWrapper	contentChannelWrapper	= null;

	public boolean				superUserEditing			= false;

	public boolean				refKeyError					= false;

	public String				refKeyErrorMessage			= null;

	public SecurityRole			role						= null;

	private NSArray				_privilegeArray				= null;

	/**
	 * Maps each SecurityRole to an NSMutableArray of ContentChannelPrivilege objects ticked for a
	 * channel that does not exist yet; saveAction hands it to the wrapper and hasPrivilege reads
	 * it back for redisplay.
	 */
	private NSMutableDictionary	_rolePrivilegeDict			= null;

    private NSArray             _ratings                    = null;

    /**
     * Caches rating names by Survey object, so each rating is localized once for the life of the
     * page.
     */
    private Hashtable           _nameTable                  = new Hashtable();

    public Survey               rating                      = null;

	public boolean				numberFormatError			= false;
	
	public boolean				lifeSpanFormatError			= false;
	
	public boolean	reviewDateFormatError = false;
	
	public boolean	changeWorkflowError = false;

	private NSArray				_customMetricList			= null;
	public Tag					metric						= null;

	public boolean				counterError				= false;
	
	public boolean				counterPrefixError			= false;
	
	public boolean              idContainsInvalidChars      = false;
	
	public boolean              categorySelectionError      = false;
	
	private NSArray				_tags						= null;
	
	public Workflow workflow = null;
	
	/**
	 * Workflow chosen on the form; isValid compares it by reference with the wrapper's workflow to
	 * detect a change, and saveAction copies it onto the wrapper.
	 */
	public Workflow selectedWorkflow = null;
//	Adding fails coming from Save-Action in Entity-Model.
	public boolean fail4ContentSection;
	/**
	 * Reset and then copied from fail4ContentSection by isValid, so these two display flags hold
	 * the last validated value of the fail4 inputs.
	 */
	public boolean contentSectionFail;
	public boolean fail4ContentMeta;
	public boolean contentMetaFail;
	public String		nameErrorMessage		= null;
	/**
	 * Set by isValid only when a workflow change is allowed, and cleared by saveAction once the
	 * audit entry is written.
	 */
	private String		_workflowAuditComments	= null;
	

    /**
     * Failures while reading the locale or the super user flag are logged instead of thrown, so
     * the page is still built, and _roleTable is then left null.
     */
    public ContentChannelProperty(WOContext aContext)
    {
        super(aContext);
        try
        {
            _locale = super.activeLocale();
            superUserEditing = super.cvSession().isSuperUser();
            _roleTable = new Hashtable();
        }
        catch (Exception exception)
        {
            // Log the exception.
            ExceptionLogWriter.logException(exception, "ContentChannelProperty constructor()");
        }
    }

    /**
     * Returns the text to use when {@link #ratingList() ratingList} returns an
     * empty <code>NSArray</code>.
     */
    public String noRatingsText()
    {
        return super.getLocalizedResource("CONTENTCHANNELPROPERTY_NO_RATINGS_LABEL");
    } // end of noRatingsText method

    /**
     * Returns a <code>NSArray</code> of Rating objects associated with the
     * user's current site in the current active Locale. If an
     * {@link CVDatabaseException} or any other <code>Throwable</code> is
     * raised, then it's caught and the appropriate message is logged.
     * 
     * @return A <code>NSArray</code> of <code>Rating</code> objects.
     */
    public NSArray ratingList()
    {
        // Fetched once and kept; if the fetch throws, _ratings stays null and the next call tries
        // again.
        if (_ratings == null)
        {
            try
            {
                _ratings = Survey.ratingsForSiteInLocale(cvSession().defaultEditingContext(), super.activeLocale(),
                        super.activeSite());
            }
            catch (CVDatabaseException dbException)
            {
                dbException.appendLogInfo("ContentChannelProperty.ratingList() unable to fetch ratingList for sites: ");
                ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
            }
            catch (Throwable exception)
            {
                ExceptionLogWriter.logException(exception,
                        "ContentChannelProperty.ratingList() unable to fetch ratingList: ");
            }
        }
        return _ratings;
    } // end of ratingList method

    /**
     * Returns the name of the current Rating object in the user's active
     * Locale. If this is the first time that this method has been called on the
     * object, then the name is added to the {@link #_nameTable _nameTable}.
     * Otherwise, the name is obtained from the _nameTable.
     * 
     * @return A String representing the name.
     */
    public String ratingName()
    {
        StringBuffer sb = null;
        // The current rating is the lookup key, so a rating whose localized name is already in
        // _nameTable is not asked for its name again.
        String localizedRatingName = (String) _nameTable.get(rating);
        if (localizedRatingName == null)
        {
            sb = new StringBuffer();
            sb.append(rating.name(super.activeLocale()));
            localizedRatingName = sb.toString();
            _nameTable.put(rating, localizedRatingName);
        }
        return localizedRatingName;
    } // end of ratingName method

	public boolean allowedToEditRefKey()
	{
		// A reference key can be edited only by a super user, or by anyone while the channel is
		// still new and unsaved.
		return (super.cvSession().isSuperUser() || contentChannelWrapper.wrapsNewContentChannel());
	} // end of allowedToEditRefKey
	
	public boolean canModifyContentChannels()
	{
		return CVSecurityProvider.authorize(super.cvSession(), "ContentChannelProperty", "canModifyContentChannels");
	}
	
	public boolean canModifyRoles()
	{
		return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
	}

	public String contentChannelName()
	{
		String localizedName = null;

		if (contentChannelWrapper != null)
		{
			// The localized name is cached in the shared _roleTable under the channel object; if
			// the lookup throws, null is returned and nothing is cached, so the next call tries
			// again.
			ContentChannel contentChannel = contentChannelWrapper.wrappedSchemaOwner();
			
			localizedName = (String)_roleTable.get(contentChannel);
			if (localizedName == null)
			{
				try
				{
					localizedName = contentChannel.name(super.activeLocale());
					_roleTable.put(contentChannel,localizedName);
				}
				catch (Throwable t)
				{
					// ContentChannel info is still available if it throws out
					ExceptionLogWriter.logException(t, " ContentChannelProperty.contentChannelName(). Problem fetching the localizaed name for content type: "+contentChannel);
				}
			}
		}	
		
		return localizedName;
	} // end of contentChannelName

    
    
    /**
     * Saves the channel without running isValid, then opens the schema list for it; any failure is
     * logged, the editing context is reverted and a message page is returned.
     */
    public WOComponent editSchemaAction()
    {
        WOComponent nextPage = null;
        EOEditingContext editingContext = cvSession().defaultEditingContext();

        try
        {
            contentChannelWrapper.doSave(editingContext, _locale, super.activeSite());

            // A renamed channel needs each of its XML schemas updated at the root, so an XPath of
            // "//" followed by the root attribute's system value is applied in the active locale.
            if (contentChannelWrapper.containsNameChange() && (contentChannelWrapper.wrappedSchemaOwner().xmlSchemas()!=null))
            {
            	XMLSchemaAttribute nextRootAttribute = null;
            	XMLSchema nextSchema = null;

            	NSArray <XMLSchema> xmlSchema = contentChannelWrapper.wrappedSchemaOwner().xmlSchemas();

            	int xmlSchemaCount			   = xmlSchema.count();
            	// Walks the schemas from the last index down to 0; for a count of 3 the loop
            	// visits indexes 2, 1 and 0.
            	for (int i = xmlSchemaCount; i > 0; )
            	{
            		i--;
            		nextSchema           = xmlSchema.objectAtIndex(i);
            		nextRootAttribute  = XMLSchemaAttribute.rootAttributeForSchema(editingContext, nextSchema);
            		nextRootAttribute.makeRollingXPathUpdateOnRoot(_locale,"//"+nextRootAttribute.systemValue());
            	}
            }

			// Changes are committed before the resources are written and before refaultAllObjects
			// turns the cached objects back into faults, so the next reads fetch the saved state.
			cvSession().defaultEditingContext().saveChanges();
            contentChannelWrapper.writeResources( defaultEditingContext(), activeSite().referenceKey(), activeLocale().countryCode() );
			cvSession().defaultEditingContext().refaultAllObjects();

			// Previous page name and title are stored on the wrapper before SchemaList receives
			// it.
			contentChannelWrapper.setPreviousPageName(_className);
			contentChannelWrapper.setPageTitle(PAGE_TITLE_KEY);

            nextPage = pageWithName("SchemaList");
            ((SchemaList) nextPage).useSchemaWrapper(contentChannelWrapper);
        }
        catch (CVDatabaseException dbException)
        {
            dbException.appendLogInfo("ContentChannelProperty.editSchemaAction(). Failed to perform save within the ContentChannel wrapper. Values:"
                    + "\nContentChannelWrapper: " + contentChannelWrapper + ";" + "\nSite: " + super.activeSite() + ";"
                    + "\nLocale: " + _locale);

            // Error number 3002 is given to the caught database error as well as to the one
            // wrapped from any other Throwable below.
            dbException.setErrorNumber(3002);

            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
            // Log the exception.
            exceptionHandler.logException(cvSession().defaultEditingContext());

            // Go to the message page with information about the error.
            nextPage = pageWithName("Message");
            ((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey(
                    "CONTENTCHANNELPROPERTY_SAVEACTION_BACKTEXT", super.activeLocale()), "DesignHome");
            ((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENTCHANNELPROPERTY_SAVE_TITLE",
                    super.activeLocale()));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));

            // Reverting drops the wrapper's unsaved edits from the shared editing context so they
            // are not committed by a later save.
            cvSession().defaultEditingContext().revert();
        }
        catch (Throwable thrownCondition)
        {
            CVDatabaseException exception = new CVDatabaseException(thrownCondition, 3002);
            exception.appendLogInfo("ContentChannelProperty.editSchemaAction(). Failed to save the edited ContentChannel. Values:"
                    + "\nContentChannelWrapper: " + contentChannelWrapper + ";" + "\nSite: " + super.activeSite() + ";"
                    + "\nLocale: " + _locale);

            ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
            // Log the exception.
            exceptionHandler.logException(cvSession().defaultEditingContext());

            // Go to the message page with information about the error.
            nextPage = pageWithName("Message");
            ((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey(
                    "CONTENTCHANNELPROPERTY_SAVEACTION_BACKTEXT", super.activeLocale()), "DesignHome");
            ((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENTCHANNELPROPERTY_SAVE_TITLE",
                    super.activeLocale()));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));

            cvSession().defaultEditingContext().revert();
        }

        return nextPage;
    } // end of editSchemaAction
    
	/**
	 * Clears every error flag, then runs each check and sets the flags the page shows; returns
	 * true only when no flag, including the two fail4 inputs, is set. The reference key and name
	 * checks run inside one try, so an exception there is logged and the flags set so far stay as
	 * they are.
	 */
	public boolean isValid()
	{
		
		errorNameField           = false;
		nameErrorMessage		= null;
		errorDescriptionField    = false;
		numberFormatError        = false;
		lifeSpanFormatError      = false;
		reviewDateFormatError	= false;
		refKeyError				= false;
		refKeyErrorMessage		= null;
		changeWorkflowError		= false;
		_workflowAuditComments	= null;
		counterError			= false;
		counterPrefixError		= false;
		idContainsInvalidChars  = false;
		categorySelectionError  = false;
		contentSectionFail  = false;
		if(logger.isDebugEnabled())
          logger.debug("eoLengthFail - "+fail4ContentSection);
		contentSectionFail  = fail4ContentSection;
		contentMetaFail  = fail4ContentMeta;
		try
		{
			// A missing key and a key that DOMHelper rejects as a name share refKeyError with
			// different messages; only a key that passed both is checked for duplicates.
			if (contentChannelWrapper.hasNoRefKey())
			{
				refKeyError  = true;
				refKeyErrorMessage = super.getLocalizedResource("CONTENTCHANNELPROPERTY_REFERENCE_KEY_LENGTH_ERROR");
			} 
			else if (!DOMHelper.isValidName(contentChannelWrapper.refKey()))
			{
				//not a valid refKey
				refKeyError  = true;
				refKeyErrorMessage = super.getLocalizedResource("SITEWIDE_NOT_VALID_REFKEY_MESSAGE");
			}
			
			if (!refKeyError)
			{
				ContentChannel existingCT = ContentChannel.contentChannelForRefKey(cvSession().defaultEditingContext(), super.activeSite(), contentChannelWrapper.refKey());
				// A channel found with the same key in the active site is an error only when it is
				// a different channel from the one being edited, so re-saving an existing channel
				// with its own key passes.
				refKeyError = (existingCT != null) && (!existingCT.equals(contentChannelWrapper.wrappedSchemaOwner()));
				if (refKeyError)
				{
					refKeyErrorMessage = super.getLocalizedResource("CONTENTCHANNELPROPERTY_DUPLICATEREFKEYFOUND_ERROR");
				}
			}
			
			if (!contentChannelWrapper.hasName())
			{
				//reject it
				errorNameField  = true;
				nameErrorMessage = super.getLocalizedResource("SITEWIDE_NAME_REQUIRED_ERROR_TEXT");
			} 
			
			if (!errorNameField)
			{
				// Check whether the name is a duplicate.
				try
				{
					ContentChannel existingCT = ContentChannel.contentChannelWithName(cvSession().defaultEditingContext(), super.activeSite(), super.activeLocale(), contentChannelWrapper.contentChannelName());
					// Same duplicate rule as the reference key, applied to the name in the active
					// site and locale; a failed lookup is logged and leaves errorNameField false.
					errorNameField = (existingCT != null) && (!existingCT.equals(contentChannelWrapper.wrappedSchemaOwner()));
					if (errorNameField)
					{
						nameErrorMessage = super.getLocalizedResource("CONTENTCHANNELPROPERTY_DUPLICATENAMEFOUND_ERROR");
					}
				}
				catch (Throwable t)
				{
					//log it
					ExceptionLogWriter.logException(t, "ContentChannelProperty.isValid(). Failed to fetch ContentChannel for name validation.");
				}
			}	
			if (selectedWorkflow != contentChannelWrapper.workflow)
			{
				if (contentChannelWrapper.wrappedContentChannel() != null)
				{
					ContentChannel channel = contentChannelWrapper.wrappedContentChannel();
					// When the form's workflow differs from the wrapper's, the channel is asked
					// whether it is using the wrapper's current workflow; a true answer sets
					// changeWorkflowError and no audit comment is prepared.
					changeWorkflowError = channel.contentChannelUsingWorkflow(cvSession().defaultEditingContext(), contentChannelWrapper.workflow);
					if (!changeWorkflowError)
					{
						String comments = "WORKFLOW CHANGED TO NULL";
						if (selectedWorkflow != null)
						{
							comments = "WORKFLOW CHANGED TO "+selectedWorkflow.name(activeLocale())+" "+selectedWorkflow.guid();
						}
						// The audit comment is prepared here; saveAction logs it once the save
						// succeeds.
						_workflowAuditComments = comments;
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionLogWriter.logException(e, "ContentChannelProperty.isValid()");
		}
		
		try
		{
		    // Blank or missing values are skipped; otherwise the value must be an integer of at
		    // least 1, so "0", "-2" and "abc" all set numberFormatError while "3" passes.
		    if (contentChannelWrapper.numberOfVersions() != null && !contentChannelWrapper.numberOfVersions().trim().equals(""))
		    {
		    	Integer value = new Integer(contentChannelWrapper.numberOfVersions());
		    	if (value != null && value.intValue() < 1)
		    	{
		    	    numberFormatError = true;
		    	}
		    }
		}
		catch (NumberFormatException nfe)
		{
		    numberFormatError = true;
		}

		try
		{
		    // Lifespan allows 0 and up: "0" passes, "-1" or "1.5" set lifeSpanFormatError, and a
		    // blank value is not checked.
		    if (contentChannelWrapper.validTimeFrame() != null && !contentChannelWrapper.validTimeFrame().trim().equals(""))
		    {
		    	Integer value = new Integer(contentChannelWrapper.validTimeFrame());
		    	if (value != null && value.intValue() < 0)
		    	{
		    	    lifeSpanFormatError = true;
		    	}
		    }
		}
		catch (NumberFormatException nfe)
		{
		    lifeSpanFormatError = true;
		}
	
		/** Validate the REVIEW DATE */
		try
		{
		    // The review date is checked as a count with the same rule as the lifespan, 0 or more,
		    // and blank is skipped.
		    if (contentChannelWrapper.reviewDate() != null && !contentChannelWrapper.reviewDate().trim().equals(""))
		    {
		    	Integer value = new Integer(contentChannelWrapper.reviewDate());
		    	if (value != null && value.intValue() < 0)
		    	{
		    		reviewDateFormatError = true;
		    	}
		    }
		}
		catch (NumberFormatException nfe)
		{
		    reviewDateFormatError = true;
		}
		
		// Only a null counter is skipped; an empty string fails Long.parseLong and so sets
		// counterError, as does "12a", while "0042" passes.
		if (contentChannelWrapper.counter() != null)
		{
			try
			{
				Long.parseLong(contentChannelWrapper.counter());
			}
			catch (NumberFormatException nfe)
			{
				counterError = true;
			}
		}
		
		// With no prefix, the first two characters of the reference key become the default, so
		// "FAQ" gives "FA" and a one-character key is taken whole. This happens only when the key
		// passed validation.
		if (contentChannelWrapper.prefix() == null)
		{
			if (!refKeyError)
			{
				String prefix = contentChannelWrapper.refKey().substring(0, Math.min(2, contentChannelWrapper.refKey().length()));
				contentChannelWrapper.setPrefix(prefix);
			}
		}
		else
		{
			if (!StringUtils.isKeyValid(contentChannelWrapper.prefix(),StringUtils.DOCID_PATTERN))
			{
				idContainsInvalidChars = true;
			}
		}
		
		// The prefix must be unused by any other channel of the site, so channels are fetched that
		// match both the prefix and the site.
		if (!idContainsInvalidChars)
		{
			NSMutableDictionary dict = new NSMutableDictionary();
			if (!refKeyError)
			{
				// Without a valid key the prefix is left out of the match, and the result is then
				// ignored by the reset below.
				dict.setObjectForKey(contentChannelWrapper.prefix(), "counterPrefix");
			}
			dict.setObjectForKey(super.activeSite(), "site");
			NSArray eos = EOUtilities.objectsMatchingValues(super.defaultEditingContext(), "ContentChannel", dict);
			// Two or more matches always mean a clash; a single match clashes only when it is not
			// the channel being edited, so saving a channel under its own prefix passes.
			if (eos != null && eos.count()>0)
			{
				//if more than 1 then they must be duped, otherwise it can be the same eo as before
				if (eos.count()>1)
				{
					counterPrefixError = true;
				}
				else
				{
					ContentChannel c = (ContentChannel)eos.objectAtIndex(0);
					if (!c.equals(contentChannelWrapper.wrappedContentChannel()))
					{
						counterPrefixError = true;
					}
				}
			}
			if (refKeyError)
			{
				//don't have a valid key so suppress message
				counterPrefixError = false;
			}
		}
		
		// With categories required, an empty allowed list is an error at once; otherwise at least
		// one optional tag must remain after taking away the required tags and all their children.
		if (contentChannelWrapper.requiredCategories && ((contentChannelWrapper.tags() != null) && contentChannelWrapper.tags().count() == 0))
		{
			categorySelectionError = true;
		}
		else if (contentChannelWrapper.requiredCategories && (contentChannelWrapper.requiredTags() != null))
		{
			// Verify that there are enough optional tags after subtracting out all the required tags.
			try
			{
				NSSet allowedSet 		= new NSSet(contentChannelWrapper.tags());
				NSSet required	= new NSSet(contentChannelWrapper.requiredTags());
				// Example: allowed {A, B, C}, required {A}, and B a child of A gives optional {C},
				// which passes; if C were also a child of A the set would be empty and
				// categorySelectionError would be set.
				NSSet optionalTags 	= allowedSet.setBySubtractingSet(required);
				
				// Get all the children of required tags as well and remove them from the optional grid
				NSArray children = Tag.allChildrenTagsForArrayOfTags(super.defaultEditingContext(),contentChannelWrapper.requiredTags());
				if (children != null)
				{
					required = new NSSet(children);
					optionalTags = optionalTags.setBySubtractingSet(required);
				}
				
				if (optionalTags.count() == 0) categorySelectionError = true;
			}
			catch(Exception e)
			{
				logger.error(e, e);
			}
		}
		
		return !fail4ContentMeta && !fail4ContentSection && !categorySelectionError && !changeWorkflowError && !errorNameField && !errorDescriptionField && !refKeyError && !numberFormatError && !lifeSpanFormatError && !counterError  && !counterPrefixError && !reviewDateFormatError && !idContainsInvalidChars;
	}

	public String privilegeName()
	{
		// Privilege names share the _roleTable cache, keyed by the privilege object of the current
		// contentChannelPrivilege.
		String localizedPrivilegeName = (String)_roleTable.get(contentChannelPrivilege.privilege());
		if (localizedPrivilegeName == null)
		{
			localizedPrivilegeName = contentChannelPrivilege.privilege().displayName(super.activeLocale());
			_roleTable.put(contentChannelPrivilege.privilege(),localizedPrivilegeName);
		}
		return localizedPrivilegeName;
	} // end of privilegeName

	/**
	 * Matches the action name after trimming and upper-casing, so " saveAction " runs saveAction;
	 * a null or unknown name returns null.
	 */
	public WOComponent processForm(String actionChoice)
	{
		WOComponent nextPage = null;

		if (actionChoice != null)
		{
			if (actionChoice.trim().toUpperCase().equals("SAVEACTION"))
			{
				nextPage = saveAction();
			} 
			else if (actionChoice.trim().toUpperCase().equals("EDITSCHEMAACTION"))
			{
				nextPage = editSchemaAction();
			} 
			else if (actionChoice.trim().toUpperCase().equals("CANCELACTION"))
			{
				nextPage = cancelAction();
			}
		}

		return nextPage;
	} // end of processForm method

	public boolean showRoleList()
	{
		// Calls roleArray twice, but the array is cached after the first fetch.
		return ((roleArray() != null) && (roleArray().count() > 0));
	} // end of showRoleList

	public NSArray roleArray()
	{
		try
		{
			// Built once; when an exception is thrown it is logged and _roleArray keeps whatever
			// was assigned before the failure, or stays null so the next call tries again.
			if (_roleArray == null)
			{
				// If the current user is a supervisor, then we have to show them
				// all of the roles
				if (((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin())
				{
					// Super users, admins, support and site admins see every non-web role owned by
					// the site; other users see only their own roles.
					_roleArray = SecurityRole.notWebRolesOwnedBySite(cvSession().defaultEditingContext(), super.activeLocale(), super.activeSite());

					// if the user is a site admin, remove the site admin role from the list
					if (super.cvSession().isSiteAdmin())
					{
						// A site admin cannot assign privileges to the site admin role, so that
						// role is removed from the fetched array when it is present.
						SecurityRole defaultAdmin = SecurityRole.siteAdminRole(cvSession().defaultEditingContext(),super.activeSite());
						if (defaultAdmin != null && _roleArray != null && _roleArray.containsObject(defaultAdmin))
						{
							((NSMutableArray)_roleArray).removeObject(defaultAdmin);
						}
					}
				}
				else
				{
					_roleArray = super.activeUser().securityRoles();
				}
			} // end of if ( _roleArray ==
							// null )
		}
		catch (Exception exception)
		{
			ExceptionLogWriter.logException(exception, "ContentChannelProperty.roleArray()");
		}

		return _roleArray;
	} // end of roleArray() method

	public String roleName()
	{
		// The role's display name is cached in _roleTable under the role; if the lookup throws,
		// null is returned and nothing is cached.
		String localizedRoleName = (String)_roleTable.get(role);
		if (localizedRoleName == null)
		{
			try
			{
				localizedRoleName = role.displayName(super.activeLocale());
				_roleTable.put(role,localizedRoleName);
			}
			catch (Throwable t)
			{
				// Role info is still available if it throws out
				ExceptionLogWriter.logException(t, " ContentChannelProperty.roleName(). Problem fetching the localizaed name for role: "+role);
			}
		}
		
		return localizedRoleName ;
	} // end of roleName() method

	/**
	 * Returns null without saving when isValid fails, which WebObjects treats as redisplaying the
	 * current page with the error flags set; otherwise saves and goes to the channel list, or to a
	 * message page after a revert on failure.
	 */
	public WOComponent saveAction()
	{
		WOComponent nextPage     = null;
		EOEditingContext ec      = defaultEditingContext();
		boolean isUpdate = true;

		if (isValid())
		{
			try
			{
				// For a new channel the ticked privileges from _rolePrivilegeDict go to the
				// wrapper; when no role list was shown, default privileges are created instead.
				if (contentChannelWrapper.wrapsNewOwner())
				{    
					// We have to create a new content channel and add all of the content
					// channel privileges
					if (!showRoleList())
					{
						contentChannelWrapper.newContentChannelPrivileges(ec);
					}
					contentChannelWrapper.setRolePrivilegeDictionary(_rolePrivilegeDict);
					
					isUpdate = false;

				} // end of if ( contentChannelWrapper.wrapsNewOwner() )			
				
				contentChannelWrapper.setLocalesForTranslationRequests(selectedRequestLocales);
				contentChannelWrapper.workflow = selectedWorkflow;
				
				contentChannelWrapper.doSave(ec, _locale, super.activeSite());
				// The audit and activity logs are written only after saveChanges returns, so a
				// failed save leaves no log entries.
				ec.saveChanges();
				
				if (_workflowAuditComments != null)
				{
					// The comment prepared in isValid is logged against the saved channel's site
					// and then cleared, so a later save without a workflow change does not log it
					// again.
					SecurityAuditLog.info(SecurityAuditLog.SecurityAction.WORKFLOW_ASSIGNMENT_CHANGE,activeLocale(),contentChannelWrapper.wrappedContentChannel().site(),activeUser(),_workflowAuditComments,clientIpAddress());
					_workflowAuditComments = null;
				}
				
				// isUpdate stays true unless the wrapper held a new owner, which decides between
				// the update and add activity entries.
				if (isUpdate)
				{
					ChannelActivityLog.logUpdateChannel(contentChannelWrapper.wrappedContentChannel(), Locale.defaultLocale(ec));
				}
				else
				{
					ChannelActivityLog.logAddChannel(contentChannelWrapper.wrappedContentChannel(), Locale.defaultLocale(ec));
				}
				
				contentChannelWrapper.writeResources( ec, activeSite().referenceKey(), activeLocale().countryCode() );
				// The channel list held in the session is cleared so the list page fetches the
				// saved channel again.
				super.cvSession().clearContentChannelListInSession();
				nextPage = pageWithName("ContentChannelList");
                ((ContentChannelList)nextPage).setLookupCode(super.cvSession().applicationSiteCode());
			} 
			catch (CVDatabaseException dbException)
			{
				dbException.appendLogInfo("ContentChannelProperty.saveAction(). Failed to perform save within the ContentChannel wrapper. Values:"
										  + "\nContentChannelWrapper: "
										  + contentChannelWrapper
										  + ";"
										  + "\nSite: "
										  + super.activeSite()
										  + ";" + "\nLocale: " + _locale);

				dbException.setErrorNumber(3002);

				ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
				// Log the exception.
				exceptionHandler.logException(ec);

				// Go to the message page with information about the error.
				nextPage = pageWithName("Message");
				((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("CONTENTCHANNELPROPERTY_SAVEACTION_BACKTEXT", super.activeLocale()),"DesignHome");
				((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENTCHANNELPROPERTY_SAVE_TITLE",super.activeLocale()));
				((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));

				// Reverting the editing context discards the wrapper's and relationship changes
				// that failed to save.
				ec.revert();
			} 
			catch (Throwable thrownCondition)
			{
				CVDatabaseException exception = new CVDatabaseException(thrownCondition, 3002);
				exception.appendLogInfo("ContentChannelProperty.saveAction(). Failed to save the edited ContentChannel. Values:"
										+ "\nContentChannelWrapper: "
										+ contentChannelWrapper
										+ ";"
										+ "\nSite: "
										+ super.activeSite()
										+ ";"
										+ "\nLocale: " + _locale);

				ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
				// Log the exception.
				exceptionHandler.logException(ec);

				// Go to the message page with information about the error.
				nextPage = pageWithName("Message");
				((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("CONTENTCHANNELPROPERTY_SAVEACTION_BACKTEXT", super.activeLocale()),"DesignHome");
				((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENTCHANNELPROPERTY_SAVE_TITLE",super.activeLocale()));
				((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));

				ec.revert();
			}
		} // end of if ( isValid() )

		return nextPage;
	} // end of saveAction method

	/**
	 * Getter of the checkbox binding for the current role and privilege; a saved relationship on
	 * the role counts first, and for a new channel the choices recorded in _rolePrivilegeDict
	 * count as well.
	 */
	public boolean hasPrivilege()
	{
	    boolean result = false;
	    
		if (role.contentChannelPrivileges() != null)
		{
			result = role.contentChannelPrivileges().containsObject(contentChannelPrivilege);
		}
		
		if (!result && (_rolePrivilegeDict != null) && (contentChannelWrapper.wrapsNewOwner()) )
		{
			NSMutableArray privilegesForRole = (NSMutableArray)_rolePrivilegeDict.objectForKey(role);
			
			if ( (privilegesForRole != null) && (privilegesForRole.containsObject(contentChannelPrivilege)) )
			{
				result = true;
			}
		}
		return result;
	} // end of hasPrivilege

	/**
	 * Setter of the same checkbox: for an existing channel a tick edits the role's
	 * contentChannelPrivileges relationship on both sides, while for a new channel it is only
	 * recorded in _rolePrivilegeDict under the role, with no duplicate entries. A null role is
	 * ignored.
	 */
	public void setHasPrivilege(boolean isChecked)
	{
		if (role != null)
		{    
			if (isChecked == true)
			{
				if (contentChannelWrapper.wrapsNewOwner())
				{
					if (_rolePrivilegeDict == null)
					{
						_rolePrivilegeDict = new NSMutableDictionary();
					} // end of if ( _rolePrivilegeDict == null )

					NSMutableArray privilegesForRole = (NSMutableArray)_rolePrivilegeDict.objectForKey(role);

					if (privilegesForRole == null)
					{
						privilegesForRole = new NSMutableArray();
					} // end of if ( privilegesForRole == null )

					if (privilegesForRole.containsObject(contentChannelPrivilege) == false)
					{
						privilegesForRole.addObject(contentChannelPrivilege);
						// The array is stored back under the role on every add so that a newly
						// created array is kept in the dictionary.
						_rolePrivilegeDict.setObjectForKey(privilegesForRole, role);
					} // end of if ( privilegesForRole.containsObject
				}
				else
				{    
					role.addObjectToBothSidesOfRelationshipWithKey(contentChannelPrivilege, "contentChannelPrivileges");
				} // end of if ( contentChannelWrapper.wrapsNewOwner() )
			} // end of if ( isChecked == true )
			else
			{    
				// Unchecking always edits the relationship; for a new owner an entry already
				// recorded in _rolePrivilegeDict is removed as well.
				if (contentChannelWrapper.wrapsNewOwner() && (_rolePrivilegeDict != null))
				{
					NSMutableArray privilegesForRole = (NSMutableArray)_rolePrivilegeDict.objectForKey(role);
					if (privilegesForRole != null)
					{
						privilegesForRole.removeObject(contentChannelPrivilege);
					}
				}
				role.removeObjectFromBothSidesOfRelationshipWithKey(contentChannelPrivilege, "contentChannelPrivileges");
			} // end of if ( isChecked == true )
		} // end of if ( role != null )
	} // end of setHasPrivilege method

	public NSArray privileges()
	{
		// If this is a new content channel, then we get the list of all of the available
		// privileges.
		if (_privilegeArray == null)
		{
			try
			{
				if (contentChannelWrapper.wrapsNewOwner() == false)
				{
					_privilegeArray = contentChannelWrapper.wrappedSchemaOwner().contentChannelPrivileges();
				} 
				else
				{
					_privilegeArray = contentChannelWrapper.newContentChannelPrivileges(cvSession().defaultEditingContext());
				}
			} 
			catch (CVDatabaseException dbException)
			{
				dbException.appendLogInfo("ContentChannelProperty.privileges() Unable to fetch default privileges."+ cvSession().defaultEditingContext());
				ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
			} 
			catch (Throwable exception)
			{
				ExceptionLogWriter.logException(exception,"ContentChannelProperty.privileges(). Unable to fetch default privileges. "+ cvSession().defaultEditingContext());
			}
		}

		return _privilegeArray;
	} // end of privileges method

	public void setPrivileges()
	{
	} // end of setPrivileges

	public boolean showHeader()
	{
		// True only when the inherited index is 0.
		return index == 0;
	} // end of showHeader

	public String genrateUniqueRoleKey()
	{
		// Builds a key from the role's hash code, so two roles with equal hash codes would get the
		// same key.
		return "ROLE_" + String.valueOf(role.hashCode());
	} // end of genrateUniqueRoleKey method

	public String metricName()
	{
		return metric.displayName(super.activeLocale());
	} // end of metricName method

	public NSArray metricList()
	{
		// Fetched once as the site's parent tags under the metric lookup code in the active
		// locale; only a database error is caught, and it leaves the list null.
		if (_customMetricList == null)
		{
			try
			{
				_customMetricList = Tag.parentTagsForLocaleAndSiteAndCode(super.defaultEditingContext(), super.activeLocale(), super.activeSite(), LookupCode.metricTagCode(super.defaultEditingContext()));
			}
			catch (CVDatabaseException e)
			{
				e.appendLogInfo("ContentChannelProperty.metricList() -- Can't fetch array of Metric Tag objects");
				super.logException(e);
			}
		}

		return _customMetricList;
	} // end of metricList method
	
    @Override
    public void useWrapper(EOBaseWrapper wrapperToUse)
    {
        if ( (wrapperToUse != null) && (wrapperToUse instanceof ContentChannelWrapper) )
        {
            contentChannelWrapper = (ContentChannelWrapper)wrapperToUse;
            selectedWorkflow = contentChannelWrapper.workflow;
             if(contentChannelWrapper.localesForTranslationRequests()!=null)
            	 {
            	 	selectedRequestLocales = contentChannelWrapper.localesForTranslationRequests();            	 	
            	 }                               
        }
    }
	
	public WOComponent cancelAction()
	{
		WOComponent nextPage = pageWithName("ContentChannelList");
		((ContentChannelList)nextPage).useWrapper(contentChannelWrapper);	
		return nextPage ;
	} // end of cancelAction method
	
	public boolean displayWorkflowProperties()
	{
		// Workflow properties are shown only while a workflow is selected on the form.
		return (selectedWorkflow != null) ? true : false;
	}
	
	public NSArray parentTags()
	{
		// Read once from the session and kept for this page.
		if (_tags == null)
		{
			_tags = super.cvSession().parentCategories();
		}
		return _tags;
	} // end of parentTags 

	// Variables for displaying tag page
	private static final String CATS_IFRAME_NAMEID = "cats";
	ParentChildSelector catPage;
	
	public WOComponent categoryComponent()
	{	
		// The selector is built once and reused, so the required and selected tag arrays from the
		// wrapper are wired in only on the first call.
		if (catPage == null)
		{
			catPage = (ParentChildSelector)pageWithName("ParentChildSelector");
			catPage.setAdminComponent(true);
			catPage.setEnableRequired(true);
			catPage.setAllowedObjects(parentTags());
			catPage.setClassNameToUse("Tag");
			catPage.setParents(parentTags());
		    catPage.setRequiredTags((NSMutableArray)contentChannelWrapper.requiredTags());
			catPage.setSelectedObjects((NSMutableArray)contentChannelWrapper.tags());
			catPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
			catPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
		}
		
		return catPage;
	} // end of categoryComponent

	public NSArray userGroups()
	{
		// Fetched once for the active user under the security tag code; a database error is logged
		// and leaves the list null for another try.
		if (_userGroups == null)
		{
			try
			{
				EOEditingContext ec = cvSession().defaultEditingContext();
				_userGroups = Tag.parentTagsForLocaleAndSiteAndCodeAndUser(ec, super.activeLocale(), super.activeSite(), LookupCode.securityTagCode(ec),activeUser(),200);
			}
			catch (CVDatabaseException e)
			{
				super.logException(e);
			}
		}
		return _userGroups;
	}

	public String userGroupName()
	{
		return userGroup.displayName(super.activeLocale());
	} // end of userGroupName method

	public String workflowName()
	{
		// An empty string stands for no workflow, so the page never gets null here.
		String ret = "";
		if (workflow != null)
		{
			ret = workflow.name(activeLocale());
		}
		
		return ret;
		
	} // end of workflowName method
	
	
	public NSArray getWorkflowList()
	{ 
		// Loaded once with every workflow of the active site; on any exception the list stays null
		// and is fetched again on the next call.
		if (workflowList == null)
		{
			try
			{
				workflowList = Workflow.allWorkflows(cvSession().defaultEditingContext(), activeSite());	
			}
			catch(Exception e)
			{
				logger.error(e,e);
			}
		}
		return workflowList;
	}
	
	public Workflow getWorkflow()
	{
		return workflow;
	}
	
	public void setWorkflow(Workflow newWorkflow)
	{
		workflow=newWorkflow;
		
	}
	private NSArray	_userGroups				= null;

	public Tag userGroup = null;
	
	// Workflow
	public NSArray workflowList = null;
	
	// Translation Request fields
	private NSArray		_localeList				= null;

	public Locale requestLocale					= null;

	public NSArray selectedRequestLocales		= null;

	public NSArray selectedUserGroups = new NSMutableArray();
	
	/**
	 * Also loads the locale list; the translation request section is shown only when the site has
	 * more than one locale, since with a single locale there is nothing to request.
	 */
	public boolean showTranslationRequest()
	{
		availableLocalesForRequest();
		return ((_localeList != null) && (_localeList.count() > 1));
	} // end of showTranslationRequest method
	public NSArray availableLocalesForRequest()
	{
		// A failure is logged and leaves _localeList null, which makes showTranslationRequest
		// return false.
		if (_localeList == null)
		{
			try
			{
				_localeList = super.activeSite().availableLocales();
			}
			catch(Throwable t)
			{
				ExceptionLogWriter.logException(t,"ContentChannelProperty.availableLocalesForRequest()");
			}
		}

		return _localeList;
	} // end of availableLocalesForRequest method

	public String checkParentScript()
	{
		// Produces the href calling checkParent with the role's reference key, e.g.
		// javascript:checkParent('EDITOR'); for a role whose key is EDITOR.
		return "javascript:checkParent('" + role.referenceKey() + "');";
	} // end of checkParentScript method

	public String genrateUniqueBoxForRole()
	{
		return "ROLE_" + role.referenceKey();
	} // end of genrateUniqueBoxForRole method

	/**
	 * Writes a JavaScript array of role reference keys, e.g. roles ADMIN and EDITOR give var
	 * roleArray = new Array("ADMIN", "EDITOR");. An empty role list gives new Array(); and a null
	 * list gives an empty string.
	 */
	public String initialParentCheckScriptArray()
	{
		StringBuffer sb = new StringBuffer();
		if (roleArray() != null)
		{
			sb.append("\n var roleArray = new Array(");
			Enumeration e = roleArray().objectEnumerator();
			while (e.hasMoreElements())
			{
				sb.append("\"");
				sb.append(((SecurityRole)e.nextElement()).referenceKey());
				sb.append("\"");
				if (e.hasMoreElements())
				{
					sb.append(", ");
				} // end of if ( e.hasMoreElements() )
			} // end of while
			sb.append(");\n");
		} // end of if (roleArray() != null)

		return (sb.toString());
	} // end of initialParentCheckScriptArray method

	
	ParentChildSelector	userGroupPage		= null;
	public WOComponent userGroupComponent()
	{	
		// Built once like the category selector, with the wrapper's userGroups as the selected
		// objects and the active user set on it.
		if (userGroupPage == null) 
		{
			userGroupPage = (ParentChildSelector)pageWithName("ParentChildSelector");
			userGroupPage.setAdminComponent(true);
			userGroupPage.setTagtype(1);
			userGroupPage.setAllowedObjects(userGroups());
			userGroupPage.setClassNameToUse("Tag");
			userGroupPage.setParents(userGroups());
			userGroupPage.setSelectedObjects(contentChannelWrapper.userGroups);
			userGroupPage.setAvailableObjectsLabel("LISTUSERGROUP_SECTION_TITLE");
			userGroupPage.setSelectedObjectsLabel("SELECTED_USER_GROUPS");
			userGroupPage.setUser(activeUser());
		}
		return userGroupPage;
	} // end of userGroupComponent method
	
	/**
	 * When parent categories exist, the submit goes through the category iframe's
	 * SubmitForm('SUBMIT'); otherwise the page's own form is submitted with saveAction.
	 */
	public String getScriptForSubmit()
	{
		String ret = "";
		NSArray<Tag> parentTags = parentTags();
		if (parentTags != null && parentTags.size() > 0)
		{
			ret = "javascript:document.getElementById('" + catsIFrameNameID() + "').contentWindow.SubmitForm('SUBMIT')";
		}
		else
		{
			ret = "javascript:SubmitForm('saveAction');";
		}
		return ret;
	} // end of getScriptForSubmit
	
	public String catsIFrameNameID()
	{
		// Frame id used by getScriptForSubmit to reach the category selector's window.
		return CATS_IFRAME_NAMEID;
	} // end of catsIFrameNameID
	
} // end of ContentChannelProperty class
