/*
 * Builds a bulk-update summary spreadsheet as a background task. run loads the request by its ID
 * into a wrapper and initializes the token scanner, then, only if that raised no database error,
 * assembles an ordered list of spreadsheet components and hands it to a generator. A summary table
 * always comes first; for request types other than DELETE, tables of updated, errored and skipped
 * documents follow, plus a missing-in-locale table for PUBLISH, UNPUBLISH and TRANSLATE. Caught
 * failures are stored rather than thrown, and get either returns the finished result or rethrows
 * the stored failure wrapped.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.batchjobs.BulkUpdateAction;
import com.renrevia.services.spreadsheet.AbstractSpreadSheetGenerator;
import com.renrevia.services.spreadsheet.HorizontalTableWithHeader;
import com.renrevia.services.spreadsheet.IDataProvider;
import com.renrevia.services.spreadsheet.IMultipleRowDataProvider;
import com.renrevia.services.spreadsheet.ISingleRowDataProvider;
import com.renrevia.services.spreadsheet.MultipleRowDataProvider;
import com.renrevia.services.spreadsheet.SingleRowDataProvider;
import com.renrevia.services.spreadsheet.SpreadSheetComponent;
import com.renrevia.services.spreadsheet.SpreadSheetDetails;
import com.renrevia.services.spreadsheet.TwoColumnVerticalTable;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * This class is responsible for generating Bulk Update report summary for the given BulkUpate requestId.  
 */

