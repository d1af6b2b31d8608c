/*
 * Backs admin pages that list the root tags for one lookup code, let the user sort and reorder
 * them, and delete a checked selection. parentTags() fetches the tags for the active locale, site
 * and code, and sectionTitle() builds a heading that includes their count. The template binds each
 * row to `tag` and `index`; the move methods and the delete checkbox act on that current row.
 * confirmDeletion() builds an HTML list of the checked tags for DeleteConfirmationPage.
 * deleteAction() removes the tags in one save, then clears the cached list, title and selection so
 * the next render fetches them again.
 */
package com.renrevia.admin.application;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.SortFieldHolder;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.model.utilities.logs.audit.CategoryActivityLog;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

public abstract class TagManagementBasePage extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer {
	private LookupCode _code = null;
	/**
	 * Overwritten on every parentTags call; when a fetch fails the previous value stays, so
	 * callers may get a stale list or null.
	 */
	public NSArray _parentTags = null;

	/* SortingField and Sort direction Objects */
	private SortFieldHolder selectedSortType = null;
	public SortFieldHolder aSortType = null;
	public LookupCode selectedSortTypeCode = null;
	public LookupCode aTypeCode = null;
	public NSSelector sortDirection = null; // ascending -
											// EOSortOrdering.CompareAscending;
											// descending -
											// EOSortOrdering.CompareDescending
	public boolean sortAscending = true;
	/**
	 * The ids matter: sortArray only reorders for id 1, and showUpAndDownButtons hides the move
	 * buttons for id 2. Both labels are resolved while the page is being constructed.
	 */
	public final SortFieldHolder sortOrderField = new SortFieldHolder(getLocalizedResource("TAGMANAGEMENTBASEPAGE_SORTORDER"), 1);
	public final SortFieldHolder nameField = new SortFieldHolder(getLocalizedResource("TAGMANAGEMENTBASEPAGE_SORTBYNAME"), 2);

	public TagManagementBasePage(WOContext context) {
		super(context);
	}

	public SortFieldHolder getSelectedSortType() {
		return selectedSortType;
	}

	public void setSelectedSortType(SortFieldHolder sfh) {
		selectedSortType = sfh;
	}

	public LookupCode code() {
		return _code;
	}

	public void setCode(LookupCode code) {
		_code = code;
	}

	/**
	 * The current row set by the template; tagName, tagDescription, the move methods and the
	 * delete checkbox all read this field, so it must be bound before they run.
	 */
	public Tag tag = null;

	public String deleteConfirmationMessage = null;

	/**
	 * The tags checked for deletion; setDeleteTag keeps it free of duplicates, and deleteAction
	 * empties it after a successful save.
	 */
	protected NSMutableArray _selectedObjects = new NSMutableArray();
	public boolean pageError = false;
	public String _sectionTitle = null;
	public String sectionTitleMessage = null;
	public String detailErrorMessage = null;
	public String deleteErrorBackText = null;
	public String deleteErrorTitle = null;
	public String backErrorWoPage = null;

	public String addLabel = null;
	public String deleteLabel = null;

	public void setAddLabel(String val) {
		addLabel = val;
	}

	public void setDeleteLabel(String val) {
		deleteLabel = val;
	}

	public void setDeleteConfirmationMessage(String deleteConfirmationMessage) {
		this.deleteConfirmationMessage = deleteConfirmationMessage;
	}

	public void setSectionTitleMessage(String sectionTitleMessage) {
		this.sectionTitleMessage = sectionTitleMessage;
	}

	public void setDetailErrorMessage(String detailErrorMessage) {
		this.detailErrorMessage = detailErrorMessage;
	}

	public void setDeleteErrorBackText(String deleteErrorBackText) {
		this.deleteErrorBackText = deleteErrorBackText;
	}

	public void setDeleteErrorTitle(String deleteErrorTitle) {
		this.deleteErrorTitle = deleteErrorTitle;
	}

	public void setBackErrorWoPage(String backErrorWoPage) {
		this.backErrorWoPage = backErrorWoPage;
	}

