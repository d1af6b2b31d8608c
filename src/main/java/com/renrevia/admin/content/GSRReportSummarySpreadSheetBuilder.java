/*
 * Produces a spreadsheet report for one GSRRequest, looked up by GUID, as a runnable future whose
 * result is fetched through get(). run() first opens a new editing context, loads the request into
 * a GSRRequestWrapper and binds the token scanner to that same context. generateSpreadSheet() then
 * lays out a summary table followed by four tables of document details, split by replace status.
 * Database and I/O failures from either stage are logged and stored in the exception field instead
 * of thrown, so get() either returns the finished SpreadSheetDetails or wraps that failure in an
 * ExecutionException. An optional IProgressStatus, set before run(), receives localized status
 * text and progress values from 0 to 100.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.model.EOFactory;
import com.renrevia.model.GSRRequest;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.TokenScanner;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class GSRReportSummarySpreadSheetBuilder implements BackgroundThread.IRunnableFuture<SpreadSheetDetails> {
	private static Logger logger = Logger.getLogger(GSRReportSummarySpreadSheetBuilder.class);

	/**
	 * Used twice: initialize() resolves the request from it, and generateSpreadSheet() passes it
	 * again to GSRReportSummary.displayableDocDetails for the detail rows.
	 */
	private String gsrRequestGUID;
	/**
	 * The locale code and date-time format are copied out of the Locale at construction, so the
	 * Locale object itself is not kept; the code selects every localized label and is passed, with
	 * the format, to GSRRequestWrapper.
	 */
	private String activeLocaleCode;
	private String activeLocaleDateTimeFormat;
	/**
	 * Stays null until initialize() has loaded the request, and a non-null value is what marks the
	 * builder as initialized; generateSpreadSheet() dereferences it without a check.
	 */
	private GSRRequestWrapper wrapper;
	private TokenScanner tokenScanner;
	private IProgressStatus progressStatus;
	/**
	 * Holds the failure recorded by either stage; run() skips generation when initialize() has set
	 * it, and get() reports it as the cause.
	 */
	private Exception exception;
	/**
	 * Assigned only when generateAndFinalize returns, so a null result is treated as failure by
	 * get() even when no exception was recorded.
	 */
	private SpreadSheetDetails result;
	
	/**
	 * The scanner must not be initialized yet, because initialize() binds it to the new editing
	 * context created there; a scanner already initialized elsewhere is rejected with
	 * IllegalStateException, and null arguments with IllegalArgumentException.
	 */
	public GSRReportSummarySpreadSheetBuilder(String gsrRequestGUID, 
			Locale activeLocale, 
			TokenScanner unInitializedTokenScanner) {
		if (gsrRequestGUID == null) {
			throw new IllegalArgumentException("ERROR: gsrRequestGUID cannot be null!");
		}
		if (unInitializedTokenScanner == null) {
			throw new IllegalArgumentException("ERROR: unInitializedTokenScanner cannot be null!");
		}
		if (unInitializedTokenScanner.isInitialized()) {
			throw new IllegalStateException("ERROR: Cannot handle a TokenScanner initialized with a different EOEditingContext!");
		}
		if (activeLocale == null) {
			throw new IllegalArgumentException("ERROR: activeLocale cannot be null.");
		}
		this.gsrRequestGUID = gsrRequestGUID;
		this.activeLocaleCode = activeLocale.localeCode();
		this.activeLocaleDateTimeFormat = activeLocale.dateTimeFormat();
		this.tokenScanner = unInitializedTokenScanner;
	}
	/**
	 * Single use: a second call after a successful load throws. Progress is set to 0 of 100 before
	 * the database lookup, so a listener sees the loading message while data is fetched. A
	 * CVDatabaseException leaves the wrapper field null and the scanner uninitialized and is
	 * stored rather than thrown.
	 */
	private void initialize() {
		if (wrapper != null) {
			throw new IllegalArgumentException("ERROR: Already initialized.");
		}
		EOEditingContext ec;
		GSRRequest request;
		// This local shadows the field so that this.wrapper is assigned only after wrapper.init
		// has finished without throwing.
		GSRRequestWrapper wrapper;
		try {
			ec = EOFactory.editingContext();
			if (progressStatus != null) {
				String minorStatus = CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_LOADING_REQUIRED_DATA", activeLocaleCode);
				String majorStatus = CVLocalizedResourceManager.getLocalizedResource("EXPORTDATA_PAGE_TITLE", activeLocaleCode);
				progressStatus.setMajorStatus(majorStatus);
				progressStatus.setMinorStatus(minorStatus);
				progressStatus.setTotalProgress("100");
				progressStatus.setCurrentProgress("0");
			}
			request = GSRRequest.forGUID(ec, gsrRequestGUID);
			wrapper = new GSRRequestWrapper(activeLocaleCode, activeLocaleDateTimeFormat);
			wrapper.init(ec, request);
			this.wrapper = wrapper;
			this.tokenScanner.initialize(ec);
		} catch (CVDatabaseException e) {
			logger.error("ERROR: While retrieving GSRRequest by ID:" + gsrRequestGUID, e);
			this.exception = e;
		}
	}
	/**
	 * Exceptions other than CVDatabaseException, IOException and those raised by the constructor
	 * are not caught anywhere here and leave run() directly.
	 */
	@Override
	public void run() {
		initialize();
		if (exception == null) {
			generateSpreadSheet();
		}
	}
	
	// initialize() must have been called before this.
	public void generateSpreadSheet() {
		if (logger.isDebugEnabled()) {
			logger.debug("START:  generateSpreadSheet: GSRRequest=" + wrapper.getRequest().dateAdded() + ", " + wrapper.getRequest().findText());
		}
		AbstractSpreadSheetGenerator generator = null;
		{
			// Progress moves from 0 to 1 here, marking the end of loading and the start of
			// generation.
			if (progressStatus != null) {
				String minorStatus = CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_STARTING_REPORT_GENERATION", activeLocaleCode);
				progressStatus.setMinorStatus(minorStatus);
				progressStatus.setCurrentProgress("1");
			}
		}
		try {
			final GSRRequestDataExtractor requestDataExtractor = new GSRRequestDataExtractor(wrapper);
			{
				final String workbookName = "GlobalFindReplace";
				final String sheetName = requestDataExtractor.asFileName(wrapper.getRequest().dateAdded());
				// Row capacity is the number of selected documents plus 50; for example 200
				// selected documents give a limit of 250 rows.
				final int maxRowsOfDataExpected = wrapper.getRequest().numDocsSelected().intValue() + 50;
				
				generator = AbstractSpreadSheetGenerator.newGenerator(workbookName, sheetName, maxRowsOfDataExpected);
			}
			// Hands the same listener to the generator, so updates made during generateAndFinalize
			// reach it as well.
			generator.getSpreadSheetProgressStatus().setProgressListener(progressStatus);
			{
				SingleRowDataProvider provider = 
					new SingleRowDataProvider(
							requestDataExtractor.getColumnHeaders(),
							requestDataExtractor.getSummaryPageTitle(), 
							"", 
							requestDataExtractor,
							wrapper);
				TwoColumnVerticalTable layout = generator.newTwoColumnVerticalTable();
				layout.setDisplayLayoutHeaderLabel(true);
				layout.setDisplayLayoutFooterLabel(true);
				SpreadSheetComponent<ISingleRowDataProvider> reportSummaryComponent = 
					new SpreadSheetComponent<ISingleRowDataProvider>(layout, provider);
				// Components go to generateAndFinalize in this order: summary, updated, published,
				// error, then the remaining documents.
				final List<SpreadSheetComponent<? extends IDataProvider>> orderedComponents = 
					new ArrayList<SpreadSheetComponent<? extends IDataProvider>>();
				orderedComponents.add(reportSummaryComponent);
				final List<DisplayableGSRDocDetail> docDetails = GSRReportSummary.displayableDocDetails(gsrRequestGUID, activeLocaleCode);
				if (logger.isDebugEnabled()) {
					logger.debug("  generateSpreadSheet: Number of DisplayableGSRDocDetail = " + (docDetails != null ? docDetails.size() : 0));
				}
				final List<DisplayableGSRDocDetail> publishedList = new ArrayList<DisplayableGSRDocDetail>();
				final List<DisplayableGSRDocDetail> updatedList = new ArrayList<DisplayableGSRDocDetail>();
				final List<DisplayableGSRDocDetail> errorList = new ArrayList<DisplayableGSRDocDetail>();
				final List<DisplayableGSRDocDetail> toProcessList = new ArrayList<DisplayableGSRDocDetail>();
				// Each non-null detail lands in exactly one list. The status checks run in the
				// order published, updated, error, so a detail that matches more than one goes to
				// the first match, and one matching none goes to toProcessList. A null docDetails
				// list leaves all four sections empty.
				if (docDetails != null) {
					for (final DisplayableGSRDocDetail docDetail : docDetails) {
						if (docDetail != null) {
							if (docDetail.replaceStatus().isPublished()) {
								publishedList.add(docDetail);
								
							} else if (docDetail.replaceStatus().isUpdated()) {
								updatedList.add(docDetail);
								
							} else if (docDetail.replaceStatus().hasError()) {
								errorList.add(docDetail);
								
							} else {
								toProcessList.add(docDetail);
							}
						}
					}
				}
				// Updated Docs
				final DisplayableGSRDocDetailDataExtractor docDetailDataExtractor = 
					new DisplayableGSRDocDetailDataExtractor(activeLocaleCode, tokenScanner);
				{
					final MultipleRowDataProvider provider1 =
						new MultipleRowDataProvider(
								docDetailDataExtractor.getColumnHeaders(),
								docDetailDataExtractor.getUpdatedSectionHeaderLabel(), 
								"", 
								docDetailDataExtractor,
								updatedList);
					final HorizontalTableWithHeader updatedListLayout = generator.newHorizontalTableWithHeader();
					updatedListLayout.setDisplayLayoutHeaderLabel(true);
					updatedListLayout.setDisplayLayoutFooterLabel(true);
					SpreadSheetComponent<IMultipleRowDataProvider> updatedListComponent =	
						new SpreadSheetComponent<IMultipleRowDataProvider>(updatedListLayout, provider1);
					orderedComponents.add(updatedListComponent);
				}
				 // Published Docs
				{
					final MultipleRowDataProvider provider2 =
						new MultipleRowDataProvider(
								docDetailDataExtractor.getColumnHeaders(),
								docDetailDataExtractor.getPublishedSectionHeaderLabel(), 
								"", 
								docDetailDataExtractor,
								publishedList);
					final HorizontalTableWithHeader publisedListLayout = generator.newHorizontalTableWithHeader();
					publisedListLayout.setDisplayLayoutHeaderLabel(true);
					publisedListLayout.setDisplayLayoutFooterLabel(true);
					SpreadSheetComponent<IMultipleRowDataProvider> publishedListComponent =	
						new SpreadSheetComponent<IMultipleRowDataProvider>(publisedListLayout, provider2);
					orderedComponents.add(publishedListComponent);
				}
				 // Error Docs
				{
					final MultipleRowDataProvider provider3 =
						new MultipleRowDataProvider(
								docDetailDataExtractor.getColumnHeaders(),
								docDetailDataExtractor.getErrorSectionHeaderLabel(), 
								"", 
								docDetailDataExtractor,
								errorList);

					final HorizontalTableWithHeader errorListLayout = generator.newHorizontalTableWithHeader();
					errorListLayout.setDisplayLayoutHeaderLabel(true);
					errorListLayout.setDisplayLayoutFooterLabel(true);
					SpreadSheetComponent<IMultipleRowDataProvider> errorListComponent =	
						new SpreadSheetComponent<IMultipleRowDataProvider>(errorListLayout, provider3);
					orderedComponents.add(errorListComponent);
				}
				 // Not Updated Docs
				{
					final MultipleRowDataProvider provider4 =
						new MultipleRowDataProvider(
								docDetailDataExtractor.getColumnHeaders(),
								docDetailDataExtractor.getToProcessSectionHeaderLabel(), 
								"", 
								docDetailDataExtractor,
								toProcessList);
					final HorizontalTableWithHeader notUpdatedListLayout = generator.newHorizontalTableWithHeader();
					notUpdatedListLayout.setDisplayLayoutHeaderLabel(true);
					notUpdatedListLayout.setDisplayLayoutFooterLabel(true);
					SpreadSheetComponent<IMultipleRowDataProvider> notUpdatedListComponent =	
						new SpreadSheetComponent<IMultipleRowDataProvider>(notUpdatedListLayout, provider4);
					orderedComponents.add(notUpdatedListComponent);
				}
				try {
					// The result is set only when this call returns normally; an exception thrown
					// here skips the final progress update below.
					this.result = generator.generateAndFinalize(orderedComponents);
					generator = null;
				} finally {
					generator = null;
				}
			}
			{
				// Progress reaches 100 only on success; after a caught failure it stays at
				// whatever value was last reported.
				if (progressStatus != null) {
					progressStatus.setCurrentProgress(String.valueOf(100));
					progressStatus.setMinorStatus(CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_REPORT_GENERATED", activeLocaleCode));
				}
			}
			
		} catch (IOException e) {
			logger.error("ERROR: While generating spreadsheet for GSRRequest=" + wrapper.getRequest().dateAdded() + ", " + wrapper.getRequest().findText(), e);
			this.exception = e;
		} catch (CVDatabaseException e) {	
			logger.error("ERROR while generating spreadsheet for GSRRequest=" + wrapper.getRequest().dateAdded() + ", " + wrapper.getRequest().findText(), e);
			this.exception = e;
		} finally {
			generator = null;
		}
		// This end message is logged after failures too, because the caught exceptions are stored,
		// not rethrown.
		if (logger.isDebugEnabled()) {
			logger.debug("END:  generateSpreadSheet: GSRRequest=" + wrapper.getRequest().dateAdded() + ", " + wrapper.getRequest().findText());
		}
	}
	/**
	 * Throws unless a result exists and no failure was recorded; if neither is set, for instance
	 * when run() has not finished, the ExecutionException has a null cause.
	 */
	@Override
	public SpreadSheetDetails get() throws ExecutionException {
		if (this.exception == null &&  this.result != null) {
			return result;
		}
		throw new ExecutionException("ERROR: While generating spreadsheet!", exception);
	}
	/**
	 * Can be set only once and must be set before run() for the initial loading status to be
	 * reported; passing null leaves the field unset, so a later call is still accepted.
	 */
	public void setProgressStatus(IProgressStatus progressStatus) {
		if (this.progressStatus != null) {
			throw new IllegalStateException("ERROR: progressStatus is already set!");
		}
		this.progressStatus = progressStatus;
	}
}
