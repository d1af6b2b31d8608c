/*
 * Builds a one-sheet spreadsheet listing selected ContentText records as a background task. The
 * constructor captures the inputs. run() then loads the locale, the records and the token scanner
 * on one fresh editing context, and feeds them to a spreadsheet generator; get() hands back the
 * outcome. Caught errors are kept in a field rather than thrown, so get() is where callers learn
 * of a failure. A progress listener must be set through setProgressStatus before run() for the
 * loading and completion updates to reach it.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentText;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.spreadsheet.AbstractSpreadSheetGenerator;
import com.renrevia.services.spreadsheet.IDataProvider;
import com.renrevia.services.spreadsheet.IMultipleRowDataProvider;
import com.renrevia.services.spreadsheet.MultipleRowDataProvider;
import com.renrevia.services.spreadsheet.SpreadSheetComponent;
import com.renrevia.services.spreadsheet.SpreadSheetDetails;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class ContentTextSpreadSheetBuilder implements BackgroundThread.IRunnableFuture<SpreadSheetDetails> {

	private static Logger logger = Logger.getLogger(ContentTextSpreadSheetBuilder.class);

	private String sheetName;

	private String activeLocaleCode;

	/**
	 * Checked as non-empty in the constructor and resolved to ContentText records in initialize().
	 */
	private NSArray<String> contentTextGUIDs;

	/**
	 * Must arrive uninitialized, because initialize() binds it to the same editing context used to
	 * fetch the records.
	 */
	private TokenScanner tokenScanner;

	private IProgressStatus progressStatus;

	private Locale activeLocale;

	/**
	 * Stays null until initialize() succeeds, which also makes it the guard against a second
	 * initialization.
	 */
	private List<ContentText> list;

	/**
	 * Holds the caught CVDatabaseException or IOException; run() skips generation when it is set,
	 * and get() wraps it.
	 */
	private Exception exception;

	private SpreadSheetDetails result;

	public ContentTextSpreadSheetBuilder(String sheetName, String activeLocaleCode, NSArray<String> contentTextGUIDs, TokenScanner unInitializedTokenScanner) {
		if (sheetName == null) {
			throw new IllegalArgumentException("ERROR: sheetName cannot be null.");
		}
		if (activeLocaleCode == null) {
			throw new IllegalArgumentException("ERROR: activeLocaleCode cannot be null.");
		}
		if (contentTextGUIDs == null || contentTextGUIDs.isEmpty()) {
			throw new IllegalArgumentException("ERROR: contentTextGUIDs cannot be null or empty.");
		}
		// The scanner is initialized later with the editing context created inside initialize(),
		// so one already bound to another context is rejected here.
		if (unInitializedTokenScanner == null) {
			throw new IllegalArgumentException("ERROR: unInitializedTokenScanner cannot be null!");
		} else if (unInitializedTokenScanner.isInitialized()) {
			throw new IllegalStateException("ERROR: Cannot handle a TokenScanner initialized with a different EOEditingContext!");
		}
		this.sheetName = sheetName;
		this.activeLocaleCode = activeLocaleCode;
		this.contentTextGUIDs = contentTextGUIDs;
		this.tokenScanner = unInitializedTokenScanner;
	}

	/**
	 * Must run on the worker thread before generateSpreadSheet(), which reads activeLocale and
	 * list without checking them.
	 */
	private void initialize() {
		if (list != null) {
			throw new IllegalArgumentException("ERROR: Already initialized.");
		}
		try {
			// Common EOEditingContext for this Thread
			EOEditingContext ec = EOFactory.editingContext();

			// Initialize activeLocale once
			this.activeLocale = Locale.localeForLocaleCode(ec, this.activeLocaleCode);

			if (progressStatus != null) {
				String minorStatus = CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_LOADING_REQUIRED_DATA", activeLocale.localeCode());
				String majorStatus = CVLocalizedResourceManager.getLocalizedResource("EXPORTDATA_PAGE_TITLE", activeLocale.localeCode());
				progressStatus.setMajorStatus(majorStatus);
				progressStatus.setMinorStatus(minorStatus);
				progressStatus.setTotalProgress("100");
				progressStatus.setCurrentProgress("0");
			}

			// Retrieve List Of ContentText using contentTextGUIDs
			NSArray<? extends AbstractEO> array = AbstractEO.objectsForIDs(ec, ContentText.eoEntityName(), this.contentTextGUIDs);
			NSMutableArray<ContentText> contentTextList = new NSMutableArray<ContentText>();
			// Any fetched object that is not a ContentText aborts with IllegalArgumentException,
			// which is not caught here and so propagates out of run().
			for (Iterator iterator = array.iterator(); iterator.hasNext();) {
				AbstractEO o = (AbstractEO) iterator.next();
				if (o instanceof ContentText) {
					ContentText ct = (ContentText) o;
					contentTextList.add(ct);
				} else {
					throw new IllegalArgumentException("ERROR: Object [" + o + "] is not an instanceof ContentText!");
				}
			}
			this.list = contentTextList;

			// Initialize TokenScanner using this ec
			tokenScanner.initialize(ec);
		} catch (CVDatabaseException e) {
			logger.error("ERROR: While retrieving activeLocale by activeLocaleCode:" + activeLocaleCode + " and ContentText List by IDs: {" + contentTextGUIDs + "}", e);
			this.exception = e;
		}
	}

	@Override
	public void run() {
		initialize();
		if (exception == null) {
			generateSpreadSheet();
		}
	}

	public void generateSpreadSheet() {
		AbstractSpreadSheetGenerator generator = null;
		if (this.progressStatus != null) {
			String minorStatus = CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_STARTING_REPORT_GENERATION", activeLocale.localeCode());
			progressStatus.setMinorStatus(minorStatus);
			progressStatus.setCurrentProgress("1");
		}
		try {
			String workbookName = "ContentList";

			ContentTextDataExtractor contentTextDataExtractor = new ContentTextDataExtractor(activeLocale, tokenScanner);

			// One row per ContentText plus the header row
			int maxRowsOfDataExpected = list.size() + 1;

			// With three GUIDs that all resolve to ContentText records, list.size() is 3 and the
			// generator is sized for 4 rows.
			generator = AbstractSpreadSheetGenerator.newGenerator(workbookName, sheetName, maxRowsOfDataExpected);
			// The generator reports its own progress to the same listener; around it this class
			// sets progress to 0 after loading, 1 at the start and 100 once the workbook is
			// finalized.
			generator.getSpreadSheetProgressStatus().setProgressListener(this.progressStatus);

			List<SpreadSheetComponent<? extends IDataProvider>> orderedComponents = new ArrayList<SpreadSheetComponent<? extends IDataProvider>>();

			// The extractor supplies the header row, and one data row of cell values for each
			// ContentText in list.
			MultipleRowDataProvider provider = new MultipleRowDataProvider(contentTextDataExtractor.getHeaders(), contentTextDataExtractor, list);
			SpreadSheetComponent<IMultipleRowDataProvider> component = new SpreadSheetComponent<IMultipleRowDataProvider>(generator.newHorizontalTableWithHeader(), provider);

			orderedComponents.add(component);

			result = generator.generateAndFinalize(orderedComponents);

			if (progressStatus != null) {
				progressStatus.setCurrentProgress(String.valueOf(100));
				progressStatus.setMinorStatus(CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_REPORT_GENERATED", activeLocale.localeCode()));
			}
		} catch (IOException e) {
			logger.error("ERROR: While generating spreadsheet using " + generator + " to export ContentList", e);
			exception = e;
		} finally {
			generator = null;
		}
	}

	@Override
	public SpreadSheetDetails get() throws ExecutionException {
		// A null result with no exception, as when run() was never called, still throws, with a
		// null cause.
		if (exception != null || result == null) {
			throw new ExecutionException("ERROR: While generating spreadsheet!", exception);
		}
		return result;
	}

	/**
	 * Accepts one listener only; a second call throws, while passing null first leaves the field
	 * unset and allows another call.
	 */
	public void setProgressStatus(IProgressStatus progressStatus) {
		if (this.progressStatus != null) {
			throw new IllegalStateException("ERROR: progressStatus is already set!");
		}
		this.progressStatus = progressStatus;
	}

}
