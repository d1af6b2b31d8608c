package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.application.RenreviaSearchResults;
import com.renrevia.admin.collaboration.RecommendedEdit;
import com.renrevia.admin.collaboration.RecommendedPerform;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.ContentText;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Survey;
import com.renrevia.model.TranslationTask;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.tasks.events.CreateTranslationTask;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

public class ContentReview extends AdminListPage implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer {

	// component instance variables
	private boolean _disableRating = false;
	public boolean commentsFailed;
	public boolean fail4Comments;
	public boolean noTargetLocaleError = false;
	private boolean notUpdateableError = false;
	private String notUpdateableErrorMsg = null;
	
	public int currentRequestIndex = 0;	
	public int historyIndex = 0;
	private String ownerName = null;
	private String ownerCCSClass = "column";
	
	public String localeRequestComments = null;

	public ContentLocaleRequest contentLocaleRequest = null;
	public ContentRecommendation recommendation = null;
	

	public ContentWrapper contentWrapper;
	public Document clonedDocument = null;

	private RenreviaSearchResults	inqSearch = null;
	
	public Locale aLocale;
	
	private NSArray _localizeRequests = null;
	

	private NSArray _recommendationList = null;
	
	private NSMutableArray _availableLocalesForRequest = null;
	public NSMutableArray selectedRequestLocales = null;

	/** Clears the cached localization request state.
	*/
	private void resetLocalizationParmeters() {
		// Nulling these fields makes the next read rebuild them from the current data.
		_localizeRequests = null;
		selectedRequestLocales = null;
		_availableLocalesForRequest = null;
	}
	
	/**
	* Action method to add an ContentLocaleRequest
	* for each locale selected into the localizationRequestList
	* @return WOComponent
	*/
	public WOComponent requestTranslationAction() {
		WOComponent nextPage = null;
		ContentLocaleRequest clr = null;
		NSMutableArray clrsForTasks = new NSMutableArray();
		
		noTargetLocaleError = false;
		commentsFailed = false;
		if (logger.isDebugEnabled()) logger.debug(" fail4Comments " + fail4Comments + " commentsFailed " + commentsFailed);
		// When fail4Comments is set, no request is created. The flag is turned into commentsFailed
		// and this page is returned.
		if (!fail4Comments) {
			if (selectedRequestLocales != null && selectedRequestLocales.count() > 0) {
				try {
					StringBuffer localesText = new StringBuffer();
					// Builds a comma-separated list of locale descriptions for the history record
					// and the event, e.g. two locales give "English, French", and with a comment
					// "English, French - urgent".
					for (int i = 0; i < selectedRequestLocales.count(); i++) {
						Locale locale = (Locale) selectedRequestLocales.objectAtIndex(i);
						clr = contentWrapper.content().createContentLocaleRequest(contentWrapper.contentText(),locale);
						localesText.append(locale.localeDesc());
						if (i < selectedRequestLocales.count() - 1)
							localesText.append(", ");
						clrsForTasks.addObject(clr);
					}
					// The history record, the new requests and any tasks share one editing
					// context. A single saveChanges commits them all, and the revert in the catch
					// block discards them all together.
					ContentHistory contentHistory = ContentHistory.createdAndInitializeHistoryRecord(super.defaultEditingContext(),
						contentWrapper.contentText(), super.activeUser(),null);
					contentHistory.setDescLookupCode(LookupCode.contentHistoryLocalizationRequested(super.defaultEditingContext()));
					if (localeRequestComments != null && localeRequestComments.trim().length() > 0) {
						localesText.append(" - ").append(localeRequestComments);
					}
					contentHistory.setComments(localesText.toString());
					super.defaultEditingContext().saveChanges();
					// The translation event is posted only after a successful save. A failed save
					// therefore never announces requests that were rolled back.
					if (clrsForTasks.count() > 0) {
						CreateTranslationTask.postEvent(clrsForTasks, contentWrapper.contentText(), localesText.toString(), super.mailInfo(),super.activeSite(), null);
					}
					// The cached request and locale lists are dropped so the next render rebuilds
					// them and shows the new requests.
					resetLocalizationParmeters();
				// The comments are cleared only on success. After an error they stay in the field.
				localeRequestComments = null;
				}
				catch (Exception e) { 
					super.defaultEditingContext().revert();
					super.logException(e,"");
					nextPage = super.genericErrorPage(this);				
				}
			} else {
				// With no locale selected nothing is created and null is returned, so only the
				// error flag reports the problem.
				noTargetLocaleError = true;
			}
		} else {
			commentsFailed = true;
			nextPage = this;
		}
		return nextPage;
	}
	
