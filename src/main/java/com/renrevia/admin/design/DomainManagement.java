/*
 * Lists sites for administration and sends each row action to the matching page. The constructor
 * fills the display group from domainList(), which is cached per page. An admin, super or support
 * user in the system site sees every parent site except the system site, and anyone else sees only
 * the active site. The edit actions build a SiteWrapper through createWrappper and hand it to
 * DomainEdit or SchemaAttributeList; a failure there shows a Message page that links back here.
 * Deletion takes two steps: confirmDeletion passes a fresh instance, carrying the row's site in
 * itemToDelete, to DeleteConfirmationPage, and deleteAction removes that site in its own locked
 * editing context.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.Application;
import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.EOFactory;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaResource;
import com.renrevia.model.utilities.logs.audit.RepositoryActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.SiteWrapper;
import com.renrevia.services.wrappers.XMLSchemaWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Hashtable;

public class DomainManagement extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm, IWrappedBasePage {

	/**
	 * Row site that siteName, the edit actions and confirmDeletion act on; no method in this class
	 * assigns it.
	 */
	public Site site;
	/**
	 * Site to delete. confirmDeletion sets it on a new page instance, and deleteAction replaces it
	 * with its local copy in the action editing context.
	 */
	public Site itemToDelete = null;
	/**
	 * Localized display names keyed by Site, filled lazily by siteName().
	 */
	private Hashtable _nameTable = null;

	private static final String _className = "DomainManagement";

	public DomainManagement(WOContext aContext) {
		super(aContext);
		// domainList() runs during construction, so the list is fetched and cached before any
		// action runs; with no active site or an early fetch failure the group is given null.
		dataDisplayGroup.setObjectArray(domainList());
		_nameTable = new Hashtable();
	}

	private String hyperlinkText() {
		return ((CVSession) session()).getLocalizedResource("DOMAINMANAGEMENT_RETURNPAGE");
	}

	public String sectionHeadingLabel() {
		// The count comes from the same cached list that fills the display group.
		return super.sectionHeadingTitleWithCount("SITE_WIDE_DOMAINS_LABEL", domainList());
	}

	/**
	 * Looks the row site up in _nameTable and, on a miss, builds the name with the session's
	 * active locale. The name is kept for the life of this page, so a later change of locale does
	 * not alter names already cached.
	 */
	public String siteName() {
		String localizedSiteName = (String) _nameTable.get(site);
		if (localizedSiteName == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(site.displayName(((CVSession) session()).activeLocale()));
			localizedSiteName = sb.toString();
			_nameTable.put(site, localizedSiteName);
		}
		return localizedSiteName;
	}
	

	public String siteNumber() {
		StringBuffer sb = new StringBuffer();
		// Adds one to the inherited index: an index of 0 renders as "1. ".
		sb.append(index + 1);
		sb.append(". ");
		return sb.toString();
	}

	/**
	 * Cached result of domainList(). It stays null, and is recomputed on the next call, while
	 * there is no active site or if the fetch fails before any assignment.
	 */
	private NSArray _domainList = null;

	public NSArray domainList() {
		if (_domainList == null) {
			try {
				if (super.activeSite() != null) {

					Site systemSite = super.cvSession().systemSite();

					// Only an admin, super or support user who is working in the system site gets
					// the full list of parent sites; everyone else is limited to the active site.
					if (super.cvSession().isSuperUserOrAdminOrSupport() && super.activeSite().equals(systemSite)) {

						_domainList = Site.parentSites(super.defaultEditingContext(), super.activeLocale());

						if (_domainList != null) {
							// The fetched NSArray is immutable, so the system site is removed from
							// a mutable copy.
							NSMutableArray tempArray = new NSMutableArray(_domainList);

							// remove the system site
							if (systemSite != null) {
								if (tempArray.containsObject(systemSite)) {
									// Example: fetched parents A, B and system site S become [A,
									// B]; if S is not in the fetched list, that list is kept as it
									// is.
									tempArray.removeObject(systemSite);
									_domainList = tempArray;
								}
							}
						}
					} else {
						// One-element list holding only the active site.
						_domainList = new NSArray(super.activeSite());
					}
				}

			} catch (Throwable thrownCondition) {
				// The error is logged and not rethrown, so the page still renders with whatever
				// _domainList held at that point.
				super.logException(thrownCondition, _className + ".domainList() Problem fetching all the root parent sites");
			}
		}

		return _domainList;
	}

	/**
	 * Builds the schema wrapper for the current site and opens the attribute list. If setup
	 * throws, the error is logged and passed on to the caller.
	 */
	private WOComponent editAttributeAction(LookupCode schemaType, XMLSchema schema) {
		// The page is created before the setup so that it can be configured below. Callers catch
		// the rethrown RuntimeException, revert and show a Message page.
		WOComponent nextPage = pageWithName("SchemaAttributeList");

		try {

			XMLSchemaWrapper selectedSchemaWrapper = new XMLSchemaWrapper();
			SiteWrapper siteWrapper = createWrappper(site);

			selectedSchemaWrapper.setSchemaOwnerWrapper(siteWrapper);
			selectedSchemaWrapper.setSchemaType(schemaType);
			selectedSchemaWrapper.useSchemaForAttributes(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale(), schema);
			((SchemaAttributeList) nextPage).useRootWrapper(selectedSchemaWrapper.rootSchemaWrapper());

		} catch (Throwable e) {
			ExceptionLogWriter.logException(e, _className + ".editAttributeAction()");
			throw new RuntimeException(e);
		}
		return nextPage;
	}

	public WOComponent editUserAttributes() {
		WOComponent nextPage = null;

		try {
			// Fetches the user schema lookup code and the row site's schema of that type, then
			// delegates. Any failure, including one rethrown by editAttributeAction, reverts
			// unsaved changes in the session editing context before the error page is shown.
			LookupCode userCode = LookupCode.userSchemaCode(cvSession().defaultEditingContext());
			XMLSchema schema = XMLSchema.schemaWithTypeAndOwner(cvSession().defaultEditingContext(), userCode, site);

			nextPage = editAttributeAction(userCode, schema);

		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, _className + ".editUserAttributes() " + "Problem setting up wrapper for editing User Attributes for site: " + site);

			cvSession().defaultEditingContext().revert();

			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "DomainManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());

		}

		return nextPage;
	}

	public WOComponent editSiteAttributes() {
		WOComponent nextPage = null;

		try {
			// Same flow as editUserAttributes, using the site schema code instead of the user
			// schema code.
			LookupCode siteCode = LookupCode.siteSchemaCode(cvSession().defaultEditingContext());
			XMLSchema schema = XMLSchema.schemaWithTypeAndOwner(cvSession().defaultEditingContext(), siteCode, site);

			nextPage = editAttributeAction(siteCode, schema);

		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, _className + ".editSiteAttributes() " + "Problem setting up wrapper for editing Site Attributes for site: " + site);

			cvSession().defaultEditingContext().revert();

			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "DomainManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());

		}

		return nextPage;
	}

	/**
	 * Copies the site's stored settings into a new SiteWrapper. canModify() is evaluated at this
	 * moment, and the previous page name is set to DomainManagement.
	 */
	private SiteWrapper createWrappper(Site aSite) throws CVDatabaseException {
		SiteWrapper wrapper = new SiteWrapper();
		wrapper.wrapSchemaOwner(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale(), aSite);
		wrapper.setSelectedUserSchemaResource(XMLSchemaResource.fetchResourceForXMLSchemaInLocale(cvSession().defaultEditingContext(), ((Session) session()).activeLocale(), site
				.designatedUserRegSchema()));
		wrapper.setCanModify(canModify());
		wrapper.setPreviousPageName("DomainManagement");
		wrapper.setDefaultLocale(aSite.defaultLocale());
		wrapper.setSelectedLocales(aSite.availableLocales());

		// A null tag list becomes an empty mutable array, so the wrapper receives a list in either
		// case.
		if (aSite.tagsAssignedToView() != null) {
			wrapper.setSelectedTags(new NSMutableArray(aSite.tagsAssignedToView()));
		} else {
			wrapper.setSelectedTags(new NSMutableArray());
		}

		wrapper.setDefaultRole(aSite.defaultUserRole());
		wrapper.setSiteReferenceKey(aSite.referenceKey());
		resolveTaskAutoAssignment(wrapper, aSite);
		resolveSelfManagement(wrapper, aSite);
		return wrapper;
	}

	/**
	 * Each flag is set to true only when the stored text equals AbstractEO.yes(), ignoring case. A
	 * null or any other value leaves the wrapper's flag untouched.
	 */
	private void resolveTaskAutoAssignment(SiteWrapper aWrapper, Site aSite) {
		if (aSite.autoAssignOnInit() != null) {
			if (aSite.autoAssignOnInit().equalsIgnoreCase(AbstractEO.yes())) {
				aWrapper.setAutoAssignOnInit(true);
			}
		}
		if (aSite.autoAssignOnApprove() != null) {
			if (aSite.autoAssignOnApprove().equalsIgnoreCase(AbstractEO.yes())) {
				aWrapper.setAutoAssignOnApprove(true);
			}
		}
		if (aSite.autoAssignOnReject() != null) {
			if (aSite.autoAssignOnReject().equalsIgnoreCase(AbstractEO.yes())) {
				aWrapper.setAutoAssignOnReject(true);
			}
		}
		if (aSite.autoAssignTranslation() != null) {
			if (aSite.autoAssignTranslation().equalsIgnoreCase(AbstractEO.yes())) {
				aWrapper.setAutoAssignTranslation(true);
			}
		}
	}

	/**
	 * Applies the same yes-text rule as resolveTaskAutoAssignment, here to the three
	 * self-administration flags.
	 */
	private void resolveSelfManagement(SiteWrapper aWrapper, Site aSite) {
		if (aSite.selfAdminCats() != null) {
			if (aSite.selfAdminCats().equalsIgnoreCase(AbstractEO.yes())) {
				aWrapper.setSelfAdministerCategories(true);
			}
		}
		if (aSite.selfAdminLocales() != null) {
			if (aSite.selfAdminLocales().equalsIgnoreCase(AbstractEO.yes())) {
				aWrapper.setSelfAdministerLocales(true);
			}
		}
		if (aSite.selfAdminTeams() != null) {
			if (aSite.selfAdminTeams().equalsIgnoreCase(AbstractEO.yes())) {
				aWrapper.setSelfAdministerTeams(true);
			}
		}
	}

	/**
	 * Opens DomainEdit on a wrapper of the row site. On failure, unsaved changes in the session
	 * editing context are reverted and a Message page linking back here is returned.
	 */
	public WOComponent editAction() {
		WOComponent nextPage = null;

		try {
			nextPage = (DomainEdit) pageWithName("DomainEdit");
			((DomainEdit) nextPage).useWrapper(createWrappper(site));

		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, _className + ".editAction() " + "Problem setting up wrapper for editing site");

			cvSession().defaultEditingContext().revert();

			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "DomainManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());

		}

		return nextPage;
	}

	/**
	 * Prepares DomainEdit for a site that does not exist yet. A new UserInformation flagged as
	 * admin user becomes the wrapper's site administrator.
	 */
	public WOComponent createNewDomain() {
		WOComponent nextPage = null;

		try {
			nextPage = (DomainEdit) pageWithName("DomainEdit");
			SiteWrapper wrapper = new SiteWrapper();
			// Don't wrap the site, there isn't one.
			wrapper.wrapSchemaOwner(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale(), null);

			UserInformation siteAdmin = new UserInformation();
			siteAdmin.setAdminUser(true);
			wrapper.setSiteAdministrator(siteAdmin);

			((DomainEdit) nextPage).useWrapper(wrapper);
		} catch (Throwable thrownCondition) {
			// The failure is wrapped in CVSystemException before it is logged.
			CVSystemException exception = new CVSystemException(thrownCondition);
			ExceptionLogWriter.logException(exception, _className + ".createNewDomain() ");

			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "DomainManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());
		}

		return nextPage;
	}
	
	public void setItemToDelete(Site item) {
		this.itemToDelete = item;
	}

	/**
	 * The deletion target is a new DomainManagement instance with the current row site stored in
	 * its itemToDelete. DeleteConfirmationPage holds that instance as its
	 * IDeletableContentContainer.
	 */
	public WOComponent confirmDeletion() {
		DeleteConfirmationPage nextPage = null;
		WOComponent backPage = null;
		nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
		backPage = pageWithName("DomainManagement");
		
		((DomainManagement)backPage).setItemToDelete(this.site);
		
		nextPage.useDeletableContentPage((IDeletableContentContainer) backPage);
		nextPage.useDeleteConfirmationMessage(((CVSession) session()).getLocalizedResource("DELETECONFIRMATIONPAGE_SITE_DELETE_MESSAGE"));

		return nextPage;
	}
	
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		nextPage = pageWithName("DomainManagement");
		// Deletion runs in a separate action editing context. It is locked here and unlocked in
		// the finally block on every path, including the error returns.
		EOEditingContext ec = EOFactory.actionEditingContext();
		EOFactory.lock(ec);
		try {
			// setup a flag to know that the current site is being deleted so that later on after the
			// site has been deleted you can see if you need to change the active site
			boolean currentSiteBeingDeleted = itemToDelete.equals(((CVSession) session()).activeSite());
			// Log the activity
			StringBuilder comments = new StringBuilder();
			comments.append("USER ATTEMPT TO DELETE REPOSITORY WITH REFERENCE KEY = ").append(itemToDelete.referenceKey());
			// The audit entry is written before the delete is attempted, so it records the attempt
			// even when the delete later fails.
			SecurityAuditLog.info(SecurityAuditLog.SecurityAction.REPOSITORY_DELETED, activeLocale(), activeSite(), activeUser(), comments.toString(), clientIpAddress());
			// Invalidating first makes localInstanceOfObject yield an instance in ec; from here
			// on, itemToDelete refers to that copy.
			ec.invalidateAllObjects();
			itemToDelete = (Site) EOUtilities.localInstanceOfObject(ec, itemToDelete);
			RepositoryActivityLog.logDeleteRepository(itemToDelete);
			// prepareForDeletion runs before deleteObject, and nothing is stored until saveChanges
			// succeeds.
			itemToDelete.prepareForDeletion();
			ec.deleteObject(itemToDelete);
			ec.saveChanges();

			cvSession().refreshSitesInSession();

			// Only an admin, super or support user who deleted the active site is moved to the
			// home page. Otherwise a new DomainManagement page is returned, which fetches its list
			// again in its constructor.
			if (currentSiteBeingDeleted && ((CVSession) session()).isSuperUserOrAdminOrSupport()) {
				// set the active site to the user owner site and return home
				((CVSession) session()).setActiveSite(((CVSession) session()).activeUser().ownerSite());
				nextPage = pageWithName("ApplicationHome");
			} else {
				nextPage = pageWithName("DomainManagement");
			}
		} catch (CVDatabaseException dbException) {
			// For database errors the stack trace is printed, the cause is logged at debug level
			// and extra log info is appended. Then ec is reverted and a Message page is returned.
			dbException.printStackTrace();
			if (dbException.getCause() != null && logger.isDebugEnabled()) {
				logger.debug("", dbException.getCause());
				logger.debug(dbException.getCause().getClass());

			}
			dbException.appendLogInfo(_className + ".deleteSite() problem deleting a site");
			ExceptionLogWriter.logException(dbException, dbException.loggedInfo(), ec);

			ec.revert();

			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "DomainManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());

			return nextPage;
		} catch (Throwable exception) {
			if (exception.getCause() != null && logger.isDebugEnabled()) {
				logger.debug("", exception.getCause());
				logger.debug(exception.getCause().getClass());
			}
			ExceptionLogWriter.logException(exception, _className + ".deleteSite() problem deleting a site", ec);

			ec.revert();

			nextPage = (Message) pageWithName("Message");
			((Message) nextPage).useHyperlinkData(hyperlinkText(), "DomainManagement");
			((Message) nextPage).useTitle(super.userErrorMessageTitle());
			((Message) nextPage).useMessage(super.userErrorMessage());

			return nextPage;
		} finally {
			EOFactory.unlock(ec);
		}
		return nextPage;

	}

	public boolean canModify() {
		// Asks CVSecurityProvider for the canModify right on DomainManagement for this session;
		// the check runs on each call.
		return CVSecurityProvider.authorize((CVSession) session(), "DomainManagement", "canModify");
	}

	public boolean showCriticalButtons() {
		boolean result = false;

		// True only for an admin, super or support user in the system site, on an instance whose
		// repository property allows batch jobs.
		if (super.cvSession().isSuperUserOrAdminOrSupport() && super.activeSite().equals(super.cvSession().systemSite())) {
			if (instanceCanRunBatchJobs()) {
				result = true;
			}
		}

		return result;
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;

		if (actionChoice != null) {
			// Matches after trimming and upper-casing, so " editAction " selects editAction(). A
			// null or unknown choice returns null.
			if (actionChoice.trim().toUpperCase().equals("EDITACTION")) {
				nextPage = editAction();
			} else if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION")) {
				nextPage = confirmDeletion();
			} else if (actionChoice.trim().toUpperCase().equals("CREATENEWDOMAIN")) {
				nextPage = createNewDomain();
			}
		}

		return nextPage;
	}

	@Override
	public void useWrapper(EOBaseWrapper wrapperToUse) throws CVDatabaseException {
		// DomainManagement does not use a wrapper
	}

	public boolean instanceCanRunBatchJobs() {
		// Reads the repository property on every call, with no caching.
		return StringUtils.isValueTrue(Application.getRepositoryProperty("instanceCanRunBatchJobs"));
	}
}
