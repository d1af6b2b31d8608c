/*
 * Lists the active site's content batch requests in a paged display group and turns each row or
 * form action into the next page. The display group is filled from a fetch that is cached in
 * batches. Row checkboxes add or remove the current batch from a shared selection list.
 * confirmDeletion turns that list into an HTML confirmation message, and deleteAction deletes the
 * selected batches and saves, reverting the session's editing context on failure. Every per-row
 * getter and action reads the batch field. Exporting hands the batch's identifiers to a background
 * thread and returns a progress page.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ContentBatchDocument;
import com.renrevia.model.ContentBatchRequest;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOMessage;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;

public class ContentBatchRequestList extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer {

	/**
	 * Current row's batch. Every per-row getter and action dereferences it, so it must hold a
	 * batch before any of them is called.
	 */
	public ContentBatchRequest batch = null;
	/**
	 * Cache for fetchBatches. It stays null until a fetch succeeds, so a failed fetch is tried
	 * again on the next call.
	 */
	public NSArray batches = null;
	public String statusFont = "normal";
	/**
	 * Set by validateDeletion when a delete is requested with nothing selected.
	 */
	public boolean selectionError = false;
	// errors
	public String deleteErrorBackText = "CONTENTBATCHREQUESTLIST_BACK_MESSAGE";
	public String deleteErrorTitle = "CONTENTBATCHREQUESTLIST_DELETE_ERROR_MESSAGE";
	// WODisplayGroup values
	private final int numberOfObjectsPerBatch = 20;
	/**
	 * Batches ticked for deletion. setDeleteThisBatch keeps it free of duplicates, and
	 * confirmDeletion and deleteAction both read it.
	 */
	protected NSMutableArray _selectedObjects = new NSMutableArray();
	// helpers
	protected ContentWrapper contentWrapper = null;

	public ContentBatchRequestList(WOContext context) {
		super(context);
	}

	/**
	 * Fetches the site's batches on the first call and returns the cached array afterwards. Any
	 * exception is logged and null is returned.
	 */
	public NSArray fetchBatches() {
		if (batches == null) {
			try {
				batches = ContentBatchRequest.batchesForRepository(defaultEditingContext(), activeSite());
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return batches;
	}

	/**
	 * Deletes every selected batch and saves once. Both catch branches log the failure, revert the
	 * session's editing context and return a detailed error page that links back to a fresh list.
	 * Throwables that are not database exceptions are first wrapped so they can be logged the same
	 * way.
	 */
	public WOComponent deleteAction() {
		WOComponent nextPage = null;

		try {
			if (_selectedObjects.count() > 0) {
				// The loop walks the indexes from last to first by pre-decrementing. With 3
				// selected it visits 2, 1 and then 0.
				int i = _selectedObjects.count();
				while (i > 0) {
					ContentBatchRequest batchToDelete = (ContentBatchRequest) _selectedObjects.objectAtIndex(--i);
					// Each batch is prepared before it is marked deleted in the default editing
					// context.
					batchToDelete.prepareForDeletion();
					super.defaultEditingContext().deleteObject(batchToDelete);
				}
			}
			// Runs even when nothing was selected, in which case nothing is saved.
			super.defaultEditingContext().saveChanges();
			nextPage = listPage();
		} catch (CVDatabaseException dbException) {
			dbException.appendLogInfo("ContentBatchRequestList.deleteAction(). Problem deleting batches for site " + super.activeSite().referenceKey());
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			// Discards the pending changes of the session's editing context so a later save does
			// not commit them.
			cvSession().defaultEditingContext().revert();
			nextPage = super.detailedErrorPage(listPage(), cvSession().getLocalizedResource(deleteErrorBackText), cvSession().getLocalizedResource(deleteErrorTitle),
					exceptionHandler.userMessage(super.activeLocale()));
		} catch (Throwable exception) {
			CVDatabaseException dbException = new CVDatabaseException(exception);
			dbException.appendLogInfo("ContentBatchRequestList.deleteAction(). Problem deleting batches for site " + super.activeSite().referenceKey());
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			cvSession().defaultEditingContext().revert();
			nextPage = super.detailedErrorPage(listPage(), cvSession().getLocalizedResource(deleteErrorBackText), cvSession().getLocalizedResource(deleteErrorTitle),
					exceptionHandler.userMessage(super.activeLocale()));
		}
		return nextPage;
	}

	/**
	 * Builds a new instance of this page, whose batch cache starts empty, so the display group is
	 * filled from a new fetch.
	 */
	public WOComponent listPage() {
		WOComponent nextPage = pageWithName("ContentBatchRequestList");
		((ContentBatchRequestList) nextPage).setWODisplayGroup();
		return nextPage;

	}

	/**
	 * True when the display group has no objects array or an empty one.
	 */
	public boolean noBatchesDefined() {
		return dataDisplayGroup.allObjects() == null || dataDisplayGroup.allObjects().count() == 0;
	}

	public boolean canDeleteBatches() {
		return true;
	}

	public boolean canEditBatches() {
		return true;
	}

	/**
	 * Checkbox binding for the current row. It reports whether the batch is in the selection.
	 */
	public boolean deleteThisBatch() {
		return _selectedObjects.containsObject(batch);
	}

	/**
	 * Adds the current batch when ticked and removes it when unticked. Each branch checks
	 * membership first, so the list never holds the same batch twice.
	 */
	public void setDeleteThisBatch(boolean val) {
		if (val) {
			if (!_selectedObjects.containsObject(batch)) {
				_selectedObjects.addObject(batch);
			}
		} else {
			if (_selectedObjects.containsObject(batch)) {
				_selectedObjects.removeObject(batch);
			}
		}
	}

	public WOComponent editBatch() {
		WOComponent nextPage = pageWithName("ContentBatchAdd");
		((ContentBatchAdd) nextPage).setIsNewBatch(false);
		((ContentBatchAdd) nextPage).setBatchToEdit(batch);
		return nextPage;
	}

	public WOComponent addBatch() {
		WOComponent nextPage = pageWithName("ContentBatchAdd");
		return nextPage;
	}

	/**
	 * Uses the singular label when count is 1 and the plural label for any other count. For 3 the
	 * result is the about-to-delete text, " 3 ", the plural label, ". " and then the confirmation
	 * text.
	 */
	private String confirmDeletionMessage(int count) {
		StringBuffer sb = new StringBuffer();
		String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");

		if (count == 1) {
			recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
		}
		sb.append(super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE")).append(" ").append(count).append(" ").append(recordsLabel).append(". ").append(
				super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));
		return sb.toString();
	}

	/**
	 * Returns null when nothing is selected, which leaves the user on the current page. Otherwise
	 * it returns a confirmation page that refers back to this page and lists each selected batch's
	 * name.
	 */
	public WOComponent confirmDeletion() {
		WOComponent nextPage = null;

		if (validateDeletion()) {

			try {
				nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
				((DeleteConfirmationPage) nextPage).useDeletableContentPage(this);
				StringBuffer sb = new StringBuffer();
				sb.append(confirmDeletionMessage(_selectedObjects.count()));
				// The message is HTML markup, so each batch name below is escaped before it is
				// appended.
				sb.append("<BR><UL>");
				for (int i = 0; i < _selectedObjects.count(); i++) {

					ContentBatchRequest batchToDelete = (ContentBatchRequest) _selectedObjects.objectAtIndex(i);
					sb.append("<li>");
					sb.append(batchToDelete.name() == null ? null : WOMessage.stringByEscapingHTMLString(batchToDelete.name()));
					sb.append("</li>");
				}
				sb.append("</UL>");
				((DeleteConfirmationPage) nextPage).useDeleteConfirmationMessage(sb.toString());
			} catch (Throwable e) {
				logger.error(e, e);
			}
		}
		return nextPage;
	}

	/**
	 * Resets the flag on each call, so an earlier error does not persist once a selection exists.
	 */
	private boolean validateDeletion() {
		selectionError = false;
		if (_selectedObjects == null || _selectedObjects.count() == 0)
			selectionError = true;
		return !selectionError;
	}

	public WOComponent cancelAction() {
		return pageWithName("ManagementHome");
	}

	public String sectionTitles() {
		return super.sectionHeadingTitleWithCount("CONTENTBATCHREQUESTLIST_SECTION_TITLE", dataDisplayGroup.allObjects());
	}

	/**
	 * Opens search results in batch view for the current batch. The wrapper's schema owner is the
	 * batch's channel, and its results are the batch's content texts.
	 */
	public WOComponent viewDocuments() {
		WOComponent nextPage = pageWithName("ContentSearchResults");

		contentWrapper = new ContentWrapper();
		contentWrapper.setSchemaOwner(batch.channel());
		contentWrapper.setContentSearchResults(batch.contentTexts(), false);
		((ContentSearchResults) nextPage).setContentBatchMode(true);
		((ContentSearchResults) nextPage).setBatch(batch);
		((ContentSearchResults) nextPage).setBatchView(true);
		((ContentSearchResults) nextPage).useWrapper(contentWrapper);

		return nextPage;
	}

	/**
	 * Opens the content find page in batch mode for the current batch. It uses a wrapper that has
	 * only the batch's channel as schema owner and no preset results.
	 */
	public WOComponent addDocuments() {
		WOComponent nextPage = pageWithName("ContentFind");

		contentWrapper = new ContentWrapper();
		contentWrapper.setSchemaOwner(batch.channel());
		((ContentFind) nextPage).setContentBatchMode(true);
		((ContentFind) nextPage).setBatch(batch);
		((ContentFind) nextPage).useWrapper(contentWrapper);

		return nextPage;
	}

	/**
	 * The export thread gets the batch's guid, name and reference keys instead of the batch
	 * object, along with the staging connection info and the session temp directory. Any exception
	 * during setup is logged and a summary page in its error state is returned.
	 */
	public WOComponent exportBatch() {
		WOComponent nextPage = null;

		try {

			File tempDir = cvSession().sessionTempDirectory();
			ContentBatchExport thread = new ContentBatchExport(batch.guid(), batch.name(), batch.site().referenceKey(), batch.channel().referenceKey(), cvSession()
					.stagingConnectionInfo(), tempDir);
			ProgressComponent progressComponent = (ProgressComponent) pageWithName("ProgressComponent");

			thread.setProgressComponent(progressComponent);
			thread.setNextPageComponent(donePage());
			progressComponent.useThread(thread);
			progressComponent.setWrapperPage("ClearWrapper");
			progressComponent.setPageTitle(super.getLocalizedResource("EXPORTDATA_PAGE_TITLE"));
			// The thread is linked to the progress page and the done page before it is queued, so
			// both are set when it runs. The progress page is returned at once, without waiting
			// for the export to finish.
			ThreadPool.execute(thread);
			nextPage = progressComponent;

		} catch (Exception e) {
			logger.error(e, e);
			TranslationExportSummary summaryPage = (TranslationExportSummary) pageWithName("TranslationExportSummary");

			summaryPage.setError(true);
			summaryPage.setErrorMessage(super.getLocalizedResource("EXPORTDATA_ERROR_MESSAGE"));

			nextPage = summaryPage;
		}
		return nextPage;
	}

	public WOComponent donePage() {
		WOComponent nextPage = pageWithName("TranslationExportSummary");
		return nextPage;
	}

	/**
	 * Marks the current batch with status "C", which batchStatus shows as canceled, and saves. If
	 * the save fails the editing context is reverted and the error is logged.
	 */
	public void cancelBatch() {
		try {
			batch.setStatus("C");
			super.defaultEditingContext().saveChanges();
		} catch (Exception e) {
			super.defaultEditingContext().revert();
			logger.error(e, e);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Form Responses
	// ////////////////////////////////////////////////////////////////////
	/**
	 * Process the chosen form action: add, delete or cancel.
	 */
	public WOComponent processForm(String actionChoice) {
		// Matches the choice after trimming and ignoring case, so " addBatch " selects addBatch. A
		// null or unknown choice returns null.
		WOComponent nextPage = null;

		if (actionChoice != null) {
			// add
			if (actionChoice.trim().toUpperCase().equals("ADDBATCH")) {
				nextPage = addBatch();
			}
			// delete
			else if (actionChoice.trim().toUpperCase().equals("DELETEBATCHES")) {
				nextPage = confirmDeletion();
			}
			// cancel
			else if (actionChoice.trim().equalsIgnoreCase("CANCELACTION")) {
				nextPage = cancelAction();
			}
		}
		return nextPage;
	}

	// ////////////////////////////////////////////////////////////////////
	// WODisplayGroup
	// ////////////////////////////////////////////////////////////////////
	public void setWODisplayGroup() {
		// The display group is created only once per page, with 20 objects per batch, and later
		// calls only replace its objects.
		if (dataDisplayGroup == null) {
			dataDisplayGroup = new WODisplayGroup();
			dataDisplayGroup.setNumberOfObjectsPerBatch(numberOfObjectsPerBatch);
		}
		// The second fetchBatches call returns the cached array. If the fetch fails, the group
		// keeps its current objects.
		if (fetchBatches() != null) {
			dataDisplayGroup.setObjectArray(fetchBatches());
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// getting the value.
	// Using the batch ivar to retrieve data from the database
	// //////////////////////////////////////////////////////////////////////////////////////

	public boolean hasDocuments() {
		// True only when the batch has at least one document.
		NSArray<ContentBatchDocument> documents = batch.batchDocuments();

		return documents != null && documents.count() > 0;
	}

	/**
	 * "E" means exported and "D" means completed. The match ignores case, and a null status counts
	 * as neither.
	 */
	public boolean wasExported() {
		return batch.status() != null && batch.status().equalsIgnoreCase("E");
	}

	public boolean wasCompleted() {
		return batch.status() != null && batch.status().equalsIgnoreCase("D");
	}

	/**
	 * Only exported and completed batches are locked. "P", "C", null and any other status stay
	 * editable.
	 */
	public boolean isEditable() {
		return !wasExported() && !wasCompleted();
	}

	public String batchDescription() {
		return batch.description();
	}

	public String batchChannel() {
		return batch.channel().name(activeLocale());
	}

	/**
	 * Joins the locale descriptions with ", ", so two locales give "A, B". No locales, or null,
	 * gives an empty string.
	 */
	public String batchLocales() {
		StringBuffer sb = new StringBuffer();
		if (batch.locales() != null && batch.locales().count() > 0) {
			for (int i = 0; i < batch.locales().count(); i++) {
				sb.append(batch.locales().objectAtIndex(i).localeDesc());
				if (i < batch.locales().count() - 1) {
					sb.append(", ");
				}
			}
		}
		return sb.toString();
	}

	public String batchSize() {
		NSArray<ContentBatchDocument> documents = batch.batchDocuments();

		// Document count as text, or "0" when the batch returns no document array.
		return documents != null ? ("" + documents.count()) : "0";
	}

	/**
	 * A null status or an unknown code gives an empty label.
	 */
	public String batchStatus() {
		String status = "";
		if (batch.status() != null) {
			if (batch.status().equalsIgnoreCase("P")) {
				status = getLocalizedResource("CONTENTBATCHREQUESTLIST_INPROCESS");
			}
			else if (batch.status().equalsIgnoreCase("C")) {
				status = getLocalizedResource("CONTENTBATCHREQUESTLIST_CANCELED");
			}
			else if (batch.status().equalsIgnoreCase("E")) {
				status = getLocalizedResource("CONTENTBATCHREQUESTLIST_EXPORTED");
			}
			else if (batch.status().equalsIgnoreCase("D")) {
				status = getLocalizedResource("CONTENTBATCHREQUESTLIST_COMPLETED");
			}
		}
		return status;
	}

	/**
	 * Returns "0%" when the batch has no documents or none are completed.
	 */
	public String batchProgress() {
		String progress = "0%";

		NSArray<ContentBatchDocument> allDocuments = batch.batchDocuments();

		if (allDocuments != null && allDocuments.count() > 0) {
			NSArray<ContentBatchDocument> completedDocuments = ContentBatchDocument.completedDocumentsForBatch(super.defaultEditingContext(), batch);

			if (completedDocuments != null && completedDocuments.count() > 0) {
				// The ratio is taken in double and then truncated by the int cast. For 2 completed
				// out of 3 this gives 66.66 and then "66%".
				int percentage = (int) (((double) completedDocuments.count() / (double) allDocuments.count()) * 100);
				progress = String.valueOf(percentage) + "%";
			}
		}
		return progress;
	}

}