	/**
	* @return boolean for display of the clearLocalizationRequest button
	*/
	public boolean showClearLocalizationButton() {
		// The clear button is offered only for requests that have not yet been translated.
		return (contentLocaleRequest.dateTranslated() == null);
	}
	
	/**
	* clear this request
	* @return WOComponent
	*/
	public WOComponent clearLocalizationRequest() {
		WOComponent nextPage = null;
		try {
			// The request is deactivated rather than deleted. Its tasks are cleared and a history
			// entry is written before the single saveChanges commits everything.
			contentLocaleRequest.setActiveRequest(AbstractEO.no());
			StringBuffer localesText = new StringBuffer();
			localesText.append(contentLocaleRequest.locale().localeDesc());			
			ContentHistory contentHistory = ContentHistory.createdAndInitializeHistoryRecord(super.defaultEditingContext(),
				contentWrapper.contentText(), super.activeUser(),null);
			contentHistory.setDescLookupCode(LookupCode.contentHistoryLocalizationCleared(super.defaultEditingContext()));
			contentHistory.setComments(localesText.toString());
			TranslationTask.clearTasksForContentLocaleRequest(contentLocaleRequest, super.activeUser());			
			super.defaultEditingContext().saveChanges();
			resetLocalizationParmeters();
		} catch (Exception e) { 
			super.defaultEditingContext().revert();
			super.logException(e,"");
			nextPage = super.genericErrorPage(this);				
		}
		return nextPage;
	}
	
	/**
	* @return String javascript for adding a clear localization request
	*/
	public String clearLocalizationScript() {
		// The row index is embedded in the submitted form value, so currentRequestIndex must hold
		// the repetition index at render time.
		return "javascript:SubmitForm('clearLocalizationRequest*"+currentRequestIndex+"');";
	}
	
	
	/**
	* Returns the "based on" message string for the locale currently
	* being display by repetition
	* @return String the string to be displayed
	*/
	public String localeBasedOnText() {
		ContentText ct = latestContentTextForLocale();
		String result = "";
		if (ct != null) {
			String basedLocaleName = "";
			try {
				EOEditingContext ec = EOFactory.editingContext();
				// If the based locale cannot be resolved, its name stays empty, and the label is
				// still shown with only the version.
				Locale basedLocale = Locale.localeForLocaleCode(ec, ct.basedLocaleID());
				basedLocaleName = basedLocale.localeDesc();
			} catch (Exception e) {
				logger.error("Error getting based locale:" + e.getMessage(),e);
			}
			result =  super.getLocalizedResourceWithReplacementText("CONTENT_REVIEW_BASED_ON_LABEL", basedLocaleName +" "+ ct.prettyPrintTranslationBasedVersion());
		} else {
			result = super.getLocalizedResource("CONTENT_REVIEW_NO_TRANSLATION_LABEL");
		}
		return result;
	}

