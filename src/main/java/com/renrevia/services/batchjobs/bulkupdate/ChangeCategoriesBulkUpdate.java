/*
 * Bulk change of the records' "categories" to-many relationship. The tags to remove and add are
 * fixed at construction. The shared base class calls change on each selected version, and
 * republishes or sends to workflow only the versions that change reports as modified.
 */
package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVMailInfo;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Bulk change of the categorys of the selected records: removes some and adds others.
 */
public class ChangeCategoriesBulkUpdate extends AbstractContentChangeBulkUpdate
{
	private final NSArray<Tag> tagsToRemove;
	private final NSArray<Tag> tagsToAdd;

	public ChangeCategoriesBulkUpdate(BulkUpdateRequest request, EOEditingContext ec, ContentChannel schemaOwner,
			NSArray<Tag> tagsToRemove, NSArray<Tag> tagsToAdd, Site activeSite, UserInformation activeUser,
			NSArray<Locale> selectedLocales, CVMailInfo mailInfo, CVServerConnectionInfo stagingConnectionInfo,
			CVServerConnectionInfo liveConnectionInfo, boolean inPlaceEditing, CVConfigurationManager configManager)
	{
		super(request, ec, schemaOwner, activeSite, activeUser, selectedLocales, mailInfo, stagingConnectionInfo,
				liveConnectionInfo, inPlaceEditing, configManager);
		// Null lists become empty, so validateArguments can count them and changeToMany can loop
		// over them.
		this.tagsToRemove = (tagsToRemove == null ? NSArray.EmptyArray : tagsToRemove);
		this.tagsToAdd = (tagsToAdd == null ? NSArray.EmptyArray : tagsToAdd);
	}

	@Override
	public void validateArguments()
	{
		super.validateArguments();
		// At least one list must be non-empty; with both empty, no version could ever change.
		if (tagsToRemove.count() == 0 && tagsToAdd.count() == 0)
			throw new IllegalArgumentException("Bulk update argument missing: categorys to add or remove");
	}

	@Override
	protected boolean change(ContentText contentText)
	{
		// Removals run before additions, so a tag in both lists ends up present. This returns true
		// only if the relationship really changed. For example, removing one tag the record has
		// and adding one it lacks gives true. A request the record already matches gives false,
		// and that version is neither republished nor sent to workflow.
		return changeToMany(contentText, "categories", tagsToRemove, tagsToAdd);
	}
}
