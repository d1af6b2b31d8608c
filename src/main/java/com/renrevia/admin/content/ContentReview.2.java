package com.renrevia.admin.content;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.application.RenreviaSearchResults;
import com.renrevia.admin.collaboration.RecommendedList;
import com.renrevia.admin.tasks.TaskList;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.im.exceptions.IMEffectivityDateWarning;
import com.renrevia.im.exceptions.IMInvalidFileAttachmentException;
import com.renrevia.im.exceptions.IMNotUpdateableException;
import com.renrevia.im.exceptions.IMRuntimeException;
import com.renrevia.model.Content;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.Tag;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.CancelConfirmationPage;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WORedirect;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestampFormatter;
import java.util.HashMap;
import java.util.Map;
import org.w3c.dom.Document;

public class ContentReview extends AdminListPage implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer
	{
	public boolean		isViewingOlderVersion = false;

	private boolean		notUpdateableError	= false;
	private boolean		notPublishableError	= false;
	private String		_priority =null;

	public ContentHistory 		aContentHistory;

	private ContentText _currentPublishedContentText = null;
	public ContentWrapper		contentWrapper;

	private RenreviaSearchResults inqSearch = null;

	public Locale aLocale;
	private NSArray _localeList = null;

	private NSArray _userGroups = null;

	/**
	 * Holds display names keyed by priority level, so the value shown by the component stays the
	 * same across calls.
	 */
	private NSMutableDictionary contentTable = new NSMutableDictionary();
	
	public  Tag aContentTag;

	private WOComponent retPage = null;

	
	/**
	 * The confirmation page built by confirmPublish calls back into this method, so a "yes" answer
	 * here publishes instead of cancelling and reopens a fresh review page on the same wrapper.
	 */
	public WOComponent cancelAction()
		{
		if (contentWrapper.isYesClickForPublish())
			{
			publishAction();
			ContentReview page = (ContentReview) pageWithName("ContentReview");
			page.useWrapper(contentWrapper);
			return page;
			}

		WOComponent nextPage = null;
		// The branches below are checked in order; the first match decides the next page.
		String successUrl = (String) ((CVSession) session()).objectForKey("successurl");
		if (inqSearch != null)
			{
			session().removeObjectForKey("CURRENTTABVALUE");
			session().setObjectForKey("goSearchHome", "CURRENTTABVALUE");
			nextPage = (WOComponent) inqSearch;
			}
		else if (successUrl != null && !successUrl.trim().equals(""))
			{
			WORedirect redirect = new WORedirect(context());
			redirect.setUrl(successUrl);
			nextPage = (WOComponent) redirect;
			}
		else if(isViewingOlderVersion)
		    nextPage = returnToLatestVersion();
		else if (contentWrapper.isRevert())
			{
			nextPage = moreVersionHistoryAction();
			}

		// if we came from the inbox,  return to the inbox
		else if (contentWrapper != null && contentWrapper.returnToInBox() && contentWrapper.previousPage() != null && contentWrapper.previousPage().equalsIgnoreCase("TaskList"))
			{
			session().removeObjectForKey("CURRENTTABVALUE");
			session().setObjectForKey("goInbox", "CURRENTTABVALUE");
			nextPage = (TaskList) pageWithName(TaskList.class);
			}

		// if we started a recommendation, cancel,  and go back to the recommendation flow
		// note, if we canceled all the way out of editing,  we'll be on the content home page,
		// so we'll still want this logic here,  in case we came from the recommendation flow
		else if (contentWrapper.getRecommendationWrapper() != null)
			{
			Object obj = contentWrapper.getRecommendationWrapper().getCurrentPageFromFlow();
			if (obj instanceof String)
				{
				nextPage = pageWithName((String) obj);
				}
			else if (obj instanceof WOComponent)
				{
				nextPage = (WOComponent) obj;
				}

			// A recommended list reached by cancel gets the saved search results back.
			if (nextPage != null && nextPage.name().endsWith("RecommendedList") && contentWrapper != null && contentWrapper.getSavedSearchResults() != null)
				{
				((RecommendedList) nextPage).init(contentWrapper.getSavedSearchResults());
				}

			// The flow entry is dropped only when a page was found; otherwise this method returns
			// null.
			if (nextPage != null)
				{
				//remove the page from the recommendation flow
				contentWrapper.getRecommendationWrapper().removeObjectFromFlow();
				}

			}
		else if (getRetPage() != null && getRetPage() instanceof GSRList)
			{
			nextPage = getRetPage();
			}
		
		else if (contentWrapper.previousPage() != null && contentWrapper.previousPage().trim().length() > 0)
			{
			// A failure here is only logged, so the method may return null or a page already
			// created.
			try
				{
				// we may have a saved list of previous results
				if (contentWrapper.previousResults() != null)
					{
					contentWrapper.setContentSearchResults(contentWrapper.previousResults(), false);
					}

				// go to the page we clicked from.
				nextPage = pageWithName(contentWrapper.previousPage());

				// if we went to a new page,  make sure it uses this wrapper.
				if (nextPage instanceof IWrappedBasePage)
					{
					((IWrappedBasePage) nextPage).useWrapper(contentWrapper);

					// if we went to a search results page with no search wrapper,
					// apply the document filter to get to what they intended
					if (nextPage.name().endsWith("ContentSearchResults") && contentWrapper.contentSearchWrapper() == null)
						{
						nextPage = ((ContentSearchResults) nextPage).applyDocumentFilter();
						}
					}

				}
			catch(Exception e)
				{
				ExceptionLogWriter.logException(e, "ContentReview.cancelAction()");
				}
			}
		
		else
			{
			nextPage = pageWithName("ContentHome");
			}
		return nextPage;
		}

	//Methods for processing the presentation of priority as they have to save to the contentTable , other wise the value set to these methods
	//is not reflected in the component.
	public String priority()
		{
		try
			{
			// The cache is keyed by the priority level object and holds its name in the active
			// locale.
			_priority = (String) contentTable.objectForKey(contentWrapper.priorityLevel(super.defaultEditingContext()));
			if (_priority == null)
				{
				_priority = contentWrapper.priorityLevel(super.defaultEditingContext()).name(super.activeLocale());
				// A null name is not cached, so the lookup runs again on the next call.
				if(_priority != null)
				contentTable.setObjectForKey(_priority, contentWrapper.priorityLevel(super.defaultEditingContext()));
				}
			}
		catch(Throwable exception)
			{
			// If the lookup fails before the first assignment, the value from the previous call is
			// returned.
			ExceptionLogWriter.logException(exception,"ContentReview.priority()");
			}
		return _priority; 
		}

	public boolean contentChannelHasRelatedContent()
		{
		boolean result = false;

		result = (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().channelHasRelatedContent());

		return result;
		}

	public boolean contentChannelHasWorkflow()
		{
		boolean result = false;

		result = (contentWrapper != null && contentWrapper.schemaOwner() != null && contentWrapper.schemaOwner().hasWorkflow());

		return result;
		}

	public String contentTagName()
		{
		Locale contentLocale = null;

		if (contentWrapper != null && contentWrapper.contentText() != null)
			{
			contentLocale = contentWrapper.contentText().locale();
			}

		if (contentLocale == null)
			{
			contentLocale = super.activeLocale();
			}

		return aContentTag.displayName(contentLocale);
		}

	public boolean isBaseLocale()
		{
		return contentWrapper.contentText().isBaseLocale();
		}

	public ContentText latestContentTextForLocale()
		{
		return latestContentTextForLocaleInLocalCache(contentWrapper.contentText().content(), aLocale);
		}

	/**
	 * Latest content text per content and locale, kept for the life of this page.
	 */
	private Map<String, ContentText> _contentLocaleCache = new HashMap<String, ContentText>();

	private ContentText latestContentTextForLocaleInLocalCache(Content contentValue, Locale localeValue)
		{
		// The key is the content guid followed directly by the locale guid.
		String cacheKey = contentValue.guid() + localeValue.guid();
		ContentText cachedValue = null;
		// containsKey is used so a null result, meaning no text in that locale, is cached as well.
		if (_contentLocaleCache.containsKey(cacheKey))
			{
			cachedValue = _contentLocaleCache.get(cacheKey);
			}
		else
			{
			try
				{
				cachedValue = contentValue.latestContentTextForLocale(localeValue);
				_contentLocaleCache.put(cacheKey, cachedValue);
				}
			catch(CVDatabaseException e)
				{
				// A failed lookup is not cached and is tried again on the next call.
				super.logException(e);
				}
			}

		return cachedValue;
		}

	public NSArray localeList()
		{
		if (_localeList == null)
			{
			try
				{
				NSMutableArray siteLocaleList = new NSMutableArray(super.activeSite().availableLocales());
				// don't include the base locale
				siteLocaleList.removeObject(contentWrapper.contentText().content().locale());

				_localeList = siteLocaleList;

				}
			catch(Throwable exception)
				{
				// On failure the list stays null and is built again on the next call.
				ExceptionLogWriter.logException(exception,"ContentHostoryList.localeList() ");
				}
			}
		return _localeList;
		}
	
	public boolean showTranslate()
		{
		// True when the locale being iterated has no content text for this content yet.
		return latestContentTextForLocale() == null;
		}

	
	public boolean showTranslateActions()
		{
		boolean result = true;

		if (contentWrapper.isRevert())
			{
			result = false;
			}
		// Translation is hidden while another user has the content checked out in a channel that
		// allows checkout.
		if (result && (contentWrapper.channelAllowsCheckedOut() && isContentCheckedOut() && !isCheckedOutByActiveUser()))
			{
			result = false;
			}

		return result;
		}

	public NSArray userGroups()
		{
		if (_userGroups == null)
			{
			NSMutableArray tmp = new NSMutableArray();
			if (contentWrapper != null && contentWrapper.selectedSecurityTags() != null)
				{
				for (int i = 0; i < contentWrapper.selectedSecurityTags().count(); i++)
					{
					// Null security tags are left out; with no wrapper or no tags the result is an
					// empty array, built only once.
					if (!((Tag) contentWrapper.selectedSecurityTags().objectAtIndex(i)).isNullSecurityTag())
						{
						tmp.addObject((Tag) contentWrapper.selectedSecurityTags().objectAtIndex(i));
						}
					}
				}
			_userGroups = tmp;
			}
		return _userGroups;
		}


	public String dateDisplay()
	{ 
	String dateString = "";

    if (aContentHistory.dateAdded()!= null)
      {
      NSTimestampFormatter formatterObject = 
			  new NSTimestampFormatter(cvSession().activeLocale().dateTimeFormat() + " %Z");
      try 
		      {	    
		     	dateString = formatterObject.format(aContentHistory.dateAdded());		      }
      catch(Throwable e)
		      {
		      ExceptionLogWriter.logException(e,"ContentReview.dateDisplay()");
		      }
      }
    
    // Empty when there is no date or formatting failed.
    return dateString;
	}    
	
	
	
	public Document document()
		{
		return contentWrapper.document();
		}

	public WOComponent createVersionAndPublish()
		{
		WOComponent nextPage = null;
		try
			{
			IMEffectivityDateWarning warningFromSave = null;
			try
			{
				// An effectivity date warning does not stop the write; it is kept and handed to
				// the next page after the save.
				ContentHelper.writeContent((Session)session(), cvSession().defaultEditingContext(), contentWrapper, true, 
						contentWrapper.contentText().locale());
			}
			catch(IMEffectivityDateWarning e)
			{
				logger.warn(e);
				warningFromSave=e;
			}
			
			// write our changes to the database immediately
			super.defaultEditingContext().saveChanges();
			_currentPublishedContentText = null;


			// A new review page takes over the same wrapper and return page so cancel still leads
			// back to where the user came from.
			nextPage = pageWithName(ContentReview.class);
			((ContentReview) nextPage).useWrapper(contentWrapper);
			((ContentReview) nextPage).setRetPage(retPage);
			((ContentReview) nextPage).doScan();
			((ContentReview) nextPage).setEffectivityDateWarning(warningFromSave);
			}
		catch(IMNotUpdateableException e)
			{
			// Leaves the editing context unreverted and stays on this page with the error flag
			// set.
			notUpdateableError = true;
			nextPage = this;
			}
		catch(CVDatabaseException e)
			{
			// Reverts so the failed changes are not carried into later saves in this session.
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			dbException.appendLogInfo(
				"ContentReview.createVersionAndPublish()" + ". Failed to createVersionAndPublish content. Values: " + "ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006);
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			nextPage = pageWithName(Message.class);
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		return nextPage;
		}
	
	
	public WOComponent confirmPublish()
		{
		CancelConfirmationPage nextPage = null;
		
		try
			{
			// The message resource name and content wrapper are handed to the confirmation page;
			// its answer comes back through cancelAction.
			nextPage = (CancelConfirmationPage) pageWithName(CancelConfirmationPage.class);
			nextPage.useCancelableContentPage(this);
			nextPage.setCancelConfirmationMessageResourceName("DELETE_MINOR_VERSION");
			nextPage.setContentWrapper(contentWrapper);
			nextPage.useTitle(cvSession().getLocalizedResource("CONFIRM_PUBLISH"));
			}
		catch(Throwable e)
			{
			logger.error(e,e);
			}
			
		// Null if the confirmation page could not be built.
		return nextPage;
		}

	public WOComponent publishAction()
		{
		WOComponent nextPage = null;
		resetErrorMessageFlags();
		String fileFormat;
		try
			{
			// check to make sure there isn't any invalid file attachments
			fileFormat = super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
			// The attachment check uses the configured upload format and runs before anything is
			// written.
			if (ContentWrapper.contentTextHasInvalidAttachment(contentWrapper.contentText(), fileFormat))
				{
				throw new IMInvalidFileAttachmentException("This ContentText cannot be published because it has invalid file attachments " + contentWrapper.contentText());
				}

			
			ContentText ct = contentWrapper.contentText();
			
			// ask for confirmation first when the minor versions to be removed include the latest version
			do{
					// Skipped once the user has already said yes, so the confirmation is asked
					// only once per publish.
					if(contentWrapper.content().contentChannel().isRemoveVersions() && !contentWrapper.isYesClickForPublish())
					{
						NSArray recordsToDelete = ContentText.minorVersionsContentTextsForContentAndLocale(super.defaultEditingContext(), ct.content(), ct.locale());
						if(recordsToDelete != null)
						{
							int i = recordsToDelete.count();
							ContentText tmpct;
							// Walks the minor versions from last to first; if any of them is the
							// latest version, publishing stops and the confirmation page is
							// returned.
							while(i-- >0)
							{
								tmpct=(ContentText)recordsToDelete.objectAtIndex(i);
								if(tmpct.isLatestVersion())
									return confirmPublish();
							}
						}
					}
					
					break;
				} while(true);					

				
		      
                ContentTextPub ctp = publishAction(ct);
				
				createPublishAfterSaveData(contentWrapper.contentText(),
                        ctp,
                        ct.latestVersionContentText());
				
				// Display start and end dates are synced only from a published base-locale text.
				if (ct.isBaseLocale() && ct.isPublished())
					{
                    ContentHelper.synchronizeDisplayStartAndEndDateWithMasterContent(super.defaultEditingContext(),
							((Session) session()).activeSite(), ct.content(), ct);
					}
				
				// Minor versions are removed before the single saveChanges below, so the publish
				// and the removal are saved together.
				if(contentWrapper.content().contentChannel().isRemoveVersions())
					{
					ContentHelper.removeMinorVersions(super.defaultEditingContext(),((Session)session()).activeSite(),
		 		    ((Session)session()).stagingConnectionInfo(),ct);
					}
			// execute a save
			super.defaultEditingContext().saveChanges();
			
			// Runs only after a successful save.
			clearOnPublishOrUnpublish();
			}
		catch(CVDatabaseException dbException)
			{
            // Each failure path that shows the message page reverts the editing context first,
            // then logs under error number 3006.
            super.defaultEditingContext().revert();
			dbException.appendLogInfo(
				"ContentReview.publishAction(). Failed to publish content. Values: " + "ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006);
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		catch(CVFTPException dbException)
			{
            super.defaultEditingContext().revert();

			dbException.appendLogInfo(
				"ContentReview.publishAction(). Failed to publish ftp files to live directory. Values: " + "ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006);
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		catch(IMRuntimeException e)
			{
			// Stays on this page with the error flag set.
			notPublishableError = true;
			nextPage = this;
			}
		catch(Exception e)
			{
            super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			dbException.appendLogInfo(
				"ContentReview.publishAction(). Failed to publish content. Values: " + "ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006);
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());

			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			}
		return nextPage;
		}

	}
