package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.im.exceptions.IMEffectivityDateWarning;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.UserInformation;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Page for reviewing a content version.
 */
public class ContentReview extends AdminListPage implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer { //NOPMD

	private boolean notRevertableError = false;
	private String notRevertableErrorMsg = null;
	private boolean notRevertableCausedByInvalidAttachmentError = false;
	private String notRevertableCausedByInvalidAttachmentErrorMsg = null;
	private boolean notPublishableError = false;
	private String notPublishableErrorMsg = null;
	private boolean notApprovableError = false;
	private String notApprovableErrorMsg = null;

	/**
	 * Contains the message regarding the effectivity date change outside the chain of versions of
	 * the docText.
	 */
	private IMEffectivityDateWarning effectivityDateWarning = null;

	private String displayWrapper = "ContentReviewPageWrapper";

	public Content relContent;

	/**
	 * Array containing the pending document versions.
	 */
	public NSArray<ContentText> pendingContentTexts = null;

	/**
	 * Temporary place holder for iterating over the list in the repeat to get the display.
	 */
	public ContentText aPendingContentText = null;

	/**
	 * Object containing all the information for display for this contentText version.
	 */
	public ContentWrapper contentWrapper;

	public boolean canViewRelatedContent = false;

	public boolean isNotRevertableError() {
		return notRevertableError;
	}

	public String getNotRevertableErrorMsg() {
		if (notRevertableErrorMsg == null) {
			// Resolved in the session locale on first use, then cached for the life of this page.
			notRevertableErrorMsg = cvSession().getLocalizedResource("CONTENTTEXT_NOT_REVERTABLE_EXCEPTION");
		}
		return notRevertableErrorMsg;
	}

	public boolean isNotRevertableCausedByInvalidAttachmentError() {
		return notRevertableCausedByInvalidAttachmentError;
	}

	public String getNotRevertableCausedByInvalidAttachmentErrorMsg() {
		if (notRevertableCausedByInvalidAttachmentErrorMsg == null) {
			// Resolved on first use and cached for the life of this page.
			notRevertableCausedByInvalidAttachmentErrorMsg = cvSession()
					.getLocalizedResource("CONTENTTEXT_NOT_REVERTABLE_INVALID_ATTACHMENT_EXCEPTION");
		}
		return notRevertableCausedByInvalidAttachmentErrorMsg;
	}

	public boolean isNotPublishableError() {
		return notPublishableError;
	}

	public String getNotPublishableErrorMsg() {
		if (notPublishableErrorMsg == null) {
			// Resolved on first use and cached for the life of this page.
			notPublishableErrorMsg = cvSession().getLocalizedResource("CONTENTTEXT_NOT_PUBLISHABLE_EXCEPTION");
		}
		return notPublishableErrorMsg;
	}

	public boolean isNotApprovableError() {
		return notApprovableError;
	}

	public String getNotApprovableErrorMsg() {
		if (notApprovableErrorMsg == null) {
			// Resolved on first use and cached for the life of this page.
			notApprovableErrorMsg = cvSession().getLocalizedResource("CONTENTTEXT_NOT_APPROVABLE_EXCEPTION");
		}
		return notApprovableErrorMsg;
	}

	/**
	 * <code>NSArray</code> of pending <code>ContentText</code> object versions for display or null if none exist.
	 * 
	 * @return the pending document versions or null.
	 */
	public NSArray<ContentText> pendingDocuments() {
		// The result is cached only when non-empty. An empty or failed lookup leaves the field
		// null, so the query runs again on the next call, and null is returned when there are no
		// pending versions.
		if (pendingContentTexts == null) {
			NSArray<ContentText> _pendingContentTexts = null;

			// Pending versions are listed oldest display start date first.
			@SuppressWarnings({ "unchecked" })
			Object[] orderings = { EOSortOrdering.sortOrderingWithKey(ContentText.displayStartDateKey(), EOSortOrdering.CompareAscending) };
			NSArray orderingsToUse = new NSArray(orderings);
			try {
				_pendingContentTexts = contentWrapper.contentText().content().allPendingContentTextsForLocaleUsingOrdering(contentWrapper.contentText().locale(),
						orderingsToUse);

				if (_pendingContentTexts.size() > 0) {
					pendingContentTexts = _pendingContentTexts;
				}
			}
			catch (CVDatabaseException e) {
				ContentReview.logger.error(e, e);
			}

		}
		return pendingContentTexts;
	}

