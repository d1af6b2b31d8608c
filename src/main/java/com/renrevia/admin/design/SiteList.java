/*
 * Lists the child sites of one parent site through the inherited display group, with breadcrumbs
 * for moving up and down the site tree, checkbox selection for bulk deletion, and links into
 * SiteEdit for adding or editing sites. The parent field decides what init loads, so a page that
 * drills down must call setParent and then init. Checked rows gather in _selectedObjects through
 * setDeleteThisTag; confirmDeletion passes this page to DeleteConfirmationPage as the deletable
 * container, and deleteAction removes every gathered site in one save. getBreadCrumList fills the
 * cached crumb list that notLast, goBack and isRootView later read.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Site;
import com.renrevia.model.utilities.logs.audit.ViewActivityLog;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SiteWrapper;
import com.renrevia.services.wrappers.SiteXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;

public class SiteList extends AdminHoverListPage implements IWrappedBasePage, IDeletableContentContainer, INavigationForm {

	public NSMutableArray nodeArray = null;

	/**
	 * Sites the active user may access, reloaded by every init call.
	 */
	private NSArray tempSites = null;

	/**
	 * Site whose children are listed; null means the list starts from the active site.
	 */
	public Site parent = null;

	/**
	 * Current row of the repetition; read by viewName, hasChildren, canModify and the add and edit
	 * actions.
	 */
	public Site site = null;

	/**
	 * Array last handed to the display group by init; hasDisplayedObjects tests this rather than
	 * the display group.
	 */
	private NSArray children = null;

	private boolean _canDeleteViews = false;

	// Keep track of the site which is going to be deleted
	private Site siteToDelete = null;

	/**
	 * Sites checked for deletion; setDeleteThisTag keeps each site in it at most once.
	 */
	protected NSMutableArray _selectedObjects = new NSMutableArray();

	/**
	 * Cached crumb path, ordered from the top ancestor down to parent; only getBreadCrumList
	 * assigns it, so notLast, goBack and isRootView see whatever that call last stored.
	 */
	private NSArray breadCrumList = null;

	public Site breadCrum = null;

	/**
	 * Position of breadCrum in breadCrumList, compared with the last index by notLast.
	 */
	public int breadCrumIndex = 0;

	public boolean firstRun = true;

	public String errorMessage = "";

	/**
	 * Set by confirmDeletion when nothing was checked, alongside errorMessage.
	 */
	public boolean noneSelected = false;

	/**
	 * The parent field is still null here, so init always runs and loads the top level; callers
	 * that set a parent afterwards call init again to replace the list.
	 */
	public SiteList(WOContext context) {
		super(context);
		super.initializeDisplayGroups("Site");
		if (parent == null) {
			init();
		}
	}

	/**
	 * At the top level this leaves for DesignHome; inside a subtree it returns a fresh SiteList,
	 * whose constructor lists the top level again.
	 */
	public WOComponent doneAction() {
		WOComponent nextPage = pageWithName("SiteList");
		if (parent == null)
			nextPage = pageWithName("DesignHome");
		return nextPage;

	}

	public String getRoot() {
		String name = "";
		if (parent != null)
			name = parent.displayName(super.activeLocale());
		else
			// return the active Site displayName
			name = super.activeSite().displayName(super.activeLocale());
		return name;
	}

	public WOComponent goToRoot() {
		return pageWithName("SiteList");
	}

	public String getRootSite() {
		String name = "";
		name = super.activeSite().displayName(super.activeLocale());
		return name;
	}

	public String getCrumName() {
		String name = "";
		if (breadCrum != null) {
			name = breadCrum.displayName(super.activeLocale());
		}
		return name;
	}

	/**
	 * False for the final crumb and when no list is cached; with three crumbs, indexes 0 and 1
	 * give true and index 2 gives false.
	 */
	public boolean notLast() {
		return breadCrumList != null && breadCrumIndex != breadCrumList.count() - 1;
	}

	public String sectionHeading() {
		return super.sectionHeadingTitleWithCount("SITELIST_DEPARTMENTLIST_LABEL", dataDisplayGroup.displayedObjects());
	}
	 

	/**
	 * Chooses the rows in three cases: a parent other than the active site lists that parent's
	 * sorted children; otherwise an allowed active site lists its own sorted children; otherwise
	 * the parents of the user's allowed sites are listed, sorted by name.
	 */
	public void init() {
		noneSelected = false;
		tempSites = cvSession().allowedSitesForActiveUser();
		if (tempSites != null) {
			try {
				if (parent != null && !parent.equals(super.activeSite())){		
					children = parent.sortedChildren(super.activeLocale());
				} else {
					if (tempSites.containsObject(super.activeSite()))
						children = super.activeSite().sortedChildren(super.activeLocale());
					else {
						children = Site.parentSitesForAllowedSites(new NSArray(tempSites));
						if (children != null) {
							try {
							// A failed sort is logged and the unsorted list is still shown.
							children = Site.sortListByName(children, super.activeLocale());
							} catch (NSComparator.ComparisonException e) {
								logger.error(e,e);
							}
						}
					}
				}
				// A null result leaves the display group holding its previous array.
				if(children != null){
					super.dataDisplayGroup.setObjectArray(children);
				}
			} catch (CVDatabaseException e) {
				super.logException(e);
			}
		}
	}

	public String viewName() {
		return site.displayName(super.activeLocale());
	}

	public void setParent(Site parent) {
		this.parent = parent;
	}

	/**
	 * Drill-down: the clicked row becomes the parent of a new page, and init must follow setParent
	 * so the new page loads that row's children.
	 */
	public WOComponent viewChildren() {
		SiteList nextPage = (SiteList) pageWithName("SiteList");
		nextPage.setParent(site);
		nextPage.init();
		return nextPage;
	}

	public boolean hasChildren() {
		int count = site.childCount();

		return count > 0 ? true : false;
	}

	public boolean hasDisplayedObjects() {
		return children != null && children.count() > 0;
	}

	public String hyperlinkText() {
		return ((CVSession) session()).getLocalizedResource("SITE_LIST_BACK_LINK_LABEL");
	}

	/**
	 * New sites go under the listed parent, or under the active site at the top level; whether
	 * properties are editable follows canModifyParent. Any failure reverts the session's editing
	 * context and shows a Message page linking back to SiteList.
	 */
	public WOComponent addSite() {
		WOComponent nextPage = null;
		try {
			// Determine which site to use as the parent
			Site siteToUse = null;
			if (parent != null)
				siteToUse = parent;
			else
				siteToUse = ((CVSession) session()).activeSite();

			SiteXMLWrapper wrapper = new SiteXMLWrapper(true);
			wrapper.setParentSite(siteToUse);
			wrapper.setCanEditProperty(this.canModifyParent());

			nextPage = (SiteEdit) pageWithName("SiteEdit");
			if (parent != null)
				((SiteEdit) nextPage).parent = this.parent;
			else
				((SiteEdit) nextPage).parent = super.activeSite();
			((SiteEdit) nextPage).useWrapper(wrapper);
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception,
					"SiteList.editAction() Problem setting up wrapper for editing a site");
			cvSession().defaultEditingContext().revert();
			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "SiteList");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());
		}
		return nextPage;
	}

	public boolean canDelete() {
		return super.canDeleteViews();
	}

	/**
	 * Widens the inherited check to superusers, admins and support; canDelete above uses only the
	 * inherited check.
	 */
	public boolean canDeleteViews() {
		return super.canDeleteViews()
				|| ((CVSession) session())
						.isSuperUserOrAdminOrSupport();
	}

	/**
	 * True only when the user holds canModifyViews and the current row is in the full allowed-site
	 * list; an exception is logged and counts as false, but superusers, admins and support always
	 * get true.
	 */
	public boolean canModify() {
		boolean result = false;
		try {
			NSArray modifyArray = ((CVSession) session()).allowedSitesForActiveUserFull();
			
			boolean canModify = CVSecurityProvider.authorize((CVSession) session(),
					"SecurityBasePage", "canModifyViews");
			
			if(canModify && modifyArray != null && modifyArray.containsObject(site)) 
			   result = true;
			
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception,
					"SiteList.canModifySite() Problem determining if the user can modify sites.");
		}
		return result || ((CVSession) session())
		   .isSuperUserOrAdminOrSupport();
	}

	/**
	 * Same test as canModify, applied to parent, or to the active site when no parent is set.
	 */
	public boolean canModifyParent() {
		boolean result = false;
		try {
			Site siteToCheck = this.parent;
			if(siteToCheck == null)
				siteToCheck = super.activeSite();
			
			NSArray modifyArray = ((CVSession) session()).allowedSitesForActiveUserFull();
			
			boolean canModify = CVSecurityProvider.authorize((CVSession) session(),
					"SecurityBasePage", "canModifyViews");
			
			if(canModify && modifyArray != null && modifyArray.containsObject(siteToCheck)) 
			   result = true;
			
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception,
					"SiteList.canModifySite() Problem determining if the user can modify sites.");
		}
		return result || ((CVSession) session())
		   .isSuperUserOrAdminOrSupport();
	}

	public boolean deleteThisTag() {
		return _selectedObjects.containsObject(site);
	}

	/**
	 * Any failure while moving up falls back to a fresh page listing the top level.
	 */
	public WOComponent goToParentSite() {
		WOComponent nextPage = pageWithName("SiteList");
		try {
			((SiteList) nextPage).setParent(this.breadCrum);
			((SiteList) nextPage).init();
		} catch (Exception e) {
			nextPage = (SiteList) pageWithName("SiteList");
		}
		return nextPage;
	}

	/**
	 * Compares GUIDs so the active site itself never counts as viewable, which keeps it out of the
	 * breadcrumbs.
	 */
	public boolean hasPrivellegesToView(Site iterator) {
		if (iterator != null) {
			NSArray allowedViews = ((CVSession) session()).allowedSitesForActiveUserFull();
			// The active site itself is left out
			if (allowedViews.containsObject(iterator)
					&& !iterator.guid().equalsIgnoreCase(cvSession().activeSite().guid()))
				return true;
		}
		return false;
	}

	/**
	 * Walks from parent up through each ancestor, keeping viewable ones, then reverses them.
	 * Example: active A, then B, then C with parent C, all allowed: the walk gives C, B, A, drops
	 * A, and caches [B, C]. With no parent, or when nothing is kept, the earlier cached value
	 * (initially null) is returned.
	 */
	public NSArray getBreadCrumList() {

		if (parent != null) {

			NSMutableArray tempList = new NSMutableArray();
			Site iterator = this.parent;
			while (iterator != null) {
				if (hasPrivellegesToView(iterator)) {
					tempList.addObject(iterator);
				}
				iterator = iterator.parent();
			}
			if (tempList != null && tempList.count() > 0) {
				NSMutableArray tempList2 = new NSMutableArray();
				for (int i = tempList.count() - 1; i >= 0; i--) {
					tempList2.addObject(tempList.objectAtIndex(i));
				}
				breadCrumList = new NSArray(tempList2);
			}
		}
		return breadCrumList;
	}

	/**
	 * The second-to-last crumb becomes the new parent, so [B, C] goes back to B; with fewer than
	 * two crumbs the parent is null and the top level is listed.
	 */
	public WOComponent goBack() {
		WOComponent nextPage = pageWithName("SiteList");
		if (this.parent != null) {
			Site parentToUse = null;
			if (breadCrumList != null && breadCrumList.count() >= 2)
				parentToUse = (Site) breadCrumList
						.objectAtIndex(breadCrumList.count() - 2);
			else
				parentToUse = null;
			((SiteList) nextPage).setParent(parentToUse);
			((SiteList) nextPage).init();
		}
		return nextPage;
	}

	/**
	 * Setter bound to the row checkbox; it adds or removes the current row so each site appears at
	 * most once.
	 */
	public void setDeleteThisTag(boolean val) {
		if (val) {
			if (!_selectedObjects.containsObject(site)) {
				_selectedObjects.addObject(site);
			}
		} else {
			if (_selectedObjects.containsObject(site)) {
				_selectedObjects.removeObject(site);
			}
		}
	}

	/**
	 * Adds a child under the clicked row rather than under parent; the local site shadows the
	 * field, and a cancel in SiteEdit returns to this page's parent.
	 */
	public WOComponent addSubSite() {
		WOComponent nextPage = null;
		try {

			Site site = this.site;

			SiteXMLWrapper wrapper = new SiteXMLWrapper(true);
			wrapper.setParentSite(site);
			wrapper.setCanEditProperty(this.canModify());
			wrapper.setTreePage(this.parentComponent());

			nextPage = (SiteEdit) pageWithName("SiteEdit");
			((SiteEdit) nextPage).parent = site;
			((SiteEdit) nextPage).cancelParent = this.parent;
			((SiteEdit) nextPage).onCancelReturnToParent = true;
			((SiteEdit) nextPage).useWrapper(wrapper);
		}

		catch (Throwable exception) {
			exception.printStackTrace();
			ExceptionLogWriter
					.logException(
							exception,
							"SiteTreeLine.editAction() Problem setting up wrapper for editing a site");
			cvSession().defaultEditingContext().revert();
			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "SiteList");
			((Message) nextPage).useTitle(((CVSession) session())
					.getLocalizedResource("SITETREELINE_ISSUE"));
			((Message) nextPage).useMessage(((CVSession) session())
					.getLocalizedResource("SITETREELINE_USERMESSAGE"));
		}

		return nextPage;

	}

	/**
	 * The site is wrapped as a schema owner and its tags and user groups go into new mutable
	 * arrays, so SiteEdit edits those arrays rather than the site's own.
	 */
	public WOComponent editAction() {
		WOComponent nextPage = null;
		try {

			SiteWrapper siteWrapper = new SiteWrapper();
			siteWrapper.wrapSchemaOwner(cvSession().defaultEditingContext(),
					((CVSession) session()).activeLocale(), site);

			nextPage = (SiteEdit) pageWithName("SiteEdit");
			((SiteEdit) nextPage).parent = this.parent;

			SiteXMLWrapper wrapper = new SiteXMLWrapper();
			wrapper.setSiteWrapper(siteWrapper);
			wrapper.setSite(this.site);

			if (site.tagsAssignedToView() != null)
				wrapper.setSelectedTags(new NSMutableArray(site.tagsAssignedToView()));
			
			if(logger.isDebugEnabled())
				 logger.debug("User groups: "+site.userGroups());
			
			if(site.userGroups() != null)
			   wrapper.selectedUserGroups = new NSMutableArray(site.userGroups());
			wrapper.setCanEditProperty(this.canModify());

			wrapper.setTreePage(this.parentComponent());
			wrapper.setSiteReferenceKey(this.site.referenceKey());
			((SiteEdit) nextPage).useWrapper(wrapper);
		}

		catch (Throwable exception) {
			ExceptionLogWriter
					.logException(exception,
							"SiteTreeLine.editAction() Problem setting up wrapper for editing site");

			cvSession().defaultEditingContext().revert();
			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "SiteList");
			((Message) nextPage).useTitle(((CVSession) session())
					.getLocalizedResource("SITETREELINE_ISSUE"));
			((Message) nextPage).useMessage(((CVSession) session())
					.getLocalizedResource("SITETREELINE_USERMESSAGE"));
		}

		return nextPage;
	}

	/**
	 * Climbs the component tree to the outermost component; returns null when this page has no
	 * parent component.
	 */
	public WOComponent parentComponent() {

		WOComponent parentTreeComponent = this.parent();
		try {
			while (parentTreeComponent != null
					&& parentTreeComponent.parent() != null) {
				parentTreeComponent = parentTreeComponent.parent();
			}
		} catch (Throwable e) {
			ExceptionLogWriter.logException(e,
					"SiteTreeLine.parentComponent()");
		}
		return parentTreeComponent;

	}

	/**
	 * Returns null when nothing is checked, so the same page redraws with errorMessage shown.
	 */
	public WOComponent confirmDeletion() {
		WOComponent nextPage = null;
		try {
			// Determine if any sites are selected for deletion
			if (this._selectedObjects != null && _selectedObjects.count() > 0) {
				noneSelected = false;
				// Dispatch control to the DeleteConfirmationPage
				nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");

				// This page implements the interface necessary to use the
				// confirmation page
				((DeleteConfirmationPage) nextPage)
						.useDeletableContentPage(this);

				// Setup the message to display to the user when deleting a site
				((DeleteConfirmationPage) nextPage)
						.useDeleteConfirmationMessage(((CVSession) session())
								.getLocalizedResource("DELETECONFIRMATIONPAGE_SITE_DELETE_MSG"));
			} else {
				this.errorMessage = ((CVSession) session())
						.getLocalizedResource("VIEWS_NOTSELECTED");
				noneSelected = true;
			}

		} catch (Exception e) {
			ExceptionLogWriter.logException(e,
					"SiteTreeLine.confirmDeletion()");
			e.printStackTrace();
		}
		return nextPage;
	}

	/**
	 * Each checked site is logged and prepared before being deleted, working from the last index
	 * down; one saveChanges then commits every delete together. If anything fails the editing
	 * context is reverted and null is returned.
	 */
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		EOEditingContext ec = cvSession().defaultEditingContext();
		// Check if there were actual items selected for deletion
		try {
			if (_selectedObjects != null && _selectedObjects.count() > 0) {
				// Delete all the sites that the user requested to be deleted
				int d = _selectedObjects.count();
				while (d > 0) {
					this.siteToDelete = (Site) _selectedObjects
							.objectAtIndex(--d);
					ViewActivityLog.logDeleteView(siteToDelete);
					siteToDelete.prepareForDeletion();
					cvSession().defaultEditingContext()
							.deleteObject(siteToDelete);
				}

			}
			// Save the changes which removes all deleted objects
			ec.saveChanges();
			// Refault all objects so pages see the changed sites
			ec.refaultAllObjects();
			// Grab the appropriate component, in this case it will be the site
			// list again
			nextPage = pageWithName("SiteList");
			if (this.parent != null) {
				((SiteList) nextPage).parent = this.parent;
				((SiteList) nextPage).init();
			}
		} catch (Exception e) {
			logger.error(e,e);
			ec.revert();
		}
		return nextPage;
	}

	/**
	 * True when no crumbs were cached, meaning the list shows the top level.
	 */
	public boolean isRootView() {
		return breadCrumList == null || breadCrumList.count() == 0;
	}

	public void useWrapper(EOBaseWrapper value) {
	}

	public boolean showRegisteredLabel() {
		return ((CVSession) session()).activeSite().isRegisteredView();
	}
	
	/**
	 * Choices are trimmed and matched case-insensitively; any choice other than these two returns
	 * null.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		// Ensure the variable is not null and then perform the nav
		if (actionChoice != null) {
			if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION")) {
				nextPage = this.confirmDeletion();
			}else if (actionChoice.trim().toUpperCase().equals("ADDSITE")) {
				nextPage = this.addSite();
			}			
		}
		return nextPage;
	}
	

}