	public boolean isSubjectTag() {
		// A null code counts as not a subject tag rather than failing.
		return code() != null && code().systemValue().equals("subjecttag");
	}

	public NSArray parentTags() {
		try {
			// The list is fetched again on every call, not cached. Database and other failures are
			// logged, and the last good list is returned.
			_parentTags = Tag.parentTagsForLocaleAndSiteAndCode(super.defaultEditingContext(), super.activeLocale(), super.activeSite(), code());
		} catch (CVDatabaseException exception) {
			exception.appendLogInfo("TagManagementBasePage.parentTags() Problem fetching all the root parent keywords for site: " + super.activeSite());
			ExceptionLogWriter.logException(exception, exception.loggedInfo());
		} catch (Throwable thrownCondition) {
			CVDatabaseException exception = new CVDatabaseException(thrownCondition);
			exception.appendLogInfo("TagManagementBasePage.parentTags() Problem fetching all the root parent keywords for site: " + super.activeSite());
			ExceptionLogWriter.logException(exception, exception.loggedInfo());
		}
		return _parentTags;
	}

	public NSArray parentTags(boolean ascending) {
		try {
			// Same as parentTags() but lets the caller choose the direction of the fetched order;
			// errors are handled the same way.
			_parentTags = Tag.parentTagsForLocaleAndSiteAndCode(super.defaultEditingContext(), super.activeLocale(), super.activeSite(), code(), ascending);
		} catch (CVDatabaseException exception) {
			exception.appendLogInfo("TagManagementBasePage.parentTags() Problem fetching all the root parent keywords for site: " + super.activeSite());
			ExceptionLogWriter.logException(exception, exception.loggedInfo());
		} catch (Throwable thrownCondition) {
			CVDatabaseException exception = new CVDatabaseException(thrownCondition);
			exception.appendLogInfo("TagManagementBasePage.parentTags() Problem fetching all the root parent keywords for site: " + super.activeSite());
			ExceptionLogWriter.logException(exception, exception.loggedInfo());
		}
		return _parentTags;
	}

	public String tagName() {
		return tag.displayName(super.activeLocale());
	}

	public String tagDescription() {
		return tag.description(super.activeLocale());
	}

	public String sectionTitle() {
		if (_sectionTitle == null) {
			// Computed once, which also triggers one parentTags fetch; deleteAction clears it so
			// the count is refreshed after a deletion.
			_sectionTitle = super.sectionHeadingTitleWithCount(sectionTitleMessage, parentTags());
		}
		return _sectionTitle;
	}

	private NSArray _sortTypeList = null;

	public NSArray sortTypeList() {
		// The list is shared through the session, so whichever page first builds it sets the
		// order: name first, then sort order.
		_sortTypeList = super.cvSession().cachedSortFields;
		if (_sortTypeList == null) {
			NSMutableArray temp = new NSMutableArray();
			temp.addObject(nameField);
			temp.addObject(sortOrderField);
			_sortTypeList = temp;
			super.cvSession().cachedSortFields = _sortTypeList;
		}
		return _sortTypeList;
	}

	public String sortTypeDisplay() {
		return aSortType.getName();
	}

	private NSArray _typeCodes = null;

	public String searchSortTypeDisplay() {
		return aTypeCode.name(super.activeLocale());
	}

	public NSArray sortArray(NSArray tagArray, SortFieldHolder sortType, NSSelector selector) {
		// Only id 1 sorts, by sortOrder in the direction the selector gives; any other id returns
		// the array as passed in.
		if (sortType.getId() == 1) {
			Object[] orderings = { EOSortOrdering.sortOrderingWithKey(Tag.sortOrderKey(), selector) };
			tagArray = EOSortOrdering.sortedArrayUsingKeyOrderArray(tagArray, new NSArray(orderings));
		}

		return tagArray;
	}