public class BulkUpdateReportSummarySpreadSheetBuilder implements
BackgroundThread.IRunnableFuture<SpreadSheetDetails> {
	private static Logger logger = Logger.getLogger(BulkUpdateReportSummarySpreadSheetBuilder.class);

	private String bulkUpdateRequestId;
	private String activeLocaleCode;
	/**
	 * Assigned only after a successful load, so a non-null value also marks the builder as
	 * initialized.
	 */
	private BulkUpdateRequestWrapper wrapper;
	private String activeLocaleDateTimeFormat;
	private TokenScanner tokenScanner;
	/**
	 * Written only when generateAndFinalize returns; read by get.
	 */
	private SpreadSheetDetails result;
	/**
	 * Holds the database or generation failure caught by initialize or generateSpreadSheet,
	 * reported later through get.
	 */
	private Exception exception;
	/**
	 * Optional listener for status text and progress counts on a 0 to 100 scale; null means no
	 * progress is reported.
	 */
	private IProgressStatus progressStatus = null;

	/**
	 * Copies the locale code and date-time format out of the Locale, so later steps work only with
	 * these strings; a null request ID or locale throws IllegalArgumentException.
	 */
	public BulkUpdateReportSummarySpreadSheetBuilder(String bulkUpdateRequestId, Locale activeLocale, 
			TokenScanner unInitializedTokenScanner) {
		if (bulkUpdateRequestId == null) {
			throw new IllegalArgumentException("ERROR: BulkUpdate Request ID cannot be null");
		}
		
		if (activeLocale == null) {
			throw new IllegalArgumentException("ERROR: Active Locale cannot be null");
		}
		
		if (unInitializedTokenScanner == null) {
			new IllegalArgumentException("ERROR: unInitializedTokenScanner cannot be null");
		}
		
		this.bulkUpdateRequestId = bulkUpdateRequestId;
		activeLocaleCode = activeLocale.localeCode();
		activeLocaleDateTimeFormat = activeLocale.dateTimeFormat();
		tokenScanner = unInitializedTokenScanner;
	}

	/**
	 * One-shot loader: once a wrapper has been stored, a second call throws. A failed load leaves
	 * wrapper null.
	 */
	public void initialize() {
		if (wrapper != null) {
			throw new IllegalArgumentException("ERROR: Already initialized.");
		}		
		
		try {
			EOEditingContext ec =  EOFactory.actionEditingContext();

			// Reports progress 0 of 100 before any database work, so a listener must be set before
			// this runs to see it.
			if (progressStatus != null) {
				String minorStatus = CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_LOADING_REQUIRED_DATA", activeLocaleCode);
				String majorStatus = CVLocalizedResourceManager.getLocalizedResource("EXPORTDATA_PAGE_TITLE", activeLocaleCode);
				progressStatus.setMajorStatus(majorStatus);
				progressStatus.setMinorStatus(minorStatus);
				progressStatus.setTotalProgress("100");
				progressStatus.setCurrentProgress("0");		
			}
					
			BulkUpdateRequest request = BulkUpdateRequest.forGUID(ec, bulkUpdateRequestId);
			BulkUpdateRequestWrapper wrapper = new BulkUpdateRequestWrapper(activeLocaleCode, activeLocaleDateTimeFormat);
			wrapper.init(ec, request);

			// Stored only after wrapper.init returns, so a wrapper whose init threw is never kept.
			this.wrapper = wrapper;			
			// The scanner is initialized with the same editing context the request was loaded
			// from.
			tokenScanner.initialize(ec);
		}
		catch (CVDatabaseException e) {
			logger.error("ERROR: While retrieving Bulk Update Request by ID:" + bulkUpdateRequestId, e);
			// Recording instead of rethrowing lets run skip generation and lets get report the
			// failure; exceptions of other types still propagate out of initialize.
			exception = e;
		}
	}

	@Override
	public void run()  {
		// Generation runs only when initialize recorded no exception, since it dereferences
		// wrapper throughout.
		initialize();

		if (exception == null) {
			generateSpreadSheet();
		}
	}

	/**
	 * Relies on a successful initialize because wrapper is used from the first step. Builds the
	 * components in display order, generates the workbook, then reports completion.
	 */
	public void generateSpreadSheet() {
		if (logger.isDebugEnabled()) {
			logger.debug("START: generating spread for Bulk update, BulkUpdateRequest = " 
					+ wrapper.getRequest().dateAdded());
		}

		AbstractSpreadSheetGenerator generator = null;
		
		if(progressStatus != null){
			String minorStatus = CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_STARTING_REPORT_GENERATION", activeLocaleCode);
			progressStatus.setMinorStatus(minorStatus);
			progressStatus.setCurrentProgress("1");
		}
		
		try {
			BulkUpdateRequestDataExtractor requestDataExtractor = new BulkUpdateRequestDataExtractor(wrapper);			
			String workbookName = "BULK_UPDATE";
			String sheetName = requestDataExtractor.asFileName(wrapper.getRequest().dateAdded());		
			// Row-count hint for the generator: the selected document count plus 50, so 200
			// selected documents give 250.
			int maxRowsOfDataExpected = wrapper.getNumDocSelected() + 50;
			generator = AbstractSpreadSheetGenerator.newGenerator(workbookName, sheetName, maxRowsOfDataExpected);
			// progressStatus may be null here; it is passed through unchanged.
			generator.getSpreadSheetProgressStatus().setProgressListener(progressStatus);
			
			SingleRowDataProvider provider = new SingleRowDataProvider(requestDataExtractor.getColumnHeaders(), 
					requestDataExtractor.getReportSummaryPageTitle(), "", requestDataExtractor, wrapper);			
			TwoColumnVerticalTable layout1 = generator.newTwoColumnVerticalTable();
			layout1.setDisplayLayoutHeaderLabel(true);
			layout1.setDisplayLayoutFooterLabel(true);			
			SpreadSheetComponent<ISingleRowDataProvider> reportSummaryComponent = new SpreadSheetComponent(layout1, provider);
			// The order of additions to this list is the order handed to generateAndFinalize.
			List<SpreadSheetComponent<? extends IDataProvider>> orderedComponents = new ArrayList<SpreadSheetComponent<? extends IDataProvider>>();

			orderedComponents.add(reportSummaryComponent);

			// Case-insensitive match against the enum name; a DELETE request gets only the summary
			// component.
			if (!wrapper.getRequestType().equalsIgnoreCase(BulkUpdateAction.DELETE.toString())) {
				
				List<DisplayableBulkUpdateDocDetail> docDetails = BulkUpdateDocDetailSummary.displayableDocDetails(this.bulkUpdateRequestId, activeLocaleCode);

				if (logger.isDebugEnabled()) {
					logger.debug("  generateSpreadSheet: Number of DisplayableBulkUpdateDocDetail = " + (docDetails != null ? docDetails.size() : 0));
				}

				List<DisplayableBulkUpdateDocDetail> updatedList = new ArrayList<DisplayableBulkUpdateDocDetail>();
				List<DisplayableBulkUpdateDocDetail> errorList = new ArrayList<DisplayableBulkUpdateDocDetail>();
				List<DisplayableBulkUpdateDocDetail> skippedList = new ArrayList<DisplayableBulkUpdateDocDetail>();
				List<DisplayableBulkUpdateDocDetail> missingList = new ArrayList<DisplayableBulkUpdateDocDetail>();

				// Each non-null detail lands in exactly one list: updated is tested first, so a
				// detail reporting both updated and error counts as updated, and anything neither
				// updated nor errored is skipped. A null result leaves all three lists empty.
				if (docDetails != null) {
					for (DisplayableBulkUpdateDocDetail docDetail : docDetails) {
						if (docDetail != null) {
							if (docDetail.updateStatus().isUpdated()) {
								updatedList.add(docDetail);
							}
							else if (docDetail.updateStatus().hasError()) {
								errorList.add(docDetail);
							}
							else {
								skippedList.add(docDetail);
							}
						}
					}
				}
				
				// search for missing docs in locale
				Map<String, NSMutableArray<String>> missingDocsInLocale = wrapper.getBulkUpdateSummary().getMissingDocsInLocale();
				
				SortedMap<String, NSMutableArray<DisplayableBulkUpdateDocDetail>> missingDisplayableBulkUpdateDocDetailsByDocID = null;

				// Regroups the locale-keyed map by document ID in a TreeMap, so rows come out
				// sorted by ID with each document's locales together. For example {fr: [B, A], de:
				// [A]} yields A's two entries, then B's one; within a document, locales follow the
				// source map's key order.
				if (missingDocsInLocale != null) {
					missingDisplayableBulkUpdateDocDetailsByDocID = new TreeMap<String, NSMutableArray<DisplayableBulkUpdateDocDetail>>();

					DisplayableBulkUpdateDocDetail docDetail = null;

					Set<String> keySet = missingDocsInLocale.keySet();
					Iterator<String> iter = keySet.iterator();

					while (iter.hasNext()) {

						String localeCode = iter.next();
						NSArray<String> docIDs = missingDocsInLocale.get(localeCode);

						for (String docID : docIDs) {
							docDetail = new DisplayableBulkUpdateDocDetail();

							docDetail.setLocale(localeCode);
							docDetail.setDocumentId(docID);

							// The first sighting of a document ID creates its list; later locales
							// for the same ID append to it.
							if (!missingDisplayableBulkUpdateDocDetailsByDocID.containsKey(docID)) {
								missingDisplayableBulkUpdateDocDetailsByDocID.put(docID, new NSMutableArray<DisplayableBulkUpdateDocDetail>());
							}
							missingDisplayableBulkUpdateDocDetailsByDocID.get(docID).add(docDetail);
						}

					}

				}

				// Flattens the grouped entries in the TreeMap's ascending document-ID order.
				if (missingDisplayableBulkUpdateDocDetailsByDocID != null) {

					Set<String> keySet = missingDisplayableBulkUpdateDocDetailsByDocID.keySet();
					Iterator<String> iter = keySet.iterator();

					while (iter.hasNext()) {
						String docID = iter.next();
						NSArray<DisplayableBulkUpdateDocDetail> docs = missingDisplayableBulkUpdateDocDetailsByDocID.get(docID);
						missingList.addAll(docs);
					}

				}
				
				// One extractor serves every per-document section, so all of them share the same
				// column headers.
				DisplayableBulkUpdateDocDetailDataExtractor docDetailDataExtractor = 
						new DisplayableBulkUpdateDocDetailDataExtractor(activeLocaleCode, tokenScanner);		
				
				MultipleRowDataProvider provider1 =  new MultipleRowDataProvider(
						docDetailDataExtractor.getColumnHeaders(), 
						docDetailDataExtractor.getUpdatedSectionHeaderLabel(), "", 
						docDetailDataExtractor, updatedList);		
				HorizontalTableWithHeader updatedListLayout = generator.newHorizontalTableWithHeader();
				updatedListLayout.setDisplayLayoutHeaderLabel(true);
				updatedListLayout.setDisplayLayoutFooterLabel(true);		
				SpreadSheetComponent<IMultipleRowDataProvider> updatedListComponent = new SpreadSheetComponent(updatedListLayout, provider1);
				orderedComponents.add(updatedListComponent);
				
				MultipleRowDataProvider provider2 = new MultipleRowDataProvider(docDetailDataExtractor.getColumnHeaders(), 
						docDetailDataExtractor.getErrorSectionHeaderLabel(), "", docDetailDataExtractor, errorList);		
				HorizontalTableWithHeader withErrorListLayout = generator.newHorizontalTableWithHeader();
				withErrorListLayout.setDisplayLayoutHeaderLabel(true);
				withErrorListLayout.setDisplayLayoutFooterLabel(true);		
				SpreadSheetComponent<IMultipleRowDataProvider> withErrorListComponent = new SpreadSheetComponent(withErrorListLayout, provider2);		
				orderedComponents.add(withErrorListComponent);
				
				MultipleRowDataProvider provider3 = new MultipleRowDataProvider(docDetailDataExtractor.getColumnHeaders(), 
						docDetailDataExtractor.getSkippedSectionHeaderLabel(), "", docDetailDataExtractor, skippedList);		
				HorizontalTableWithHeader skippedListLayout = generator.newHorizontalTableWithHeader();
				skippedListLayout.setDisplayLayoutHeaderLabel(true);
				skippedListLayout.setDisplayLayoutFooterLabel(true);		
				SpreadSheetComponent<IMultipleRowDataProvider> skippedListComponent = new SpreadSheetComponent(skippedListLayout, provider3);		
				orderedComponents.add(skippedListComponent);
				
				// Only these three request types get the missing-in-locale section; other
				// non-DELETE types omit it even when missing documents were found.
				if(wrapper.getRequestType().equalsIgnoreCase(BulkUpdateAction.PUBLISH.toString()) 
						|| wrapper.getRequestType().equalsIgnoreCase(BulkUpdateAction.UNPUBLISH.toString()) 
						|| wrapper.getRequestType().equalsIgnoreCase(BulkUpdateAction.TRANSLATE.toString())
						){
					
					MultipleRowDataProvider provider4 = new MultipleRowDataProvider(docDetailDataExtractor.getColumnHeaders(), 
							docDetailDataExtractor.getMissingSectionHeaderLabel(), "", docDetailDataExtractor, missingList);		
					HorizontalTableWithHeader missingListLayout = generator.newHorizontalTableWithHeader();
					missingListLayout.setDisplayLayoutHeaderLabel(true);
					missingListLayout.setDisplayLayoutFooterLabel(true);		
					SpreadSheetComponent<IMultipleRowDataProvider> missingListComponent = new SpreadSheetComponent(missingListLayout, provider4);		
					orderedComponents.add(missingListComponent);
				}
			}

			// result is assigned only when generation completes without an exception.
			result = generator.generateAndFinalize(orderedComponents);
			generator = null;
		}		
		catch (CVDatabaseException e) {
			logger.error("ERROR: While generating spreadsheet for BulkUpdateRequest=" 
					+ wrapper.getRequest().dateAdded() +", " + wrapper.getRequestType(), e);
			exception = e;
		} 
		catch (Exception e) {
			logger.error("ERROR: While generating spreadsheet for BulkUpdateRequest=" 
					+ wrapper.getRequest().dateAdded() +", " + wrapper.getRequestType(), e);
			exception = e;
		}
		finally {
			generator = null;
		}
		
		// Progress is set to 100 with the report-generated status whether or not generation
		// succeeded; callers tell the outcome from get.
		if (progressStatus != null) {
			progressStatus.setCurrentProgress(String.valueOf(100));   
			progressStatus.setMinorStatus(CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_REPORT_GENERATED", activeLocaleCode));					
		}

		if (logger.isDebugEnabled()) {
			logger.debug("END:  generateSpreadSheet: BulkUpdateRequest=" 
					+ wrapper.getRequest().dateAdded() +", " + wrapper.getRequestType());
		}
	}

	/**
	 * Throws ExecutionException when a failure was recorded or no result exists yet, so calling
	 * before run finishes also throws, with a null cause in the latter case.
	 */
	@Override
	public SpreadSheetDetails get() throws ExecutionException {
		if (exception != null || result == null) {
			throw new ExecutionException("ERROR: While generating spreadsheet!", exception);
		} 
		else {
			return result;
		}
	}

	public IProgressStatus getProgressStatus() {
		return progressStatus;
	}

	/**
	 * Must be called before run to receive the loading statuses. Once a non-null listener is set,
	 * any further call throws IllegalStateException.
	 */
	public void setProgressStatus(IProgressStatus progressStatus) {
		if (this.progressStatus != null) {
			throw new IllegalStateException("ERROR: progressStatus is already set!");
		}
		this.progressStatus = progressStatus;
	}

}
