/*
 * Builds a one-sheet spreadsheet of the stored search results for one session and instance, meant
 * to run as a background task whose outcome is read through get(). run() first binds the token
 * scanner to a fresh editing context and then generates the workbook. Failures are caught and kept
 * in the exception field instead of being thrown, and get() turns either a recorded failure or a
 * missing result into an ExecutionException. An optional progress listener must be attached
 * through setProgressStatus before run() for it to receive the loading and generation status
 * updates.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.spreadsheet.AbstractSpreadSheetGenerator;
import com.renrevia.services.spreadsheet.HorizontalTableWithHeader;
import com.renrevia.services.spreadsheet.IDataProvider;
import com.renrevia.services.spreadsheet.IMultipleRowDataProvider;
import com.renrevia.services.spreadsheet.MultipleRowDataProvider;
import com.renrevia.services.spreadsheet.SpreadSheetComponent;
import com.renrevia.services.spreadsheet.SpreadSheetDetails;
import com.webobjects.eocontrol.EOEditingContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class GSRReplaceOptionsSpreadSheetBuilder implements BackgroundThread.IRunnableFuture<SpreadSheetDetails>
{
   private static Logger logger = Logger.getLogger(GSRReplaceOptionsSpreadSheetBuilder.class);

   /**
    * Set when generation fails; together with result, it carries the outcome from run() to get().
    */
   private Exception exception;
   private SpreadSheetDetails result;

   private String sessionID;
   private int instanceNumber;
   private String activeLocaleCode;
   private TokenScanner tokenScanner;
   /**
    * Stays null unless setProgressStatus was called, and every status update below checks for
    * that.
    */
   private IProgressStatus progressStatus;

   /**
    * The scanner must not be initialized yet, because run() initializes it with its own editing
    * context; only the locale code is kept, not the Locale object.
    */
   public GSRReplaceOptionsSpreadSheetBuilder(String sessionID, int instanceNumber, Locale activeLocale, TokenScanner unInitializedTokenScanner)
   {
      if(unInitializedTokenScanner == null) {
         throw new IllegalArgumentException("ERROR: unInitializedTokenScanner cannot be null!");
      }
      if(unInitializedTokenScanner.isInitialized()) {
         throw new IllegalStateException("ERROR: Cannot handle a TokenScanner initialized with a different EOEditingContext!");
      }

      if(activeLocale == null) {
         throw new IllegalArgumentException("ERROR: activeLocale cannot be null.");
      }
      if(sessionID == null) {
         throw new IllegalArgumentException("ERROR: sessionID cannot be null.");
      }

      this.sessionID = sessionID;
      this.instanceNumber = instanceNumber;
      this.activeLocaleCode = activeLocale.localeCode();
      this.tokenScanner = unInitializedTokenScanner;
   }

   @Override
   public void run()
   {
      // Generation happens only when no failure has been recorded.
      initialize();
      if(exception == null) {
         generateSpreadSheet();
      }
   }//end run()

   private void initialize()
   {
      // A new editing context is created on each call and passed only to the token scanner.
      EOEditingContext ec = EOFactory.editingContext();
      if(progressStatus != null)  {
         String minorStatus = CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_LOADING_REQUIRED_DATA", activeLocaleCode);
         String majorStatus = CVLocalizedResourceManager.getLocalizedResource("EXPORTDATA_PAGE_TITLE", activeLocaleCode);

         progressStatus.setMajorStatus(majorStatus);
         progressStatus.setMinorStatus(minorStatus);
         // The total is 100, so the later current-progress values of 1 and 100 act as a
         // percentage.
         progressStatus.setTotalProgress("100");
      }

      tokenScanner.initialize(ec);
   }//end initialize(...)

   /**
    * Errors are logged and stored in exception rather than thrown, so callers learn of them only
    * through get().
    */
   public void generateSpreadSheet()
   {
      AbstractSpreadSheetGenerator generator = null;
      
      if(progressStatus != null) {
         String minorStatus = CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_STARTING_REPORT_GENERATION", activeLocaleCode);
         
         progressStatus.setMinorStatus(minorStatus);
         progressStatus.setCurrentProgress("1");
      }

      try
      {
         List<SpreadSheetComponent<? extends IDataProvider>> orderedComponents = new ArrayList<SpreadSheetComponent<? extends IDataProvider>>();

         String workbookName = "GFR";
         String sheetName = "SelectedDocsToUpdate";

         List<DisplayableGSRSearchResult> displayableGSRSearchResults = GSRReplaceOptions.displayableGSRSearchResults(sessionID, instanceNumber, activeLocaleCode);

         //50 extra rows on top of the search results
         int maxRowsOfDataExpected = displayableGSRSearchResults.size() + 50;

         generator = AbstractSpreadSheetGenerator.newGenerator(workbookName, sheetName, maxRowsOfDataExpected);
         // The generator reports its own progress to the same listener, which may be null here.
         generator.getSpreadSheetProgressStatus().setProgressListener(progressStatus);
         DisplayableGSRSearchResultDataExtractor docDetailDataExtractor = new DisplayableGSRSearchResultDataExtractor(activeLocaleCode, tokenScanner);
         //Add each spread sheet component in the order we want...
         MultipleRowDataProvider provider = new MultipleRowDataProvider(docDetailDataExtractor.getColumnHeaders(), docDetailDataExtractor.getGSRSearchResultsHeaderLabel(),
               "", docDetailDataExtractor, displayableGSRSearchResults);
         HorizontalTableWithHeader gsrSearchResultListLayout = generator.newHorizontalTableWithHeader();
         gsrSearchResultListLayout.setDisplayLayoutHeaderLabel(true);
         gsrSearchResultListLayout.setDisplayLayoutFooterLabel(false); //we don't add this currently
         @SuppressWarnings("unchecked")
         SpreadSheetComponent<IMultipleRowDataProvider> gsrSearchResultListComponent = new SpreadSheetComponent(gsrSearchResultListLayout, provider);
         orderedComponents.add(gsrSearchResultListComponent);

         try
         {
            //Generate the spread sheet...
            result = generator.generateAndFinalize(orderedComponents);
            generator = null;
         }
         catch (IOException e)
         {
            logger.error(e, e);
            exception = e;
         }
         finally {
            generator = null;
         }

         if(progressStatus != null)  {
            progressStatus.setCurrentProgress(String.valueOf(100));//we are at the end currently
            progressStatus.setMinorStatus(CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_REPORT_GENERATED", activeLocaleCode));
         }
      }
      catch (CVDatabaseException e)
      {
         logger.error(e, e);
         exception = e;
      }
      finally {
         generator = null;
      }
   }//end generateSpreadSheet()

   @Override
   public SpreadSheetDetails get() throws ExecutionException
   {
      // Throws when run() failed, and also when it has not finished or has not run yet, since
      // result is then still null; in that case the cause is null.
      if(exception != null || result == null)  {
         throw new ExecutionException("ERROR: While generating spreadsheet!", exception);
      }

      return result;
   }//end get()

   public void setProgressStatus(IProgressStatus progressStatus)
   {
      // Allowed only once: a second non-null assignment throws, even with the same object, while
      // an earlier null argument leaves it settable.
      if(this.progressStatus != null) {
         throw new IllegalStateException("ERROR: progressStatus is already set!");
      }
      this.progressStatus = progressStatus;
   }
}//end class GSRReplaceOptionsSpreadSheetBuilder
