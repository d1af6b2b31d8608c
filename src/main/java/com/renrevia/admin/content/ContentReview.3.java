package com.renrevia.admin.content;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.im.exceptions.IMInvalidFileAttachmentException;
import com.renrevia.im.exceptions.IMRuntimeException;
import com.renrevia.model.Content;
import com.renrevia.model.ContentLog;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.utilities.logs.audit.ContentActivityLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.components.ICancelableContentContainer;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.tasks.events.CreateContentChangedTask;
import com.renrevia.services.wrappers.ContentHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.foundation.NSArray;

/**
 * This class is used to to display the version information about content and
 * to allow users to publish/unpublish individual versions.
 */
public class ContentReview extends AdminListPage
	implements IWrappedBasePage, INavigationForm, IDeletableContentContainer, ICancelableContentContainer {
	
	/**
	 * Flags read by the page to show why the last action failed; resetErrorMessageFlags clears
	 * them at the start of each action.
	 */
	private boolean notUpdateableError = false;
	private boolean notRevertableError = false;
	private boolean notRevertableCausedByInvalidAttachmentError = false;
	private boolean notPublishableError = false;
	private boolean notApprovableError = false;
	/**
	 * Cached published text, set to null whenever a publish or unpublish changes what is live.
	 */
	private ContentText _currentPublishedContentText = null;

	/**
	 * Must be set before any action runs; every action reads the content and current text from it.
	 */
	public ContentWrapper contentWrapper;

	public WOComponent publishAllVersionsInAllLocalesAction() {
		WOComponent nextPage = null;
		resetErrorMessageFlags();
		try {
			ContentText publishedMasterContentText = null;
			// Texts ready to publish in every locale; a null or empty result still saves and
			// clears the page state.
			NSArray<ContentText> contentTextArray = contentWrapper.content().readyToPublishContentTextForAllLocales();
			if (logger.isDebugEnabled()) {
				logger.debug("publishAllVersionsInAllLocalesAction(): PUBLISH RECORD COUNT = " + ((contentTextArray != null) ? "" + contentTextArray.size() : "NULL"));
			}
			ContentTextPub ctp;
			if (contentTextArray != null && contentTextArray.count() > 0) {
				for (ContentText ct : contentTextArray) {
					String fileFormat = super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
					// A single text with an invalid attachment stops the whole batch, including
					// texts later in the list.
					if (ContentWrapper.contentTextHasInvalidAttachment(ct, fileFormat))
						throw new IMInvalidFileAttachmentException("This ContentText has invalid file attachments ");
					// publishAction saves the editing context for every text, so texts published
					// before a later failure in this loop stay saved; the revert in the catch
					// blocks only drops changes that are still unsaved.
					ctp = publishAction(ct);
					createPublishAfterSaveData(ct, ctp, ct.latestVersionContentText());
					// Remembers the last base-locale text that ended up published; the other
					// locales' display dates are synchronized with it once the loop ends.
					if (ct.isBaseLocale() && ct.isPublished()) {
						publishedMasterContentText = ct;
					}
				}
			}
			if (publishedMasterContentText != null) {
				ContentHelper.synchronizeDisplayStartAndEndDateWithMasterContent(super.defaultEditingContext(), ((Session) session()).activeSite(), publishedMasterContentText.content(), publishedMasterContentText);
			}
			// Saves the master date synchronization; each text was already saved by publishAction.
			super.defaultEditingContext().saveChanges();

			clearOnPublishOrUnpublish();
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			dbException.appendLogInfo("ContentReview.publishAllVersionsInAllLocalesAction(). Failed to publish content. Values: ContentWrapper: " + contentWrapper);
			// 3006 marks publish failures; handleException uses 3007 for unpublish failures.
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
		}
		catch (CVFTPException dbException) {
			super.defaultEditingContext().revert();

			dbException.appendLogInfo("ContentReview.publishAllVersionsInAllLocalesAction(). Failed to publish ftp files to live directory. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
		}
		catch (IMRuntimeException e) {
			super.defaultEditingContext().revert();
			notPublishableError = true;
			nextPage = this;
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);

			dbException.appendLogInfo("ContentReview.publishAllVersionsInAllLocalesAction(). Failed to publish content. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
		}
		return nextPage;
	}

	public WOComponent unPublishAllVersionsInAllLocalesAction() {
		WOComponent nextPage = null;
		String debugMessage = "ContentReview.unPublishAllVersionsInAllLocalesAction()";
		resetErrorMessageFlags();
		try {
			Content content = contentWrapper.content();
			// get all pending/published records
			NSArray<ContentText> ppList = content.allPublishedOrPendingContentTexts();

			if (ppList != null && ppList.count() > 0) {
				unpublish(ppList, debugMessage, true);
				try {
					// A null locale removes the live resources for every locale of the content. A
					// failure here is only logged; the unpublish already saved above is kept.
					CVFTPHelper.removeLiveContentResourceDirectory(super.cvSession(), content, null);
				}
				catch (Exception e) {
					logger.error("ERROR: in " + debugMessage, e);
				}
				clearOnPublishOrUnpublish();
			}
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			nextPage = handleException(dbException, debugMessage);
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			nextPage = handleException(dbException, debugMessage);
		}
		return nextPage;
	}
	
	public WOComponent publishAllVersionsInThisLocaleAction() {
		WOComponent nextPage = null;
		resetErrorMessageFlags();
		try {
			ContentText publishedMasterContentText = null;
			// Only the ready texts in the current text's locale are published; other locales are
			// left unchanged.
			NSArray<ContentText> contentTextArray = contentWrapper.content().readyToPublishContentTextForLocale(contentWrapper.contentText().locale());
			if (logger.isDebugEnabled()) {
				logger.debug("publishAllVersionsInThisLocaleAction(): PUBLISH RECORD COUNT = " + ((contentTextArray != null) ? "" + contentTextArray.size() : "NULL"));
			}
			if (contentTextArray != null && contentTextArray.count() > 0) {
				ContentTextPub ctp;
				for (ContentText ct : contentTextArray) {
					String fileFormat = super.cvSession().configurationManager().valueForKey(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
					if (ContentWrapper.contentTextHasInvalidAttachment(ct, fileFormat))
						throw new IMInvalidFileAttachmentException("This ContentText has invalid file attachments ");
					ctp = publishAction(ct);
					createPublishAfterSaveData(ct, ctp, ct.latestVersionContentText());
					if (ct.isBaseLocale() && ct.isPublished()) {
						publishedMasterContentText = ct;
					}
				}
			}
			if (publishedMasterContentText != null) {
				ContentHelper.synchronizeDisplayStartAndEndDateWithMasterContent(super.defaultEditingContext(), ((Session) session()).activeSite(), publishedMasterContentText.content(), publishedMasterContentText);
			}
			// Saves the master date synchronization; each text was already saved by publishAction.
			super.defaultEditingContext().saveChanges();
			clearOnPublishOrUnpublish();
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			dbException.appendLogInfo("ContentReview.publishAllVersionsInThisLocaleAction(). Failed to publish content. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = detailedErrorPage(this, exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()), exceptionHandler.userMessage(super.activeLocale()));
		}
		catch (CVFTPException dbException) {
			super.defaultEditingContext().revert();

			dbException.appendLogInfo("ContentReview.publishAllVersionsInThisLocaleAction(). Failed to publish ftp files to live directory. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = detailedErrorPage(this, exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()), exceptionHandler.userMessage(super.activeLocale()));
		}
		catch (IMRuntimeException e) {
			super.defaultEditingContext().revert();
			notPublishableError = true;
			nextPage = this;
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);

			dbException.appendLogInfo("ContentReview.publishAllVersionsInThisLocaleAction(). Failed to publish content. Values: ContentWrapper: " + contentWrapper);
			dbException.setErrorNumber(3006); // publish
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = detailedErrorPage(this, exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", super.activeLocale()), exceptionHandler.userMessage(super.activeLocale()));
		}
		return nextPage;
	}

	private ContentTextPub publishAction(ContentText ctToPublish) throws CVDatabaseException, CVFTPException {
		ContentTextPub ctp = null;

		// A null result means the text was not published yet but marked pending, so pending
		// history is written instead and no live resources are copied.
		ctp = ctToPublish.publishRecord(true, true);

		if (ctp != null) {
			ContentHelper.writeHistoryForPublish(super.defaultEditingContext(), ctToPublish, super.activeUser(), "", null);
			CVFTPHelper.saveLiveContentResourceAsCopyFromAnotherVersion(super.cvSession(), ctToPublish, ctp);

			//anonymous event to notify content creator of publishing
			if (!ctToPublish.owner().equals(super.activeUser())) {
				CreateContentChangedTask.postEvent(ctToPublish, super.cvSession().mailInfo(), super.activeSite());
			}
		}
		else {
			ContentHelper.writeHistoryForPendingPublish(super.defaultEditingContext(), ctToPublish, super.activeUser(), "", null);
		}

		super.defaultEditingContext().saveChanges();
		return ctp;
	}

	/**
	 * Called at the start of every action so that an error flag from an earlier request is not
	 * shown again.
	 */
	private void resetErrorMessageFlags() {
		notUpdateableError = false;
		notRevertableError = false;
		notPublishableError = false;
		notApprovableError = false;
		notRevertableCausedByInvalidAttachmentError = false;
	}

	private void createPublishAfterSaveData(ContentText ctToPublish, ContentTextPub ctp, ContentText latestVersionContentText) {
		// Clears the cached published text so it is looked up again after this publish.
		_currentPublishedContentText = null;
		if (ctp != null) {
			// Action code 3 is logged for a published text and 4 for a pending one; the unpublish
			// paths use 2.
			ContentLog.createLogForIDAndAction(ctToPublish.content().guid(), ctToPublish.locale(), contentWrapper.schemaOwner(), super.activeSite(), 3);
			//audit: content text published
			ContentActivityLog.logPublishContent(contentWrapper.contentText());
		}
		else {
			ContentLog.createLogForIDAndAction(ctToPublish.content().guid(), ctToPublish.locale(), contentWrapper.schemaOwner(), super.activeSite(), 4);
			//audit: content text pending published
			ContentActivityLog.logPublishPendingContent(contentWrapper.contentText());
		}

		//reindex the latest version since  we could mark a pending version as published
		LuceneIndexerConsumer.indexContentTextRecord(latestVersionContentText);
		if (ctp != null) {
			LuceneIndexerConsumer.indexISearchableRecord(ctp);
		}
	}


	private String unPublishContentText(ContentText ct) throws CVDatabaseException {
		if (logger.isDebugEnabled()) {
			logger.debug("unpublishing content text with locale = " + ct.locale().localeDesc() + " : " + ct.version());
		}
		// save the guid for later when we need to delete indexes
		String liveguid = ct.content().guid();
		// unpublish this contentText version
		ct.unpublishThisVersion();
		ContentHelper.writeHistoryForUnPublish(super.defaultEditingContext(), ct, super.activeUser(), "");
		//audit: content text unpublished
		ContentActivityLog.logUnpublishContent(ct);
		return liveguid;
	}

	private void createUnPublishAfterSaveData(String liveguid, boolean unpublishedLive, ContentText latestVersionContentText) {
		// The log entry has a null locale because it covers the content's guid as a whole.
		ContentLog.createLogForIDAndAction(liveguid, null, contentWrapper.schemaOwner(), super.activeSite(), 2);
		if (unpublishedLive) {
			_currentPublishedContentText = null;
			// The live index entry is deleted only when a published version was removed;
			// cancelling a pending version leaves the live entry in place.
			String keyToUse = LuceneIndexerConsumer.createDeleteKey(contentWrapper.contentText());
			LuceneIndexerConsumer.deleteIndexesForLocalizedGuids(new NSArray(keyToUse), super.activeSite(), false);
		}

		//we need to reindex the ContentText record always since the version could have been changed
		//  (pub could have been unpublished and set to a pending state).  There will be only one old
		//  index(or none if there never was a published version) and one freshly indexed record
		LuceneIndexerConsumer.indexContentTextRecord(latestVersionContentText);
	}

	private void createUnPublishAfterSaveDataWhenUnpublishedInAllLocales(String liveguid) {
		ContentLog.createLogForIDAndAction(liveguid, null, contentWrapper.schemaOwner(), super.activeSite(), 2);
		_currentPublishedContentText = null;
		// Deletes every index entry for the content, then reindexes the latest version in each
		// locale so pending and other versions are recorded again.
		LuceneIndexerConsumer.deleteIndexesForContentGuids(new NSArray(liveguid), super.activeSite(), false);
		//we need to reindex the latest version of all contentTexts for this content record
		// so that if we save any Pendings, or any other versions, they will be recorded as such
		// in the new index
		try {
			NSArray allContentTexts = ContentText.latestContentTextInAllLocales(contentWrapper.contentText().content());
			if (allContentTexts != null) {
				for (int i = 0; i < allContentTexts.count(); i++) {
					ContentText ct = (ContentText) allContentTexts.objectAtIndex(i);
					LuceneIndexerConsumer.indexContentTextRecord(ct);
				}
			}
		}
		catch (Exception e) {
			logger.error(e, e);
		}
	}

	public WOComponent unPublishAction() {
		WOComponent nextPage = null;
		String debugMessage = "ContentReview.unPublishAction()";
		resetErrorMessageFlags();
		try {
			ContentText contentText = contentWrapper.contentText();
			//get some flags from current state of contentText
			boolean contentTextWasPending = contentText.isPending();
			boolean contentTextWasPublished = contentText.isPublished();
			// get the guid that might need to be deleted from the search engine
			// don't remove the published contentTextPub from the pdf directory if you are canceling a pending
			String liveguid = unPublishContentText(contentText);
			super.defaultEditingContext().saveChanges();

			if (liveguid != null) {
				createUnPublishAfterSaveData(liveguid, contentTextWasPublished, contentText.latestVersionContentText());
			}
			// A cancelled pending version never had its own live files, so the published resources
			// are left in place.
			if (! contentTextWasPending) {
				removeLiveContentResourceDirectory(contentText);
			}
			clearOnPublishOrUnpublish();
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			nextPage = handleException(dbException, debugMessage);
		}
		catch (IllegalStateException e) {
			// With no page set, nextPage stays null, so WebObjects redraws this page and the
			// notUpdateableError flag is shown on it.
			super.defaultEditingContext().revert();
			notUpdateableError = true;
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			nextPage = handleException(dbException, debugMessage);
		}
		return nextPage;
	}

	
	public WOComponent unPublishAllVersionsInThisLocaleAction() {
		WOComponent nextPage = null;
		String debugMessage = "ContentReview.unPublishAllVersionsInThisLocaleAction()";
		resetErrorMessageFlags();
		try {
			Content content = contentWrapper.content();
			ContentText contentText = contentWrapper.contentText();
			// get all pending/published records for locale
			NSArray<ContentText> ppList = content.allPublishedOrPendingContentTextsForLocale(contentText.locale());

			// With nothing published or pending in this locale, nothing is changed or cleared and
			// the method returns null.
			if (ppList != null && ppList.count() > 0) {
				// Passing false keeps the other locales' index entries and reindexes only this
				// locale's latest version.
				unpublish(ppList, debugMessage, false);
				removeLiveContentResourceDirectory(contentText);
				clearOnPublishOrUnpublish();
			}
		}
		catch (CVDatabaseException dbException) {
			super.defaultEditingContext().revert();
			nextPage = handleException(dbException, debugMessage);
		}
		catch (Exception e) {
			super.defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(e);
			nextPage = handleException(dbException, debugMessage);
		}
		return nextPage;
	}
	
	private void unpublish(NSArray<ContentText> contentTextList, String debugMessage, boolean unpublishAllLocales) throws CVDatabaseException {
		if (logger.isDebugEnabled()) {
			logger.debug(debugMessage + ": UNPUBLISH RECORD COUNT = " + ((contentTextList != null) ? "" + contentTextList.size() : "NULL"));
		}
		boolean contentTextWasPublished = false;
		boolean unpublishedAtLeastOne = false;
		ContentText contentText;
		if (contentTextList != null && contentTextList.count() > 0) {
			// Walks the list from the last index down to zero. Every text is unpublished before
			// the single save below, and the search and log follow-up runs only after that save
			// succeeds.
			int i = contentTextList.count();
			while (i > 0) {
				i--;
				contentText = (ContentText) contentTextList.objectAtIndex(i);
				if (logger.isDebugEnabled()) {
					logger.debug(debugMessage + ": Removing version with Locale: " + contentText.locale().localeDesc() + " : " + contentText.version());
				}

				// True once any text in the list was published rather than pending; this decides
				// whether the live index entry is deleted afterwards.
				if (! contentTextWasPublished && contentText.isPublished()) {
					contentTextWasPublished = true;
				}

				unPublishContentText(contentText);
				unpublishedAtLeastOne = true;
			}
		}
		// Runs even for an empty or null list; the follow-up below is skipped in that case because
		// nothing was unpublished.
		super.defaultEditingContext().saveChanges();
		if (unpublishedAtLeastOne) {
			
			String liveguid = contentWrapper.content().guid();
			if (unpublishAllLocales) {
				createUnPublishAfterSaveDataWhenUnpublishedInAllLocales(liveguid);
			}
			else {
				createUnPublishAfterSaveData(liveguid, contentTextWasPublished, contentWrapper.contentText().latestVersionContentText());
			}
		}
	}

	private void removeLiveContentResourceDirectory(ContentText currentContentText) throws CVDatabaseException {
		boolean publishedLocaleFound = false;
		NSArray<Locale> localeList = localeList();
		int localeListCount = localeList.count();
		for (int j = 0; ! publishedLocaleFound && j < localeListCount; j++) {
			if (currentContentText.getPublishedVersionForLocale((Locale) localeList.objectAtIndex(j)) != null) {
				publishedLocaleFound = true;
			}
		}
		// The shared resource directory is removed only when neither any listed locale nor the
		// content's own locale still has a published version; a null locale targets the whole
		// content directory. Otherwise only this text's locale directory is removed.
		if ((currentContentText.getPublishedVersionForLocale(currentContentText.content().locale()) == null) && ! publishedLocaleFound) {
			try {
				CVFTPHelper.removeLiveContentResourceDirectory(super.cvSession(), currentContentText.content(), null);
			}
			catch (Exception e) {
				// Removal failures are logged and ignored, so the database unpublish stands even
				// if files remain in the live directory.
				logger.error(e, e); //if it can't delete, it's not very important.
			}
		}
		else {
			try {
				CVFTPHelper.removeLiveContentResourceDirectory(super.cvSession(), currentContentText.content(), currentContentText.locale());
			}
			catch (Exception e) {
				logger.error(e, e); //if it can't delete, it's not very important.
			}
		}
	}
	
	/**
	 * Shared error path for the unpublish actions: logs the exception under error number 3007 and
	 * returns a message page that links back to this page.
	 */
	private WOComponent handleException(CVDatabaseException dbException,
			String debugMessage) {
		WOComponent nextPage = null;
		dbException.appendLogInfo(debugMessage +  ". Failed to publish content. Values: ContentWrapper: "
				+ contentWrapper);
		dbException.setErrorNumber(3007); // unpublish
		ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
		exceptionHandler.logException(cvSession().defaultEditingContext());
		nextPage = pageWithName("Message");
		((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
				"CONTENT_SAVE_TITLE", super.activeLocale()));
		((Message) nextPage).useMessage(exceptionHandler
				.userMessage(super.activeLocale()));
		((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey(
				"PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
		return nextPage;
	}

}