	public void setPendingDocuments(NSArray<ContentText> newPendingDocuments) {
		pendingContentTexts = newPendingDocuments;
	}

	public WOComponent viewPendingDocumentAction() {
		WOComponent nextPage = null;
		ContentText latestContentTextVersion = null;

		try {
			latestContentTextVersion = contentWrapper.contentText().latestVersionContentText();
			nextPage = pageWithName(ContentReview.class);

			ContentWrapper pendingContentWrapper = new ContentWrapper();
			pendingContentWrapper.setContentText(aPendingContentText);
			// When an older pending version is picked, the next page opens it in revert mode
			// against the latest version. When latest is null, neither branch runs and the wrapper
			// holds only the picked text.
			if (latestContentTextVersion != null && !aPendingContentText.equals(latestContentTextVersion)) {
				((ContentReview) nextPage).setLatestContentText(latestContentTextVersion);
				((ContentReview) nextPage).setIsViewingOlderVersion(true);
				pendingContentWrapper.setIsRevert(true);
				pendingContentWrapper.setOldVersionContentText(aPendingContentText, super.defaultEditingContext(), super.cvSession());
			}
			else if (aPendingContentText.equals(latestContentTextVersion)) {
				pendingContentWrapper.setContentText(aPendingContentText);
				pendingContentWrapper.setPreviousPage("ContentSearchResults");
			}

			((ContentReview) nextPage).useWrapper(pendingContentWrapper);
		}
		catch (CVDatabaseException e) {
			// When the latest-version lookup fails, pageWithName has not run yet, so null is
			// returned.
			ContentReview.logger.error(e, e);
		}

		return nextPage;
	}

	public String pendingDocumentDisplayName() {
		String dateFormat = cvSession().activeLocale().dateFormat();
		String timeFormat = cvSession().activeLocale().timeFormat();
		// get the date format based on language
		NSTimestampFormatter formatter = new NSTimestampFormatter(dateFormat + " " + timeFormat);
		String _pendingDocumentDisplayName = null;
		// Null when the repeat has no current item.
		if (aPendingContentText != null) {
			_pendingDocumentDisplayName = super.getLocalizedResourceWithReplacementText("CONTENT_REVIEW_PENDING_DOCUMENT_DISPLAY_NAME", aPendingContentText
					.prettyPrintVersion(), formatter.format(aPendingContentText.displayStartDate()));
		}

		return _pendingDocumentDisplayName;
	}

	public boolean pendingDocIsCurrentDoc() {
		boolean _pendingDocIsCurrentDoc = false;
		// Throws when aPendingContentText is null, so this is only valid inside the repeat.
		if (aPendingContentText.equals(contentWrapper.contentText())) {
			_pendingDocIsCurrentDoc = true;
		}
		return _pendingDocIsCurrentDoc;
	}

	private void clearOnPublishOrUnpublish() {
		// Clearing the cached list makes pendingDocuments query again after the publish state has
		// changed.
		pendingContentTexts = null;
		resetPublishLogicUtil();
	}

	/**
	 * Utility Class to handle logic for checking what publish options are available.
	 */
	public static class PublishLogicUtil {
		boolean masterPublisher;
		Content content;
		ContentText contentText;
		/**
		 * Only non null when masterPublisher=true
		 */
		Map<Locale, List<ContentText>> publishedOrPendingInAllLocalesMap;
		Map<Locale, List<ContentText>> pendingInAllLocalesMap;
		/**
		 * Only non null when masterPublisher=true
		 */
		Map<Locale, List<ContentText>> zeroMinorContentTextsByLocaleMap;

		/**
		 * Published or pending versions in the locale of the given ContentText.
		 */
		List<ContentText> publishedOrPendingInThisLocale;

		/**
		 * masterPublisher decides whether the cross-locale maps are built. When it is false, only
		 * publishedOrPendingInThisLocale is filled, and the all-locale queries throw
		 * IllegalStateException.
		 */
		public PublishLogicUtil(boolean masterPublisher, Content content, ContentText contentText) throws CVDatabaseException {
			this.masterPublisher = masterPublisher;
			this.content = content;
			this.contentText = contentText;

			if (masterPublisher) {
				initForAllLocales();
			}
			else {
				initForThisLocale();
			}
		}

