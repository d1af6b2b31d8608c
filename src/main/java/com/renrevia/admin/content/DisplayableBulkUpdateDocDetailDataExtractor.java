package com.renrevia.admin.content;

import com.renrevia.model.BulkUpdateDocDetail;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.spreadsheet.IDataExtractor;

/******************************************************************************
 * The <code>DisplayableBulkUpdateDocDetailDataExtractor</code> extracts spreadsheet data from
 * DisplayableBulkUpdateDocDetail objects.
 *
 ******************************************************************************/
public class DisplayableBulkUpdateDocDetailDataExtractor implements IDataExtractor<DisplayableBulkUpdateDocDetail>
{
	/*
	 * **************************************** Instance Variables
	 *****************************************/
	private String activeLocaleCode; // should never be null
	private TokenScanner tokenScanner; // should never be null

	/*******************************************************************************
	 * Instantiates a new <code>DisplayableBulkUpdateDocDetailDataExtractor</code> object with the given parameters.
	 * @param activeLocaleCode - The user's current locale
	 * @param tokenScanner - A token scanner applied to the master identifiers
	 ******************************************************************************/
	public DisplayableBulkUpdateDocDetailDataExtractor(String activeLocaleCode, TokenScanner tokenScanner)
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
		// The order of these ten headers must match the ten cells built in getData, or values land
		// under the wrong column.
		String[] headers =
		{
			CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_DOCUMENTID", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("SITEWIDE_LOCALE_LABEL", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("SITEWIDE_VERSION", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("MASTER_IDENTIFIER", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("WORKFLOW", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_STATUS_LABEL", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_OWNER", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_DISPLAY_START_DATE", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_DISPLAY_END_DATE", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_ADDITIONAL_INFORMATION", activeLocaleCode) };
		return headers;
	}

	/*******************************************************************************
	 * Gets the Updated Section Header Label corresponding to the active Locale.
	 *
	 * @return the Updated Section Header Label corresponding to the active Locale.
	 ******************************************************************************/
	public String getUpdatedSectionHeaderLabel()
	{
		return CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_UPDATED", activeLocaleCode);
	}

	/*******************************************************************************
	 * Gets the Error Section Header Label corresponding to the active Locale.
	 *
	 * @return the Error Section Header Label corresponding to the active Locale.
	 ******************************************************************************/
	public String getErrorSectionHeaderLabel()
	{
		return CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_WITH_ERRORS", activeLocaleCode);
	}

	/*******************************************************************************
	 * Gets the Skipped Section Header Label corresponding to the active Locale.
	 *
	 * @return the Skipped Section Header Label corresponding to the active Locale.
	 ******************************************************************************/
	public String getSkippedSectionHeaderLabel()
	{
		return CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_SKIPPED", activeLocaleCode);
	}

	/*******************************************************************************
	 * Gets the Missing Section Header Label corresponding to the active Locale.
	 *
	 * @return the Missing Section Header Label corresponding to the active Locale.
	 ******************************************************************************/
	public String getMissingSectionHeaderLabel()
	{
		return CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_MISSING_DOCUMENTS_IN_SELECTED_LOCALES_LABEL", activeLocaleCode);
	}

	/*******************************************************************************
	 * Returns a string indicating the reason for error, warning, or skipped status.
	 *
	 * @param updateStatus - The given update status
	 * @return the localized reason, or an empty string
	 ******************************************************************************/
	private String errorReason(BulkUpdateDocDetail.UpdateStatus updateStatus)
	{
		String rv = "";
		// A null status gives an empty cell. A status with no error, skip or warning also falls
		// through to the empty string.
		if (updateStatus == null)
		{
			rv = "";
		}
		else if (updateStatus.hasError()||updateStatus.isSkipped()||updateStatus.hasWarning())
		{
			// The key is built from the status's toString, so a status whose name is X reads
			// "BULKUPDATE_STATUS_X". Every status that has an error, is skipped or has a warning
			// needs a matching resource key.
			rv = CVLocalizedResourceManager.getLocalizedResource("BULKUPDATE_STATUS_" + updateStatus.toString(), this.activeLocaleCode);
		}
		return rv;
	}

	/*******************************************************************************
	 * Retrieve the pertinent data from a DisplayableBulkUpdateDocDetail into an array of Strings.
	 *
	 * @param displayableBulkUpdateDocDetailObject - A DisplayableBulkUpdateDocDetail which has undergone a bulk update
	 * @return the pertinent data retrieved from the DisplayableBulkUpdateDocDetail
	 ******************************************************************************/
	@Override
	public String[] getData(DisplayableBulkUpdateDocDetail displayableBulkUpdateDocDetailObject)
	{
		// The cell order matches getColumnHeaders. Only the master identifier passes through the
		// token scanner; the other values are copied as returned, so a null getter result gives a
		// null cell. A null detail object throws NullPointerException.
		String[] row =
		{
			displayableBulkUpdateDocDetailObject.getDocumentId(),
			displayableBulkUpdateDocDetailObject.getLocale(),
			displayableBulkUpdateDocDetailObject.getVersion(),
			this.tokenScanner.scanForTokens(displayableBulkUpdateDocDetailObject.getMasterIdentifier()),
			displayableBulkUpdateDocDetailObject.getWorkflow(),
			displayableBulkUpdateDocDetailObject.getDocumentStatus(),
			displayableBulkUpdateDocDetailObject.getOwner(),
			displayableBulkUpdateDocDetailObject.getStartDate(),
			displayableBulkUpdateDocDetailObject.getEndDate(),
			this.errorReason(displayableBulkUpdateDocDetailObject.updateStatus()),
		};
		return row;
	}
}
