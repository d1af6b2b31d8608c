/*
 * Bulk change of the display start date, following the same path as the end date change. The
 * timestamp given at construction is written by change. The shared base class then republishes the
 * version or sends it to workflow, but only when change reports a modification.
 */
package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVMailInfo;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Bulk change of the display start date ("display on"/"remove on") of the selected records.
 */
public class ChangeStartDateBulkUpdate extends AbstractContentChangeBulkUpdate
{
	private final NSTimestamp newStartDate;

	public ChangeStartDateBulkUpdate(BulkUpdateRequest request, EOEditingContext ec, NSTimestamp newStartDate, boolean inPlaceEditing,
			ContentChannel schemaOwner, CVMailInfo mailInfo, Site activeSite, UserInformation activeUser,
			NSArray<Locale> selectedLocales, CVServerConnectionInfo stagingConnectionInfo,
			CVServerConnectionInfo liveConnectionInfo, CVConfigurationManager configManager)
	{
		super(request, ec, schemaOwner, activeSite, activeUser, selectedLocales, mailInfo, stagingConnectionInfo,
				liveConnectionInfo, inPlaceEditing, configManager);
		this.newStartDate = newStartDate;
	}

	@Override
	public void validateArguments()
	{
		super.validateArguments();
		// Rejecting a null date here keeps change from calling equals on null.
		require(newStartDate, "new display start date");
	}

	@Override
	protected boolean change(ContentText contentText)
	{
		// An equal start date leaves the version untouched and returns false. Only versions that
		// really changed are republished or get a workflow task, and other locales left unchanged
		// land in column 1 of their counters.
		if (newStartDate.equals(contentText.displayStartDate()))
			return false;
		contentText.setDisplayStartDate(newStartDate);
		return true;
	}
}