	/**
	* Returns the "requested for" message string for the locale currently
	* being display by repetition
	* @return String the string to be displayed
	*/
	public String localeRequestedOnText() {
		ContentLocaleRequest clr = activeContentLocaleRequestForLocale(aLocale);
		ContentText ct = contentWrapper.contentText();
		String result = "";
		// Yields an empty string when aLocale has no open request. A date formatting failure is
		// logged and also yields an empty string.
		if (clr != null && ct != null && ct.content() != null) {
			try {
				result =  super.getLocalizedResourceWithReplacementText("SITE_WIDE_REQUESTED_FOR_LABEL", ct.content().locale().localeDesc() +" "+ clr.prettyPrintRequestVersion(), DateTimeUtils.formatDate(clr.dateAdded(),super.activeLocale().dateFormat()));
			} catch (CVDataFormatException e) {		
				super.logException(e);
			}
		} else result = "";
		return result;
	}
	
	private ContentLocaleRequest activeContentLocaleRequestForLocale(Locale locale) {
		ContentLocaleRequest result = null;
		if (localizationRequests() != null && localizationRequests().count() > 0) {
			for (int i = 0; i < localizationRequests().count(); i++) {
				ContentLocaleRequest clr = (ContentLocaleRequest) localizationRequests().objectAtIndex(i);
				// Returns the first request for the locale that has not yet been translated.
				// Translated requests are skipped.
				if (clr.locale().equals(locale) && clr.dateTranslated() == null) {
					result = clr;
					break;
				}
			}
		}
		return result;
	}	
	
	/**
	* Simple getter to determine if they are allowed to rate this content
	* Rating is disabled when the flag is set or if they are the owner
	* @return boolean
	*/
	public boolean disableRating() {
		// The owner of the content can never rate it, whatever the flag says.
		return _disableRating || activeUser().equals(contentWrapper.contentText().owner());
	}
	
	/**
	* setter for disableRating
	* @param b
	*/
	public void setDisableRating(boolean b) {
		_disableRating = b;
	}
	
	/**
	* need to clone the document and scan it for tokens
	* @return void
	*/

	public void doScan() {
		try {
			// A deep clone keeps token scanning from changing the document returned by document().
			// On any failure the unscanned original is shown instead.
			clonedDocument = (Document) document().cloneNode(true);
			TokenScanner tokenScanner = getTokenScanner();
			clonedDocument = tokenScanner.scanForTokens(clonedDocument);
			} catch(Exception e) {
				logger.error(e,e);
				clonedDocument = document();
			}
		}

	/**
	* get the survey which is the rating
	* @return Survey
	*/
	public Survey survey() {
		Survey survey = null;
		try { 
			survey = contentWrapper.contentText().contentChannel().rating();
		} catch(Exception e) {
			logger.error(e,e);
		}
		return survey;
	}
	
	/**
	* @return boolean true if there is a survey associated to rate the content
	* note that disableRating() will depend on whether or not the user can rate this content
	*/
	public boolean hasRating() {
		return ( survey() != null);
	}
	
	/**
	* determines whether or not the user is an administrator
	* or has the locale of the current content text
	* @return boolean
	*/
	public boolean userHasLocale() {
		return (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() || 
				userHasLocale(contentWrapper.contentText().locale()));
	}
				
	
	/**
			* determines whether or not the passed locale is
			* contained within the user's array of administrable locales
			*/
			public boolean userHasLocale(Locale localeVal) {			
				return 	(super.activeUser().locales() != null &&
						super.activeUser().locales().containsObject(localeVal));
			}
	private Boolean _canTranslate = null;		
	/**
	* return whether or not the active user can translate this content
	* @return boolean
	*/
	public boolean canTranslate() {
		// The result is cached for the life of this component. A database error caches false, and
		// the check is not retried.
		if (_canTranslate == null) {
			try {
				boolean val = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() 
					|| contentWrapper.schemaOwner().userCanTranslate(super.activeUser());
				_canTranslate = new Boolean(val);
			}
			catch (CVDatabaseException e) {
				super.logException(e);
				_canTranslate = new Boolean(false);
			}
		}
		return (_canTranslate != null && _canTranslate.booleanValue());
	}
	
