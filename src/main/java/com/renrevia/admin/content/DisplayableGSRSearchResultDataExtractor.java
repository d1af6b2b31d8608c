package com.renrevia.admin.content;

import com.renrevia.model.IContentText;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.spreadsheet.IDataExtractor;

/******************************************************************************
 * The <code>DisplayableGSRSearchResultDataExtractor</code> extracts spreadsheet data for the search results section of the Global Search and Replace results.
 *
 * <b>DisplayableGSRSearchResultDataExtractor</b><br>
 *
 ******************************************************************************/
public class DisplayableGSRSearchResultDataExtractor implements IDataExtractor<DisplayableGSRSearchResult>
{
	/*
	 * **************************************** Instance Variables
	 *****************************************/
	private String activeLocaleCode; // should never be null
	private TokenScanner tokenScanner; // should never be null

	/*******************************************************************************
	 * Instantiates a new DisplayableGSRSearchResultDataExtractor object with the given parameters.
	 *
	 * @param activeLocaleCode
	 *            - The user's current locale
	 * @param tokenScanner
	 *            - A token scanner applied to the master identifiers
	 ******************************************************************************/
	public DisplayableGSRSearchResultDataExtractor(String activeLocaleCode, TokenScanner tokenScanner)
	{
		super();
		// Both arguments are checked here, so the header, label and row methods can use them
		// without null checks; a null fails at construction instead of while a sheet is being
		// built.
		if(activeLocaleCode == null)
		{
			throw new IllegalArgumentException("ERROR: activeLocaleCode cannot be null.");
		}
		if(tokenScanner == null)
		{
			throw new IllegalArgumentException("ERROR: tokenScanner cannot be null.");
		}
		this.activeLocaleCode = activeLocaleCode;
		this.tokenScanner = tokenScanner;
	}

	/*******************************************************************************
	 * Gets the column headers localized for the active Locale.
	 *
	 * @return the localized column headers.
	 ******************************************************************************/
	public String[] getColumnHeaders()
	{
		// These six headers put channel first and master identifier before version, an order
		// different from the doc detail sheet. The order must match the cells built in getData.
		String[] headers =
		{
			CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_CHANNEL", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("DOCID", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("MASTER_IDENTIFIER", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("SITEWIDE_VERSION", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("STATUS", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("WORKFLOW", activeLocaleCode),
		};
		return headers;
	}

	/*******************************************************************************
	 * Gets the search results Header Label corresponding to the active Locale.
	 *
	 * @return the search results Header Label corresponding to the active Locale.
	 ******************************************************************************/
	public String getGSRSearchResultsHeaderLabel()
	{
		return CVLocalizedResourceManager.getLocalizedResource("GSR_EXCEL_SPREADSHEET_SELECTED_DOCUMENTS_TO_UPDATE_HEADER", activeLocaleCode);
	}

	/*******************************************************************************
	 * Gets the localized resource string specific to the given status.
	 *
	 * @param docStatus
	 * 			the given IContentText.Status.
	 * @return		the localized resource string specific to the given status.
	 ******************************************************************************/
	String getLocalizedResourceForDocStatus(IContentText.Status docStatus)
	{
		String rv = "";
		// A null status gives an empty cell instead of being passed to ContentStatus.
		if (docStatus != null)
		{
			rv = ContentStatus.getLocalizedStatus(docStatus, this.activeLocaleCode);
		}
		return rv;
	}

	/*******************************************************************************
	 * Retrieves the pertinent data from a DisplayableGSRSearchResult into an array of Strings.
	 *
	 * @param displayableGSRSearchResultObject
	 *            - A DisplayableGSRSearchResult for which GSR replacements have been previewed or processed.
	 * @return the pertinent data retrieved from the DisplayableGSRSearchResult
	 ******************************************************************************/
	@Override
	public String[] getData(DisplayableGSRSearchResult displayableGSRSearchResultObject)
	{
		// The cell order matches getColumnHeaders. Only the master identifiers pass through the
		// token scanner; other null values become null cells, and a null result object throws
		// NullPointerException.
		String[] row =
		{
			displayableGSRSearchResultObject.channelName(),
			displayableGSRSearchResultObject.documentID(),
			this.tokenScanner.scanForTokens(displayableGSRSearchResultObject.indexMasterIdentifiers()),
			displayableGSRSearchResultObject.version(),
			getLocalizedResourceForDocStatus(displayableGSRSearchResultObject.docStatus()),
			displayableGSRSearchResultObject.workflowStepName(),
		};
		return row;
	}

}
