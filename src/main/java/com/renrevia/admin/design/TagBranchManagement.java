package com.renrevia.admin.design;

import com.renrevia.admin.application.TagManagementBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

/**
 * Lists the top-level tags of the subject tag code, using the base page's resource keys, error
 * page and labels set in the constructor.
 */
public class TagBranchManagement extends TagManagementBasePage {

	/**
	 * Sort type and direction are restored from the session, defaulting to the name field and
	 * ascending, and any default is written back. Without a direction code reorderArray() sorts
	 * ascending.
	 */
	public TagBranchManagement(WOContext context) {
		super(context);

		// Set TagManagementBasePage variables
		// for this class.
		super.setCode(subjectTagCode());
		super.setDeleteConfirmationMessage("TAGBRANCHMANAGEMENT_CONFIRMDELETION_LABEL");
		super.setSectionTitleMessage("TAGBRANCHMANAGEMENT_SECTIONTITLE_LABEL");
		super.setDetailErrorMessage("TAGBRANCHMANAGEMENT_DETAILERROR_LABEL");
		super.setDeleteErrorBackText("TAGBRANCHMANAGEMENT_DELETEACTION_BACKTEXT");
		super.setDeleteErrorTitle("TAGBRANCHMANAGEMENT_DELETEACTION_TITLE");
		super.setBackErrorWoPage("TagBranchManagement");
		super.setAddLabel("TAGBRANCHMANAGEMENT_ADD_LABEL");
		super.setDeleteLabel("TAGBRANCHMANAGEMENT_DELETE_LABEL");

		try {

			// set the selected sort type to the current value saved in the
			// session
			this.setSelectedSortType(super.cvSession().tagSortType);

			// if there's no saved value then use name field as default
			if (this.getSelectedSortType() == null) {
				this.setSelectedSortType(this.nameField);
				// save selected sort type back to session
				super.cvSession().tagSortType = this.getSelectedSortType();
			}

			// set the selected direction type to the current value saved in the
			// session
			this.selectedSortTypeCode = super.cvSession().tagSortDirection;

			// if there's no saved value then use ascending as default
			if (this.selectedSortTypeCode == null) {
				// se the selected sort direction default
				super.cvSession().tagSortDirection = this.selectedSortTypeCode = LookupCode
						.sortAscendingLookupCode(super.cvSession().defaultEditingContext());
			}
		} catch (CVDatabaseException e) {
			logger.error(e, e);
		}

		this.reorderArray();

	}

	/**
	 * Returns null if the lookup fails, after logging.
	 */
	private LookupCode subjectTagCode() {
		LookupCode code = null;
		try {
			code = LookupCode.subjectTagCode(super.defaultEditingContext());
		} catch (CVDatabaseException e) {
			e.appendLogInfo("TagBranchManagement." + "subjectTagCode() -- Unable to fetch subjectTag LookupCode.");
			super.logException(e);
		}
		return code;
	}

	/**
	 * The edit page gets a flag to return here, plus the parent-tag list. loadCatList() runs after
	 * those fields are set.
	 */
	public WOComponent editAction() {
		WOComponent nextPage = this.pageWithName("KeywordEdit");
		((KeywordEdit) nextPage).editKeyword(this.tag);
		((KeywordEdit) nextPage).parentKeyword = this.tag.parent();

		// Set variables (so user can return to this page).
		((KeywordEdit) nextPage).returnToTagBranchManagement = true;
		((KeywordEdit) nextPage).tags = this.parentTags();
		((KeywordEdit) nextPage).parentKeyword = this.tag.parent();
		// Load up the Catalog Tree drop-down list.
		((KeywordEdit) nextPage).loadCatList();

		return nextPage;
	}

	/**
	 * Opens the keyword page for this tag's children, with this tag as their parent.
	 */
	public WOComponent viewChildren() {
		KeywordManagement nextPage = (KeywordManagement) this.pageWithName("KeywordManagement");
		 
		
		nextPage.setTag(tag.children());

		///Now set the parent tag that is iterated to this tag
		nextPage.setParentTagToUse(this.tag);		
		
		// Load up the Catalog Tree drop-down list.
		nextPage.loadCatList();

		return nextPage;
	}
	
	public WOComponent addAction() {
		WOComponent nextPage = this.pageWithName("KeywordEdit");
		((KeywordEdit) nextPage).addNewToRootSite();
		((KeywordEdit) nextPage).returnToTagBranchManagement = true;

		// Load up the Catalog Tree drop-down list.
		((KeywordEdit) nextPage).loadCatList();
		((KeywordEdit) nextPage).tags = this.parentTags();
		return nextPage;
	}