	private Boolean _isMasterPublisher = null;	
	/**
	* @return boolean based on current channel and the active user
	* calls an instance method on the contentChannel
	*/
	public boolean isMasterPublisher() {
		try {
		    // Unlike canTranslate, this is recomputed on every call. The field is overwritten each
		    // time and never read first.
		    boolean val = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin() 
		        || contentWrapper.schemaOwner().userIsMasterPublisher(super.activeUser());
		    _isMasterPublisher = new Boolean(val);
		}
		catch (CVDatabaseException e) {
			super.logException(e);
		    _isMasterPublisher = new Boolean(false);
		}
		return (_isMasterPublisher != null && _isMasterPublisher.booleanValue());
	}	
	
	public boolean showTranslateButton() {
		boolean result = false;
		// Administrative roles skip the locale and view checks. Other users need translate rights,
		// the locale currently being repeated, and matching views.
		result = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
		if (result == false) {
			if (canTranslate() 
				&& super.activeUser().locales() != null
				&& super.activeUser().locales().containsObject(aLocale)
				&& viewsMatches()) {
					result = true;
				}
		}
		return result;
	}
	
	public boolean viewsMatches() {
		boolean viewsMatches = false;
		ContentText destContentText = latestContentTextForLocaleInLocalCache(
				contentWrapper.contentText().content(), aLocale);
		// Views count as matching when there is no translation for aLocale or it is not based on
		// another locale. If the based locale cannot be loaded the result stays false.
		if (null != destContentText && 
				( null != destContentText.basedLocaleID() &&
						! "".equalsIgnoreCase(destContentText.basedLocaleID()))) {
			
			EOEditingContext ec = EOFactory.editingContext();
			try {
				Locale basedLocale = Locale.localeForLocaleCode(ec, destContentText.basedLocaleID());
				ContentText srcContentText = 
						latestContentTextForLocaleInLocalCache(
							contentWrapper.contentText().content(), basedLocale);

				// Compare if the view of srcContentText and destContentText is same
				
				viewsMatches = destContentText.userCanViewDocument(activeUser()) 
				                && srcContentText.userCanViewDocument(activeUser());
				
			} catch (CVDatabaseException e) {
				logger.error("Error getting locale from db:" + e.getMessage(),e);
			}			
		}else {
			viewsMatches = true;
		}
		return viewsMatches;
	}
	
	
	public WOComponent editMetaData() {
		if (contentWrapper.channelHasMetaData() && contentWrapper.contentMetaDataWrapper() != null) {
			contentWrapper.contentMetaDataWrapper().clearExistingFilesTracker();
		}
		ContentMetaDataEdit nextPage = (ContentMetaDataEdit)pageWithName("ContentMetaDataEdit");
		nextPage.useWrapper(contentWrapper);
		return nextPage;
	}
	
	public boolean showMetaDataLink() {
		return (isBaseLocale() && !contentWrapper.isRevert() && contentWrapper.channelHasMetaData());
	}
	

	

	/**
	 * Without a published text the record is never treated as expired.
	 */
	public boolean isRecordExpired() {
		if ( currentPublishedContentText() != null )
			return currentPublishedContentText().isExpired();
		else
			return false;
	}
	
	public WOComponent addRecommendation() {
		WOComponent nextPage = pageWithName("RecommendedEdit");
		/* Prefill the recommendation with the values of the content being reviewed
		 */
		((RecommendedEdit)nextPage).setDisableChannelAndLocaleSelection(true);
		((RecommendedEdit)nextPage).addRecommendation();
		((RecommendedEdit)nextPage).setContent(contentWrapper.content());
		((RecommendedEdit)nextPage).setSelectedSites(contentWrapper.contentText().views());
		((RecommendedEdit)nextPage).setSelectedCategories(contentWrapper.contentText().categories());
		((RecommendedEdit)nextPage).setContentChannel(contentWrapper.schemaOwner());
		((RecommendedEdit)nextPage).selectedLocale = contentWrapper.contentText().locale();
		((RecommendedEdit)nextPage).setContentWrapper(contentWrapper);
		return nextPage;
		
	}
	