		/**
		 * Has the same PublishLogicUtil info or not.
		 * 
		 * @param masterPublisher
		 * @param content
		 * @param contentText
		 * @return true if the same.
		 */
		public boolean hasSame(boolean masterPublisher, Content content, ContentText contentText) {
			// Content objects are compared by reference, not equals, so a refetched but equal
			// object counts as different.
			return this.masterPublisher == masterPublisher && this.content == content && this.contentText == contentText;
		}

		void initForThisLocale() throws CVDatabaseException {
			// For the current sub-locale, get all published or pending.
			NSArray<ContentText> ppList = content.allPublishedOrPendingContentTextsForLocale(contentText.locale());
			if (ppList != null) {
				publishedOrPendingInThisLocale = ppList;
			}

		}

		/**
		 * Pending 0-minors go into both maps and published ones only into the published-or-pending
		 * map. A locale becomes a key only when it has at least one entry, so map sizes count
		 * locales rather than versions. When the source map is null, every field here stays null.
		 */
		void initForAllLocales() throws CVDatabaseException {
			// get all the 0-minor versions grouped by locale and sorted by major version.
			Map<Locale, List<ContentText>> contentTextsByLocaleMap = content.getAllZeroMinorVersionsSortedByLocaleAndMajorVersion();
			if (contentTextsByLocaleMap != null) {
				Map<Locale, List<ContentText>> tmpPublishedOrPendingInAllLocalesMap = new HashMap<Locale, List<ContentText>>();
				Map<Locale, List<ContentText>> tmpPendingInAllLocalesMap = new HashMap<Locale, List<ContentText>>();
				List<ContentText> contentTextsOfOneLocale;
				Locale locale;
				for (Map.Entry<Locale, List<ContentText>> entry : contentTextsByLocaleMap.entrySet()) {
					locale = entry.getKey();
					contentTextsOfOneLocale = entry.getValue();
					// Locales mapped to a null list are skipped and never become keys.
					if (contentTextsOfOneLocale == null)
						continue;

					// collect the published and pending 0-minors of one locale
					for (ContentText ct : contentTextsOfOneLocale) {
						if (ct.isPublished()) {
							addToMap(ct, locale, tmpPublishedOrPendingInAllLocalesMap);
						}
						else if (ct.isPending()) {
							addToMap(ct, locale, tmpPublishedOrPendingInAllLocalesMap);
							addToMap(ct, locale, tmpPendingInAllLocalesMap);
						}
					}
				}// end FOR

				this.publishedOrPendingInAllLocalesMap = tmpPublishedOrPendingInAllLocalesMap;
				// This is null when the current locale has no published or pending 0-minor
				// version.
				this.publishedOrPendingInThisLocale = this.publishedOrPendingInAllLocalesMap.get(contentText.locale());

				this.pendingInAllLocalesMap = tmpPendingInAllLocalesMap;

				this.zeroMinorContentTextsByLocaleMap = contentTextsByLocaleMap;
			}
		}// end-init

		/**
		 * Creates the list for a locale on first use, so every key maps to a non-empty list.
		 */
		void addToMap(ContentText ct, Locale locale, Map<Locale, List<ContentText>> map) {
			List<ContentText> list = map.get(locale);
			if (list == null) {
				list = new ArrayList<ContentText>();
				map.put(locale, list);
			}

			list.add(ct);
		}

		/**
		 * Count of locales which have atleast one published or pending.
		 * 
		 * WARNING: (!) Only works when masterPublisher is TRUE.
		 * 
		 * @return int or -1
		 */
		public int numberOfLocaleWhichHasAtleastOnePendingOrPublished() {
			if (!masterPublisher)
				throw new IllegalStateException("ERROR: Must be masterPublisher to invoke this method!");

			// -1 means the 0-minor map was null. 0 would mean no locale had a published or pending
			// version.
			int rv = -1;
			if (publishedOrPendingInAllLocalesMap != null) {
				rv = publishedOrPendingInAllLocalesMap.size();
			}
			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("numberOfLocaleWhichHasAtleastOnePendingOrPublished=" + rv);
			}
			return rv;
		}