	/**
	 * Does this branch have children?
	 * 
	 * @return boolean
	 */
	public boolean hasChildren() {
		// Precondition: tag is non-null.
		boolean result = true;
		int exintingChildrenCount = this.tag.childCount();

		if (exintingChildrenCount > 0) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Permissions to add new keywords? Management can edit the category.
	 */
	public boolean canAddKeyword() {
		return super.canEditCategoryTags();
	}

	/**
	 * Opens the keyword editor for a new entry under the current tag. Exceptions while assigning
	 * the parent are ignored, and the child list is passed only when a tag is selected.
	 */
	public WOComponent addNewBranch() {
		WOComponent nextPage = this.pageWithName("KeywordEdit");
		((KeywordEdit) nextPage).addNewToRootSite();
		try {
			((KeywordEdit) nextPage).parentKeyword = this.tag;
			((KeywordEdit) nextPage).keyword = this.tag;
		} catch (Exception ex) {
		}

		if (this.tag != null) {
			((KeywordEdit) nextPage).tags = this.tag.children();
		}

		((KeywordEdit) nextPage).loadCatList();

		return nextPage;
	}

	/** reorders the elements on the array according to selections made in the pop-up menue */
	public void reorderArray() {
		super.cvSession().tagSortType = this.getSelectedSortType();
		super.cvSession().tagSortDirection = this.selectedSortTypeCode;

		// set the sort options (for the name field we have to do the sorting in
		// java)
		if (this.selectedSortTypeCode == null || this.selectedSortTypeCode.systemValue().equals("ASCENDING")) {
			this.sortDirection = EOSortOrdering.CompareAscending;
			this.sortAscending = true;
		} else {
			this.sortDirection = EOSortOrdering.CompareDescending;
			this.sortAscending = false;
		}

		// Sorting on the Name field is an EXCEPTION to expect here - the way we
		// must accomplish this is to extract the array; sort it in Java; then
		// re_assign it.
		NSArray arrayToSort = this.parentTags(this.sortAscending);
		if (this.getSelectedSortType().getId() == 1) {
			arrayToSort = this.sortArray(arrayToSort, this.getSelectedSortType(), this.sortDirection);
		}
		dataDisplayGroup.setObjectArray(arrayToSort);
	}

	/** Moves the selected TagBranch to a new location in the list */
	public WOComponent moveUp() {
		// call the move function (located in the base class)
		super.moveTagUp();

		// reorder the elements in the array (preserving sort state)
		this.reorderArray();

		// display the component
		return null;
	}

	/** Moves the selected TagBranch to a new location in the list */
	public WOComponent moveDown() {
		// call the move function (located in the base class)
		super.moveTagDown();

		// reorder the elements in the array (preserving sort state)
		this.reorderArray();

		// display the component
		return null;

	}

	/**
	 * Returns null, keeping this page, when validateDeletion() refuses the selection. Otherwise
	 * builds an HTML list of the selected tags' display names for confirmation.
	 */
	@Override
	public WOComponent confirmDeletion() {
		WOComponent nextPage = null;

		// If the selected TagBranchs can't be deleted - do not allow selection to
		// proceed (with warning).
		if (this.validateDeletion()) {
			try {
				nextPage = (DeleteConfirmationPage) this.pageWithName("DeleteConfirmationPage");
				((DeleteConfirmationPage) nextPage).useDeletableContentPage(this);

				StringBuffer sb = new StringBuffer();
				sb.append(super.getLocalizedResource(this.deleteConfirmationMessage));
				sb.append("<BR><UL>");
				Tag tagListToDelete;

				for (int i = 0; i < this._selectedObjects.count(); i++) {
					tagListToDelete = (Tag) this._selectedObjects.objectAtIndex(i);
					sb.append("<li>");
					sb.append(WOMessage.stringByEscapingHTMLString(tagListToDelete.displayName(super.activeLocale())));
					sb.append("</li>");
				}

				sb.append("</UL>");

				((DeleteConfirmationPage) nextPage).useDeleteConfirmationMessage(sb.toString());
			} catch (Throwable e) {
				this.logger.error(e, e);
			}
		}
		return nextPage;
	}

	@Override
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		EOEditingContext ec = super.defaultEditingContext();

		try {
			if (this._selectedObjects.count() > 0) {
				Tag tagToDelete;
				for (int i = this._selectedObjects.count(); i > 0;) {
					tagToDelete = (Tag) this._selectedObjects.objectAtIndex(--i);
					Tag.deleteTagActivityLog(tagToDelete);
					tagToDelete.prepareForDeletion();
					ec.deleteObject(tagToDelete);
				}
			}

			// Runs even when nothing is selected.
			ec.saveChanges();
			// Clears the cached list and title so the next page rebuilds them.
			this._parentTags = null;
			this._sectionTitle = null;

			// Cache 3 is reset only for subject tags.
			if (this.isSubjectTag()) {
				super.cvSession().cache().resetCache(3);
			}

			// Take the user back to the TagBranchManagement page.
			nextPage = pageWithName("TagBranchManagement");
		} catch (Throwable exception) {
			// Notify and log this error message.
			CVDatabaseException dbException = new CVDatabaseException(exception);
			dbException.appendLogInfo("TagBranchManagement.deleteAction(). "
					+ "Problem deleting Data List records for site " + super.activeSite().referenceKey());
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(super.cvSession().defaultEditingContext());

			// Discard the pending changes and return the user to the
			// beginning of the delete process.
			ec.revert();

			nextPage = super.detailedErrorPage(pageWithName(this.backErrorWoPage), exceptionHandler
					.resourceForKey(this.deleteErrorBackText, super.activeLocale()), exceptionHandler.resourceForKey(
					this.deleteErrorTitle, super.activeLocale()), exceptionHandler.userMessage(super.activeLocale()));
		}
		return nextPage;
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;

		// User chose something.
		if (actionChoice != null) {
			// Decide what to do based on the user's choice.
			if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION")) {
				nextPage = this.confirmDeletion();
			} else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("editAction")) {
				// edit an existing tag
				nextPage = this.editAction();
			} else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("addAction")) {
				nextPage = this.addAction();
			}
		}

		return nextPage;
	}
}