	public WOComponent ratePage() {
		WOComponent page = pageWithName("DisplayRateContent");
		((DisplayRateContent)page).contentWrapper = contentWrapper;
		return page;
	}
	/** Returns a boolean value whether or not to show the 
	* reset button for the due date if user chooses to update
	* their items due date based on those associated with their content
	* @return boolean
	*/
	public boolean showReset() {
		boolean result = false;
		try {
			NSTimestamp newReviewDate = null;
			NSTimestamp now =  new NSTimestamp();
			NSTimestamp current = contentWrapper.displayReviewDate();
			if (contentWrapper.schemaOwner().reviewDate() != null) {
				// The channel review value is added to now as days. For example, 30 gives now plus
				// 30 days. The button shows only if that date is in the future and falls on a
				// different day from the current review date.
				newReviewDate =  now.timestampByAddingGregorianUnits(0,0,
					contentWrapper.schemaOwner().reviewDate().intValue(),0,0,0);
				result = (newReviewDate.after(now) && !DateTimeUtils.isSameDay(current,newReviewDate));
			}
			// Non-short-circuit &, so the permission check runs even when result is already false.
			// Any exception leaves the result false.
			result  = result & ((super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) ||
				contentWrapper.schemaOwner().userCanModify(super.activeUser()));
		}
		catch (Exception e) {
			logger.error(e,e);
		}
		return result;
	}
	
	
	/** Returns a NSArray of ContentRecommendation records filtered by 
	* site, channel, content and locale
	* @return NSArray
	*/
	public NSArray recommendationList() {
		// The list is cached once fetched. A failed fetch leaves it null, so the next call tries
		// again.
		if (_recommendationList == null) { 
			NSMutableArray args = new NSMutableArray();
			NSMutableArray<EOSortOrdering> ordering = new NSMutableArray();
			try {
				args.addObject(AbstractEO.equalsQualifier(ContentRecommendation.siteIDNonClassKey(),activeSite().guid()));
				args.addObject(AbstractEO.equalsQualifier(ContentRecommendation.contentChannelIDKey(),contentWrapper.schemaOwner().guid()));
				args.addObject(AbstractEO.equalsQualifier(ContentRecommendation.contentIDNonClassKey(),contentWrapper.contentText().content().guid()));
				args.addObject(AbstractEO.equalsQualifier(ContentRecommendation.localeIDNonClassKey(),contentWrapper.contentText().locale().guid()));
				EOAndQualifier qualifierToUse = new EOAndQualifier(args);
				// Sorted by status ascending, then most recently modified first within each
				// status.
				ordering.addObject(EOSortOrdering.sortOrderingWithKey(ContentRecommendation.statusKey(), EOSortOrdering.CompareAscending));
				ordering.addObject(EOSortOrdering.sortOrderingWithKey(ContentRecommendation.dateModifiedKey(), EOSortOrdering.CompareDescending));
				_recommendationList = AbstractEO.fetchWithQualifierAndSortOrdering(defaultEditingContext(),ContentRecommendation.eoEntityName(),qualifierToUse,new NSArray(ordering),false,300);
			}
			catch (Exception  e) {
				logger.error(e,e);
			}
		}
		return _recommendationList;
	}	
	
	
	public String getRecommendationTitle() {

		String title = recommendation.title();

		
		if (title != null && title.length() > 0) {

			// Longer titles are cut to 50 characters with "- " before and "..." after, e.g. a
			// 60-character title becomes 55 characters. Titles of 50 characters or fewer are
			// returned as is, without the prefix.
			if (title.length() > 50)
				title = "- " + title.substring(0,50).concat("...");
			return title;
		}
		// A missing or empty title falls back to the configured placeholder, prefixed with "- ".
		return "- " + getConfigParameter("UNTITLED_RECOMMENDATION");

	}	

	
	public String getRecommendationStatus() {

		String status = null;

		
		Number reccoStatus = recommendation.status();

		if (null != reccoStatus) {
			int narrowedValue = (Integer) reccoStatus;
			// Status codes not listed here produce an empty string rather than a resource lookup.
			switch(narrowedValue){
				case 1:
					status = "STATUS_NEW";
					break;
				case 2:
					status = "STATUS_REJECTED_DUPLICATE";
					break;
				case 3:
					status = "STATUS_REJECTED_NOT_ENOUGH_INFO";
					break;	
				case 4:
					status = "STATUS_REJECTED_UNSUITABLE";
					break;	
				case 5:
					status = "STATUS_REJECTED_OTHER";
					break;	
				case 6:
					status = "STATUS_CONTENT_CREATED";
					break;
				case 9:
					status = "STATUS_CONTENT_MODIFIED";
					break;					
				default: 
					status = "";
					break;
			}
		}
		return StringUtils.isNotBlank(status) ? super.getLocalizedResource(status) : "";
	}		