	public NSArray searchSortTypeCodeList() {
		if (_typeCodes == null) {

			try {
				// Checked in the app cache under group 1 before querying; on any failure the error
				// is logged and _typeCodes stays null, so the next call tries again.
				_typeCodes = (NSArray) super.cachedObjectForKey(1, "CONTENTSEARCHRESULTS_TYPETCODES");
				if (_typeCodes == null) {
					_typeCodes = LookupCode.sortTypeCodes(super.defaultEditingContext(), super.activeLocale());
					super.addObjectToCache(1, _typeCodes, "CONTENTSEARCHRESULTS_TYPETCODES");
				}

			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "ContentSearchResults.searchSortTypeCodeList(). Unable to fetch search sort lookup code list");
			} /* end try */
		} /* end if */
		return _typeCodes;
	}

	public boolean showUp() {
		// No Up button on the first row.
		return index != 0;
	}

	public boolean showDown() {
		// No Down button on the last row. With 5 rows and index 4, the count 5 equals index + 1,
		// so this returns false.
		return dataDisplayGroup.displayedObjects() != null && dataDisplayGroup.displayedObjects().count() != index + 1;
	}

	public boolean showUpAndDownButtons() {
		// Move buttons appear only when a sort type is chosen, it is not the name sort (id 2), and
		// there are at least two rows to swap.
		return selectedSortType != null && selectedSortType.getId() != 2 && dataDisplayGroup.displayedObjects() != null && dataDisplayGroup.displayedObjects().count() > 1;
	}

	public void moveTagUp() {
		try {
			int selectedIndex = index;
			// Swaps sortOrder values with the neighbour above. For example, the current tag at
			// index 2 with order 7 and the tag at index 1 with order 4 end up with 4 and 7. A null
			// order is swapped as null. At index 0 the lookup throws and the error is only logged.
			Tag temp = (Tag) dataDisplayGroup.displayedObjects().objectAtIndex(selectedIndex - 1);
			Integer sortOrderForSelectedTag = tag.sortOrder() != null ? new Integer(tag.sortOrder().intValue()) : null;
			Integer sortOrderForVictimTag = temp.sortOrder() != null ? new Integer(temp.sortOrder().intValue()) : null;

			tag.setSortOrder(sortOrderForVictimTag);
			temp.setSortOrder(sortOrderForSelectedTag);
			// Saves the session's whole default editing context, not only the two tags.
			cvSession().defaultEditingContext().saveChanges();
		} catch (Exception exception) {
			exception.printStackTrace();
			ExceptionLogWriter.logException(exception, "TagManagementBasePage.moveTagUp(), could not move requested object Up");
		}
	}

	public void moveTagDown() {
		try {
			int selectedIndex = index;
			// Mirror of moveTagUp, swapping with the row below; on the last row the lookup throws
			// and the error is only logged.
			Tag temp = (Tag) dataDisplayGroup.displayedObjects().objectAtIndex(selectedIndex + 1);
			Integer sortOrderForSelectedTag = tag.sortOrder() != null ? new Integer(tag.sortOrder().intValue()) : null;
			Integer sortOrderForVictimTag = temp.sortOrder() != null ? new Integer(temp.sortOrder().intValue()) : null;
			tag.setSortOrder(sortOrderForVictimTag);
			temp.setSortOrder(sortOrderForSelectedTag);
			cvSession().defaultEditingContext().saveChanges();
		} catch (Exception exception) {
			exception.printStackTrace();
			ExceptionLogWriter.logException(exception, "TagManagementBasePage.moveTagDown(), could not move requested object Down");
		}
	}

	public boolean deleteTag() {
		// Checkbox binding: ticked when the current row is already in the selection.
		return _selectedObjects.containsObject(tag);
	}

	public void setDeleteTag(boolean val) {
		if (val) {
			if (!_selectedObjects.containsObject(tag)) {
				_selectedObjects.addObject(tag);
			}
		} else {
			if (_selectedObjects.containsObject(tag)) {
				_selectedObjects.removeObject(tag);
			}
		}
	}

	public WOComponent confirmDeletion() {
		WOComponent nextPage = null;
		// With nothing selected, validateDeletion sets pageError and this returns null, so the
		// current page is shown again.
		if (validateDeletion()) {
			try {
				nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
				((DeleteConfirmationPage) nextPage).useDeletableContentPage(this);

				StringBuffer sb = new StringBuffer();
				// deleteConfirmationMessage is a resource key. Tag names are escaped because the
				// message is built as HTML markup.
				sb.append(super.getLocalizedResource(deleteConfirmationMessage));
				sb.append("<BR><UL>");
				for (int i = 0; i < _selectedObjects.count(); i++) {
					Tag tagListToDelete = (Tag) _selectedObjects.objectAtIndex(i);
					sb.append("<li>");
					sb.append(escapeHtml(tagListToDelete.displayName(super.activeLocale())));
					sb.append("</li>");
				}
				sb.append("</UL>");
				((DeleteConfirmationPage) nextPage).useDeleteConfirmationMessage(sb.toString());
			} catch (Throwable e) {
				// Errors are only logged, and nextPage keeps whatever value it had when the
				// failure happened.
				logger.error(e, e);
			}

		}
		return nextPage;
	}

	/**
	 * Escapes the five HTML-special characters. For example, "A&B" becomes "A&amp;B". A null input
	 * returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public boolean validateDeletion() {
		// Reset on each call so an earlier failure does not stick once something is selected.
		pageError = false;
		if (_selectedObjects == null || _selectedObjects.count() == 0) {
			pageError = true;
		}
		return !pageError;
	}

	public WOComponent deleteAction() {
		WOComponent nextPage = this;
		EOEditingContext ec = defaultEditingContext();

		try {
			if (_selectedObjects.count() > 0) {
				int i = _selectedObjects.count();
				// Walks the selection from last to first. Each tag is written to the activity log
				// and prepared, then marked deleted. One saveChanges afterwards commits them all
				// together.
				while (i > 0) {
					Tag tagToDelete = (Tag) _selectedObjects.objectAtIndex(--i);
					CategoryActivityLog.logDeleteCategory(tagToDelete);
					tagToDelete.prepareForDeletion();
					ec.deleteObject(tagToDelete);
				}
			}
			ec.saveChanges();
			// Clearing these caches makes the next render fetch the list again and recount the
			// title.
			_parentTags = null; // null the list
			_sectionTitle = null; // reset the cached section title
			_selectedObjects.removeAllObjects(); // clear the deleted selection
			if (this.isSubjectTag()) {
				// Only subject tags reset cache group 3.
				super.cvSession().cache().resetCache(3);
			}
		} catch (CVDatabaseException dbException) {
			dbException.appendLogInfo("TagManagementBasePage.deleteAction(). Problem deleting Data List records for site " + super.activeSite().referenceKey());
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			// Reverting discards the pending deletions so the shared context is not left holding
			// them. The error page links back to the page named by backErrorWoPage, using the
			// configured resource keys.
			ec.revert();

			nextPage = super.detailedErrorPage(pageWithName(backErrorWoPage), exceptionHandler.resourceForKey(deleteErrorBackText, super.activeLocale()), exceptionHandler.resourceForKey(deleteErrorTitle, super.activeLocale()), exceptionHandler.userMessage(super.activeLocale()));
		} catch (Throwable exception) {
			exception.printStackTrace();
			// Any other failure is wrapped so it goes through the same logging, revert and
			// error-page path.
			CVDatabaseException dbException = new CVDatabaseException(exception);
			dbException.appendLogInfo("TagManagementBasePage.deleteAction(). Problem deleting Data List records for site " + super.activeSite().referenceKey());
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			ec.revert();

			nextPage = super.detailedErrorPage(pageWithName(backErrorWoPage), exceptionHandler.resourceForKey(deleteErrorBackText, super.activeLocale()), exceptionHandler.resourceForKey(deleteErrorTitle, super.activeLocale()), exceptionHandler.userMessage(super.activeLocale()));
		}

		return nextPage;
	}
}
