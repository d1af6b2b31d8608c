/*
 * Bulk change of the records' views, stored as Site objects in a to-many relationship under
 * ContentText.viewsKey(). It uses the same remove-then-add logic through changeToMany as the
 * category change. The shared base class then republishes each modified version or sends it to
 * workflow.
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

/**
 * Bulk change of the views of the selected records: removes some and adds others.
 */
public class ChangeViewsBulkUpdate extends AbstractContentChangeBulkUpdate
{
	private final NSArray<Site> viewsToRemove;
	private final NSArray<Site> viewsToAdd;

	public ChangeViewsBulkUpdate(BulkUpdateRequest request, EOEditingContext ec, ContentChannel schemaOwner,
			NSArray<Site> viewsToRemove, NSArray<Site> viewsToAdd, Site activeSite, UserInformation activeUser,
			NSArray<Locale> selectedLocales, CVMailInfo mailInfo, CVServerConnectionInfo stagingConnectionInfo,
			CVServerConnectionInfo liveConnectionInfo, boolean inPlaceEditing, CVConfigurationManager configManager)
	{
		super(request, ec, schemaOwner, activeSite, activeUser, selectedLocales, mailInfo, stagingConnectionInfo,
				liveConnectionInfo, inPlaceEditing, configManager);
		// Empty arrays replace nulls, so the count checks and changeToMany loops need no null
		// test.
		this.viewsToRemove = (viewsToRemove == null ? NSArray.EmptyArray : viewsToRemove);
		this.viewsToAdd = (viewsToAdd == null ? NSArray.EmptyArray : viewsToAdd);
	}

	@Override
	public void validateArguments()
	{
		super.validateArguments();
		// A request with nothing to remove and nothing to add is refused before any record is
		// processed.
		if (viewsToRemove.count() == 0 && viewsToAdd.count() == 0)
			throw new IllegalArgumentException("Bulk update argument missing: views to add or remove");
	}

	@Override
	protected boolean change(ContentText contentText)
	{
		// Views in both lists end up attached, because removal runs first. The method returns
		// false when every requested view is already in place and every removed view is already
		// absent.
		return changeToMany(contentText, ContentText.viewsKey(), viewsToRemove, viewsToAdd);
	}
}