	public String getImageNameForRecommendationHistory() {
		String imageName = null;

		ContentRecommendation.DisplayStatus displayStatus =  recommendation.getDisplayImageStatus();

		if (null != displayStatus) {
			switch(displayStatus){
				case COMPLETED:
					imageName = "document_ok_16x16.gif";				
					break;
				case REJECTED:
					imageName = "document_forbidden_16x16.gif";				
					break;					
				case NEW:
					imageName = "document_info_16x16.gif";				
					break;	
				default: 
					imageName = "";
					break;
			}
		}
		// Null when the recommendation has no display status, and empty for unlisted statuses.
		return imageName;
	}		

	public String getImageTitleForRecommendationHistory() {
		String imageTitle = null;
		
		// Builds a complete HTML attribute fragment, e.g. title = "Completed". It returns an empty
		// string when no title applies, so the attribute is then left out entirely.
		StringBuilder sb = new StringBuilder("title = \"");

		ContentRecommendation.DisplayStatus displayStatus =  recommendation.getDisplayImageStatus();
			
		if (null != displayStatus) {
			switch(displayStatus){
				case COMPLETED:
					imageTitle = cvSession().getLocalizedResource("COMPLETED");
					break;
				case REJECTED:
					imageTitle = cvSession().getLocalizedResource("REJECTED");				
					break;					
				case NEW:
					imageTitle = cvSession().getLocalizedResource("NEW");
					break;	
				default: 
					imageTitle = "";
					break;
			}
		}
		sb.append(imageTitle);
		sb.append("\"");
		return StringUtils.isNotBlank(imageTitle) ? sb.toString() : "";
	}
	
	public WOComponent goToRecommendation() {
		RecommendedPerform nextPage = (RecommendedPerform)pageWithName("RecommendedPerform");
		nextPage.useRecommendation(recommendation);
		nextPage.setContentWrapper(contentWrapper);
		return nextPage;
	}
	
	/** Returns a boolean flag whether or not there
	* are associated recommendation records
	* @return boolean true if the recommendation list is not null and not empty
	*/
	public boolean hasRecommendations() {
		// Called for its side effect of filling the cached list.
		recommendationList();
		return (_recommendationList != null && _recommendationList.count() > 0);
	}

	
	public boolean showBackToSearchResults() {
		return inqSearch != null;
	}	
	
	
	/** Action method that returns a the search results (if performed from Search)
	* @return WOComponent
	*/
	public WOComponent searchResults(){
		return inqSearch;
	}	

	public RenreviaSearchResults getInqSearch() {
		return inqSearch;
	}