		/**
		 * Returns true if one of the locales which have at-least-one-P or at-least-one-U is not the same as the locale of the given ContentText object.
		 * 
		 * WARNING: Only works when masterPublisher is TRUE.
		 * 
		 * @return boolean
		 */
		public boolean hasPublishedOrPendingInAtLeastOneLocaleOtherThanCurrentLocale() {
			if (!masterPublisher)
				throw new IllegalStateException("ERROR: Must be masterPublisher to invoke this method!");

			boolean rv = false;
			if (publishedOrPendingInAllLocalesMap != null) {
				int numUniqueLocales = publishedOrPendingInAllLocalesMap.size();
				// The current locale is discounted only when it is itself a key. For example, keys
				// {en, fr} with current en gives 2 > 1, true. Keys {en} with current en gives
				// false. Keys {fr} with current en gives 1 > 0, true.
				rv = publishedOrPendingInAllLocalesMap.containsKey(contentText.locale()) ? numUniqueLocales > 1 : numUniqueLocales > 0;
			}

			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("hasPublishedOrPendingInAtLeastOneLocaleOtherThanCurrentLocale=" + rv);
			}
			return rv;
		}

		/**
		 * Returns true if more than one published or pending exists in the current locale.
		 * 
		 * @return boolean
		 */
		public boolean hasMoreThanOnePublishedOrPendingInCurrentLocale() {
			boolean rv = false;

			// A single version, an empty list or a null list all give false.
			rv = publishedOrPendingInThisLocale != null ? publishedOrPendingInThisLocale.size() > 1 : false;

			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("hasMoreThanOnePublishedOrPendingInCurrentLocale=" + rv);
			}
			return rv;
		}

		/**
		 * Returns true if one of the locales other than the locale of the given ContentText object has a publishable version.
		 * <p>
		 * WARNING ! Only works when masterPublisher==TRUE.
		 * <p>
		 * NOTE: Uses {@link Content#hasAtLeastOnePublishableContentTextInLocaleOtherThan(Locale,Map)} to determine its return value.
		 * 
		 * @return boolean.
		 * @throws CVDatabaseException
		 */
		public boolean hasAtLeastOnePublishableContentTextInLocaleOtherThanCurrentLocale() throws CVDatabaseException {
			if (!masterPublisher)
				throw new IllegalStateException("ERROR: Must be masterPublisher to invoke this method!");

			boolean rv = Content.hasAtLeastOnePublishableContentTextInLocaleOtherThan(contentText.locale(), zeroMinorContentTextsByLocaleMap);

			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("hasAtLeastOnePublishableContentTextInLocaleOtherThan=" + rv);
			}
			return rv;
		}

		/**
		 * Returns true if the current (ie. visible) locale has atleast 1 publishable version in it.
		 * <p>
		 * WARNING ! Only works when masterPublisher==TRUE.
		 * <p>
		 * NOTE: Uses {@link Content#hasAtLeastOnePublishableContentTextInThisLocale(Locale, Map)} to determine its return value.
		 * 
		 * @return boolean.
		 * @throws CVDatabaseException
		 */
		public boolean hasAtLeastOnePublishableContentTextInTheCurrentLocale() throws CVDatabaseException {
			if (!masterPublisher)
				throw new IllegalStateException("ERROR: Must be masterPublisher to invoke this method!");

			boolean rv = Content.hasAtLeastOnePublishableContentTextInThisLocale(contentText.locale(), zeroMinorContentTextsByLocaleMap);

			if (AdminBasePage.logger.isDebugEnabled()) {
				AdminBasePage.logger.debug("hasAtLeastOnePublishableContentTextInTheCurrentLocale=" + rv);
			}
			return rv;
		}
	}// end-class

	public boolean isGSRPreview() {
		return isGSRPreview;
	}

	public void setIsGSRPreview(boolean isGSRPreview) {
		this.isGSRPreview = isGSRPreview;
	}

	private boolean isGSRPreview = false;

	public String localeDisplayVersionText() {
		return contentWrapper.contentText().locale().localeDesc() + " " + contentWrapper.contentText().prettyPrintVersion();
	}

	/**
	 * Formatted display start date, or the open-ended label for the default start date.
	 */
	public String displayDisplayStartDate() {
		String result = "";

		NSTimestamp wrapperDisplayStartDate = contentWrapper.displayStartDate();
		if (wrapperDisplayStartDate != null) {
			// The default start timestamp stands for no start bound, so it shows the open label
			// instead of a date. A null date gives "". A formatting failure is logged and also
			// gives "".
			if (!DataBaseTypes.defaultStartDateTimestamp().equals(wrapperDisplayStartDate)) {
				try {
					result = DateTimeUtils.formatDate(contentWrapper.displayStartDate(), cvSession().activeLocale().dateTimeFormat());
				}
				catch (CVDataFormatException e) {
					ContentReview.logger.error(e, e);
				}
			}
			else {
				result = getLocalizedResource("SITE_WIDE_OPEN");
			}
		}
		return result;
	}

	/**
	 * Formatted display end date, or the open-ended label for the default end date.
	 */
	public String displayDisplayEndDate() {
		String result = "";

		NSTimestamp wrapperDisplayEndDate = contentWrapper.displayEndDate();
		if (wrapperDisplayEndDate != null) {
			// The default end timestamp stands for no end bound and shows the open label. A null
			// date or a formatting failure gives "".
			if (!DataBaseTypes.defaultEndDateTimestamp().equals(wrapperDisplayEndDate)) {
				try {
					result = DateTimeUtils.formatDate(contentWrapper.displayEndDate(), cvSession().activeLocale().dateTimeFormat());
				}
				catch (CVDataFormatException e) {
					ContentReview.logger.error(e, e);
				}
			}
			else {
				result = getLocalizedResource("SITE_WIDE_OPEN");
			}
		}
		return result;
	}

	// =========================================================================
	public String displayWrapper() {
		return displayWrapper;
	}

	public void setDisplayWrapper(String displayWrapper) {
		this.displayWrapper = displayWrapper;
	}

	// ===========================================================================================
	public String getEffectivityDateWarningMessage() {
		// Within the start date, a gap takes precedence over an overlap, and the same holds for
		// the end date. All gap texts come before all overlap texts, joined by single spaces. For
		// example, a start gap on v2 and an end overlap on v4 give the gap text for v2, a space,
		// then the overlap text for v4.
		StringBuilder gapMessages = null;
		StringBuilder overlapMessages = null;

		if (effectivityDateWarning != null) {
			if (effectivityDateWarning.getStartDateGapVersion() != null) {
				gapMessages = new StringBuilder();
				gapMessages.append(super.getLocalizedResourceWithReplacementText("GAP_IN_EFFECTIVITY_DATE_WARNING", effectivityDateWarning.getStartDateGapVersion()));

			}
			else if (effectivityDateWarning.getStartDateOverlapVersion() != null) {
				overlapMessages = new StringBuilder();
				overlapMessages.append(super.getLocalizedResourceWithReplacementText("OVERLAP_IN_EFFECTIVITY_DATE_WARNING", effectivityDateWarning.getStartDateOverlapVersion()));
			}

			if (effectivityDateWarning.getEndDateGapVersion() != null) {
				if (gapMessages == null) {
					gapMessages = new StringBuilder();

				}
				else {
					gapMessages.append(" ");
				}

				gapMessages.append(super.getLocalizedResourceWithReplacementText("GAP_IN_EFFECTIVITY_DATE_WARNING", effectivityDateWarning.getEndDateGapVersion()));

			}
			else if (effectivityDateWarning.getEndDateOverlapVersion() != null) {
				if (overlapMessages == null) {
					overlapMessages = new StringBuilder();

				}
				else {
					overlapMessages.append(" ");
				}
				overlapMessages.append(super.getLocalizedResourceWithReplacementText("OVERLAP_IN_EFFECTIVITY_DATE_WARNING", effectivityDateWarning.getEndDateOverlapVersion()));

			}
		}

		StringBuilder messages = null;
		if (gapMessages != null) {
			messages = new StringBuilder();
			messages.append(gapMessages.toString());
		}
		if (overlapMessages != null) {
			if (messages == null) {
				messages = new StringBuilder();
			}
			else {
				messages.append(" ");
			}
			messages.append(overlapMessages.toString());
		}

		// This returns an empty string, never null, when there is no warning or no version is
		// named.
		return messages == null ? "" : messages.toString();
	}

	public void setEffectivityDateWarning(IMEffectivityDateWarning effectivityDateWarning) {
		this.effectivityDateWarning = effectivityDateWarning;
	}

	public boolean showEffectivityDateWarning() {
		return effectivityDateWarning != null;
	}

	// ========================
	public NSTimestamp createDate() {
		// The content's add date is used when the version has no create date of its own.
		if (contentWrapper.contentText().createDate() != null) {
			return contentWrapper.contentText().createDate();
		}
		return contentWrapper.contentText().content().dateAdded();
	}

	public boolean leftLowerThanRight() {
		return diffDetails.isLeftLowerThanRight();
	}

	private ContentVersionComparator.ContentDiffDetails diffDetails;

	public WOComponent contentDiffViewComponent() {
		ContentDiffView contentDiffView = (ContentDiffView) pageWithName(ContentDiffView.class);
		contentDiffView.setDiffHTML(diffDetails.getDiffHTML());
		return contentDiffView;
	}

	@Override
	public NSDictionary safariCacheRandomParameter() {
		// A fresh random value on every call makes each generated link differ, so a cached
		// response is not reused.
		NSMutableDictionary result = new NSMutableDictionary();
		Random generator = new Random();
		result.setObjectForKey(new Long(generator.nextLong()), "RANDOMID");
		return result;
	}

	public String comparePublishStartAndEndDates() {
		// An empty string when no comparison has been set up. leftLowerThanRight and
		// contentDiffViewComponent need diffDetails to be set first.
		return diffDetails == null ? "" : diffDetails.getPublishStartEndDates();
	}

	private Locale getContentLocale() {
		Locale contentLocale = null;
		if (contentWrapper != null && contentWrapper.contentText() != null) {
			contentLocale = contentWrapper.contentText().locale();
		}
		// This falls back to the session's active locale when no content text or locale is
		// available.
		if (contentLocale == null) {
			contentLocale = super.activeLocale();
		}

		return contentLocale;
	}

	private boolean isUserAuthorizedForAction(String action) {
		// Actions that are not listed are allowed. Names match case-insensitively, and only the
		// first matching branch is checked.
		boolean validRequest = true;
		if ("translateSideBySide".equalsIgnoreCase(action) && !showTranslateButton()) {
			validRequest = false;
		}
		else if ((("editAction".equalsIgnoreCase(action) || "editMetaData".equalsIgnoreCase(action) || "revertAction".equalsIgnoreCase(action)) && !contentWrapper
				.contentText().isUserhasModifyPrivilege(super.activeUser()))) {
			validRequest = false;
		}
		else if (("publishAction".equalsIgnoreCase(action) || "unPublishAction".equalsIgnoreCase(action)
				|| "publishAllVersionsInThisLocaleAction".equalsIgnoreCase(action) || "unpublishAllVersionsInThisLocaleAction".equalsIgnoreCase(action)
				|| "publishAllVersionsInAllLocalesAction".equalsIgnoreCase(action) || "unPublishAllVersionsInAllLocalesAction".equalsIgnoreCase(action))
				&& !canActiveUserPublishContent()) {
			validRequest = false;
		}
		else if (("checkInAction".equalsIgnoreCase(action) || "checkOutAction".equalsIgnoreCase(action)) && !showCheckInOrOut()) {
			validRequest = false;
		}
		else if ("addRecommendation".equalsIgnoreCase(action) && !canAddRecommendations()) {
			validRequest = false;
		}
		
		return validRequest;
	}

	private boolean canActiveUserPublishContent() {
		// False when there is no content text, or when the permission lookup throws.
		boolean publish = false;

		try {
			UserInformation user = activeUser();
			if (contentWrapper != null && contentWrapper.contentText() != null) {
				ContentChannel channel = contentWrapper.contentText().contentChannel();
				Locale locale = contentWrapper.contentText().locale();
				if (user.canPublishInContentChannelAndLocale(channel, locale)) {
					publish = true;
				}
			}
		}
		catch (CVDatabaseException e) {
			ContentReview.logger.error(e);
		}

		return publish;
	}

	public boolean canActiveUserViewRelatedContent() {

		NSArray<ContentText> contentTextResult = null;
		// These roles get access without the search query. The field is still updated so later
		// reads of canViewRelatedContent match.
		if (super.activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
			canViewRelatedContent = true;
			return true;
		}
		try {
			contentTextResult = ContentText.searchResultsForDocId(cvSession().defaultEditingContext(), getRelContentText(), relContent.contentChannel().guid(), super.activeSite()
					.guid(), "Y", allowedSitesForActiveUser(), super.activeLocale(), true);
			int resultSize = contentTextResult == null ? 0 : contentTextResult.size();
			if (resultSize > 0) {
				canViewRelatedContent = true;
			}
			else {
				canViewRelatedContent = false;
			}
		}
		catch (CVDatabaseException exp) {
			ContentReview.logger.error(exp);
			// A failed search denies access instead of keeping the previous value.
			canViewRelatedContent = false;
		}

		return canViewRelatedContent;
	}

}// end-class
