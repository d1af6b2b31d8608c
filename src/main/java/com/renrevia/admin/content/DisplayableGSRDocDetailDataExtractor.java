package com.renrevia.admin.content;

import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.GSRDocDetail;
import com.renrevia.model.IContentText;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.spreadsheet.IDataExtractor;

/******************************************************************************
 * The <code>DisplayableGSRDocDetailDataExtractor</code> extracts spreadsheet data for the doc detail section of the Global Search and Replace results.
 *
 * <b>DisplayableGSRDocDetailDataExtractor</b><br>
 *
 ******************************************************************************/
public class DisplayableGSRDocDetailDataExtractor implements IDataExtractor<DisplayableGSRDocDetail>
{
	/*
	 * **************************************** Instance Variables
	 *****************************************/
	private String activeLocaleCode; // should never be null
	private TokenScanner tokenScanner; // should never be null

	/*******************************************************************************
	 * Instantiates a new DisplayableGSRDocDetailDataExtractor object with the given parameters.
	 *
	 * @param activeLocaleCode
	 *            - The user's current locale
	 * @param tokenScanner
	 *            - A token scanner applied to the master identifiers
	 ******************************************************************************/
	public DisplayableGSRDocDetailDataExtractor(String activeLocaleCode, TokenScanner tokenScanner)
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
		// The order of these eleven headers must match the eleven cells built in getData. The
		// updated and published columns sit just before the reason column.
		String[] headers =
		{
			CVLocalizedResourceManager.getLocalizedResource("DOCID", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("SITEWIDE_LOCALE_LABEL", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("SITEWIDE_VERSION", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("MASTER_IDENTIFIER", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("STATUS", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_CHANNEL", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("WORKFLOW", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("GSR_NUM_REPLACEMENTS", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_UPDATED", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_PUBLISHED_LABEL", activeLocaleCode),
			CVLocalizedResourceManager.getLocalizedResource("GSR_REASON_FOR_NOT_UPDATING", activeLocaleCode),
		};
		return headers;
	}

	/*******************************************************************************
	 * Gets the "Published" Section Header Label corresponding to the active Locale.
	 *
	 * @return the "Published" Section Header Label corresponding to the active Locale.
	 ******************************************************************************/
	public String getPublishedSectionHeaderLabel()
	{
		return CVLocalizedResourceManager.getLocalizedResource("GSR_UPDATED_AND_PUBLISHED_LABEL", activeLocaleCode);
	}

	/*******************************************************************************
	 * Gets the "Updated" Section Header Label corresponding to the active Locale.
	 *
	 * @return the "Updated" Section Header Label corresponding to the active Locale.
	 ******************************************************************************/
	public String getUpdatedSectionHeaderLabel()
	{
		return CVLocalizedResourceManager.getLocalizedResource("GSR_UPDATED_ONLY_LABEL", activeLocaleCode);
	}

	/*******************************************************************************
	 * Gets the "Not Updated" Section Header Label corresponding to the active Locale.
	 *
	 * @return the "Not Updated" Section Header Label corresponding to the active Locale.
	 ******************************************************************************/
	public String getErrorSectionHeaderLabel()
	{
		return CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_NOT_UPDATED", activeLocaleCode);
	}

	/*******************************************************************************
	 * Gets the "To Process" Section Header Label corresponding to the active Locale.
	 *
	 * @return the "To Process" Section Header Label corresponding to the active Locale.
	 ******************************************************************************/
	public String getToProcessSectionHeaderLabel()
	{
		return CVLocalizedResourceManager.getLocalizedResource("SITE_WIDE_TO_PROCESS", activeLocaleCode);
	}

	/*******************************************************************************
	 * Gets the localized resource string specific to the given IContentText.Status.
	 *
	 * @param docStatus
	 * 			the given IContentText.Status.
	 * @return		the localized resource string specific to the given IContentText.Status.
	 ******************************************************************************/
	String getLocalizedResource(IContentText.Status docStatus)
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
	 * Determines whether a Yes or No should be displayed (in the "Updated" column) for this Replace Status.
	 *
	 * @param replaceStatus
	 *            - The given Replace Status
	 * @return a yes/no String
	 ******************************************************************************/
	String isUpdated(GSRDocDetail.ReplaceStatus replaceStatus)
	{
		boolean isUpdated = false;
		// A null replace status counts as not updated, so the cell shows the same string as a
		// status that did not update, not a blank.
		isUpdated = (replaceStatus != null && replaceStatus.isUpdated());
		return StringUtils.getYesNoString(isUpdated);
	}

	/*******************************************************************************
	 * Determines whether a Yes or No should be displayed (in the "Published" column) for this Replace Status.
	 *
	 * @param replaceStatus
	 *            - The given Replace Status
	 * @return a yes/no String
	 ******************************************************************************/
	String isPublished(GSRDocDetail.ReplaceStatus replaceStatus)
	{
		boolean isPublished = false;
		// A null replace status counts as not published, so the cell shows the same string as an
		// unpublished status, not a blank.
		isPublished = (replaceStatus != null && replaceStatus.isPublished());
		return StringUtils.getYesNoString(isPublished);
	}

	/*******************************************************************************
	 * Returns a string indicating the reason for error or "Pending" status.
	 *
	 * @param replaceStatus
	 *            - The given Replace Status
	 * @return a String containing the reason for error (or Pending) status
	 ******************************************************************************/
	String errorReason(GSRDocDetail.ReplaceStatus replaceStatus)
	{
		String rv = "";
		// A null status gives an empty reason. Statuses that are neither PENDING nor in error,
		// such as successful ones, also fall through to the empty string.
		if (replaceStatus == null)
		{
			rv = "";
		}
		else if (replaceStatus == GSRDocDetail.ReplaceStatus.PENDING || replaceStatus.hasError())
		{
			// The key is built from the status's toString; with the enum's default toString,
			// PENDING reads "GSR_REPLACE_STATUS_PENDING". Every error status needs a matching
			// resource key.
			rv = CVLocalizedResourceManager.getLocalizedResource("GSR_REPLACE_STATUS_" + replaceStatus.toString(), this.activeLocaleCode);
		}
		return rv;
	}

	/*******************************************************************************
	 * Retrieves the pertinent data from a DisplayableGSRDocDetail into an array of Strings.
	 *
	 * @param displayableGSRDocDetailObject
	 *            - A DisplayableGSRDocDetail for which GSR replacements have been previewed or processed
	 * @return the pertinent data retrieved from the DisplayableGSRDocDetail
	 ******************************************************************************/
	@Override
	public String[] getData(DisplayableGSRDocDetail displayableGSRDocDetailObject)
	{
		// The cell order matches getColumnHeaders. A null replacement count gives an empty cell,
		// while zero gives "0". The updated, published and reason cells are all derived from the
		// same replaceStatus. Only the master identifiers pass through the token scanner; a null
		// detail object throws NullPointerException.
		String[] row =
		{
			displayableGSRDocDetailObject.documentID(),
			displayableGSRDocDetailObject.localeName(),
			displayableGSRDocDetailObject.version(),
			this.tokenScanner.scanForTokens(displayableGSRDocDetailObject.indexMasterIdentifiers()),
			getLocalizedResource(displayableGSRDocDetailObject.docStatus()),
			displayableGSRDocDetailObject.channelName(),
			displayableGSRDocDetailObject.workflowStepName(),
			(displayableGSRDocDetailObject.numReplacements() != null ? String.valueOf(displayableGSRDocDetailObject.numReplacements()) : ""),
			isUpdated(displayableGSRDocDetailObject.replaceStatus()),
			isPublished(displayableGSRDocDetailObject.replaceStatus()),
			errorReason(displayableGSRDocDetailObject.replaceStatus()),
		};
		return row;
	}

}