	public void setInqSearch(RenreviaSearchResults inqSearch) {
		this.inqSearch = inqSearch;
	}

	
	@Override
	public boolean canViewRecommendations() {
		return super.canViewRecommendations();
	}

	public boolean canAddRecommendations() {
		return super.canModifyRecommendations();
	}
	
	/**
	 * Do nothing.
	 * @return null
	 */
	public WOComponent ratingParentAction() { 
		return null; 
	}
	
	/* (non-Javadoc)
	 * @see com.renrevia.services.components.ICancelableContentContainer#showTaskInfo()
	 */
	public boolean showTaskInfo() {
		return (contentWrapper != null && contentWrapper.attachedTask() != null);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.services.components.ICancelableContentContainer#getAttachedTaskPortletReturnPage()
	 */
	public WOComponent getAttachedTaskPortletReturnPage() {
		return this;
	}
		
	/** Returns a NSArray of ContentHistory records filtered by 
	* content, major version and locale
	* @return NSArray
	*/
	public NSArray historyList() {
	    return ContentHistory.historyForContentVersionAndLocale(super.defaultEditingContext(),contentWrapper.content(), contentWrapper.contentText().majorVersion().intValue(), contentWrapper.contentText().locale(), false);
	}
	
	
	public String rowColorForHistory() {
		// Even-numbered history rows are highlighted, odd ones are normal.
		if ((historyIndex % 2) == 0) return "tdhighlight";
		return "tdnormal";
	}
	
	public String getMouseOutForHistory(){
	
//		Get the dynamic color for the row
		String color = rowColor();		
		return "javascript:this.className='" + color + "';";	
	}

	public String getMouseOverForHistory(){
	
//		The selected color for the row
		return "javascript:this.className='selected';";
	}
	
	/** Returns the name of the user that owns the document
	 * or message defined in Labels database
	 * @return String
	 */
	public String ownerName() {
		// Computed once. The owner ID is checked against a real user record; if none is found, the
		// unassigned label and the warning class are used. The displayed name comes from the
		// content text, not from the fetched record.
		if (ownerName == null) {
			UserInformation us = null;
			String guid = contentWrapper.contentText().ownerID();
			if (guid != null) {
				try {
					us = (UserInformation) AbstractEO.objectForID(
						defaultEditingContext(),UserInformation.eoEntityName(),guid);
				}
				catch (CVDatabaseException e) {
					logger.error("Owner not found "+guid,e);
				}
			}
			if (us != null) {
				ownerName = contentWrapper.contentText().ownerName();
				ownerCCSClass = "column";
			}
			else {
				ownerName = getLocalizedResource("CONTENT_REVIEW_UNASSIGNED");
				ownerCCSClass = "warning";
			}
		}
		return ownerName;
	}
	/** 
	 * Returns the css class to be applied for the value returned 
	 * by ownerName.
	 * <ul>
	 * <li> if a valid owner user name is returned "column" is set
	 * <li> if the returned ownerName has an invalid owner "warning" is set
	 * </ul>
	 * This method calls ownerName for the setting of the ownerCCSClass
	 * @return String
	 */
	public String ownerCCSClass() {
		// The class is set only as a side effect of ownerName, so that method has to run first.
		if (ownerName == null)
			ownerName();
		return ownerCCSClass;
	}
	public boolean showRedirectAction() {
		
		return (canModifyContent() && containsAlias() == false);
	}

	/**
	 * @return the notUpdateableError
	 */
	public boolean isNotUpdateableError() {
		return notUpdateableError;
	}

	/**
	 * @return the notUpdateableErrorMsg
	 */
	public String getNotUpdateableErrorMsg() {
		// The message is loaded from the session resources on first use and then reused.
		if(notUpdateableErrorMsg == null){
			notUpdateableErrorMsg = cvSession().getLocalizedResource("CONTENTTEXT_NOT_UPDATEABLE_EXCEPTION");
		}
		return notUpdateableErrorMsg;
	}

	
	
}
