/*
 * Navigation bar for the design area of the admin UI. Its action methods build and return the next
 * page for domains, sites, keywords, emails, channels, data lists, counters, workflows and tokens,
 * and its boolean methods decide which links appear. Most permission checks combine an
 * authorization for this class, or an inherited check, with systemSitePermission(). Whether the
 * user works with several domains is worked out once per component instance by moreThanOneDomain()
 * and cached. That answer picks the domain page, the previous-page name stored in a site wrapper,
 * and the repository labels.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.Application;
import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.content.ReplacementTokensEdit;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.XMLSchemaResource;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.ContentChannelWrapper;
import com.renrevia.services.wrappers.SiteWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSMutableArray;

public class DesignNavBar extends AdminBasePage {

	/**
	 * Resource name passed to CVSecurityProvider.authorize, so each permission is looked up as
	 * this name plus the action string given in the call.
	 */
	private static String _className = "DesignNavBar";
	/**
	 * Cache flag for moreThanOneDomain(); once true, the session checks are not run again for this
	 * component instance.
	 */
	public boolean checkedMoreThanOneDomain = false;
	/**
	 * Cached result of moreThanOneDomain(); it only has meaning after checkedMoreThanOneDomain is
	 * true.
	 */
	public boolean moreThanOneDomain = false;

	public DesignNavBar(WOContext aContext) {
		super(aContext);
	}

	/**
	 * DomainManagement decides which page is shown for creating a domain; the cast relies on
	 * pageWithName returning that component.
	 */
	public WOComponent addDomain() {
		WOComponent nextPage = pageWithName("DomainManagement");
		nextPage = ((DomainManagement) nextPage).createNewDomain();
		return nextPage;
	}

	/**
	 * With several domains the user gets the management list; otherwise the active site is
	 * previewed directly. If building the wrapper throws, the error is logged and the preview page
	 * is returned without a wrapper. If pageWithName itself throws, null is returned.
	 */
	public WOComponent listDomains() {
		WOComponent nextPage = null;
		if (this.moreThanOneDomain()) {
			return pageWithName("DomainManagement");
		} else {
			try {
				nextPage = pageWithName("DomainPreview");
				((DomainPreview) nextPage).useWrapper(this
						.createWrappper(this.activeSite()));
			} catch (Throwable e) {
				logger.error(e,e);
			}
		}
		return nextPage;
	}

	/**
	 * Checked under this class's name with action "canModify"; the result is also copied into
	 * every site wrapper built here.
	 */
	public boolean canModify() {
		return CVSecurityProvider.authorize((CVSession) this.session(), _className,
				"canModify");
	}

	/**
	 * Fills a new wrapper from aSite: schema owner and registration schema in the session's active
	 * locale, locales, tags, default role, reference key and the yes/no flags. The
	 * CVDatabaseException it declares goes to the caller; listDomains catches it.
	 */
	private SiteWrapper createWrappper(Site aSite) throws CVDatabaseException {
		SiteWrapper wrapper = new SiteWrapper();
		// set up the values in the wrapper
		wrapper.wrapSchemaOwner(this.cvSession().defaultEditingContext(),
				((CVSession) this.session()).activeLocale(), aSite);
		// The user registration schema is taken from aSite.
		wrapper.setSelectedUserSchemaResource(XMLSchemaResource
				.fetchResourceForXMLSchemaInLocale(this.cvSession()
						.defaultEditingContext(), ((Session) this.session())
						.activeLocale(), aSite.designatedUserRegSchema()));
		wrapper.setCanModify(this.canModify());

		// Records where the editor should return, matching the branch in listDomains: the
		// management list with several domains, the preview otherwise.
		if (this.moreThanOneDomain())
			wrapper.setPreviousPageName("DomainManagement");
		else
			wrapper.setPreviousPageName("DomainPreview");

		wrapper.setDefaultLocale(aSite.defaultLocale());
		wrapper.setSelectedLocales(aSite.availableLocales());
		// Tags are copied into a new mutable array. A null tag set becomes an empty array, so the
		// wrapper is never given null.
		if (aSite.tagsAssignedToView() != null) {
			wrapper.setSelectedTags(new NSMutableArray(aSite
					.tagsAssignedToView()));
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
	 * Each setting is a string flag. Only a non-null value equal to AbstractEO.yes(), ignoring
	 * case, turns the wrapper flag on. Any other value, including null, leaves the wrapper's flag
	 * untouched, since nothing here sets it to false.
	 */
	private void resolveTaskAutoAssignment(SiteWrapper wrapper,
			Site aSite) {
		if (aSite.autoAssignOnInit() != null
				&& aSite.autoAssignOnInit().equalsIgnoreCase(AbstractEO.yes())) {
			wrapper.setAutoAssignOnInit(true);
		}

		if (aSite.autoAssignOnApprove() != null
				&& aSite.autoAssignOnApprove()
						.equalsIgnoreCase(AbstractEO.yes())) {
			wrapper.setAutoAssignOnApprove(true);
		}

		if (aSite.autoAssignOnReject() != null
				&& aSite.autoAssignOnReject().equalsIgnoreCase(AbstractEO.yes())) {
			wrapper.setAutoAssignOnReject(true);
		}

		if (aSite.autoAssignTranslation() != null
				&& aSite.autoAssignTranslation().equalsIgnoreCase(
						AbstractEO.yes())) {
			wrapper.setAutoAssignTranslation(true);
		}
	}

	/**
	 * Applies the same yes-string rule to the self-administration flags for categories, locales
	 * and teams.
	 */
	private void resolveSelfManagement(SiteWrapper wrapper,
			Site site) {
		if (site.selfAdminCats() != null
				&& site.selfAdminCats().equalsIgnoreCase(AbstractEO.yes())) {
			wrapper.setSelfAdministerCategories(true);
		}

		if (site.selfAdminLocales() != null
				&& site.selfAdminLocales().equalsIgnoreCase(AbstractEO.yes())) {
			wrapper.setSelfAdministerLocales(true);
		}

		if (site.selfAdminTeams() != null
				&& site.selfAdminTeams().equalsIgnoreCase(AbstractEO.yes())) {
			wrapper.setSelfAdministerTeams(true);
		}
	}

	/**
	 * Public entry so other pages get a wrapper built exactly as listDomains builds it.
	 */
	public SiteWrapper createSiteWrapper(Site aSite)
			throws CVDatabaseException {
		return createWrappper(aSite);
	}

	/**
	 * True only when there is an active site, that site equals the system site, and the session is
	 * super support, super admin or super user. Any exception is logged at debug level and leaves
	 * the answer false. For example, a super admin on a non-system site gets false, and that value
	 * is cached. A later change of active site in the same instance is not seen.
	 */
	public boolean moreThanOneDomain() {
		if (!this.checkedMoreThanOneDomain) {
			try {
				if (super.activeSite() != null) {
					Site systemSite = super.cvSession().systemSite();

					if ((super.cvSession().isSuperSupport()
							|| super.cvSession().isSuperAdmin() || super.cvSession()
							.isSuperUser()) && super.activeSite().equals(systemSite)) {
						if (this.logger.isDebugEnabled())
							this.logger.debug("moreThanOneDoman = true");
						this.moreThanOneDomain = true;
					}
				}
			} catch (Exception e) {
			  if(logger.isDebugEnabled())
			    logger.debug(e);
			}
			// Set even after an exception, so a failing check is not retried on every render.
			this.checkedMoreThanOneDomain = true;
		}
		return this.moreThanOneDomain;
	}

	public boolean canViewDomainInfo() {
		boolean result = CVSecurityProvider.authorize((CVSession) this.session(),
				_className, "canViewDomainInfo");
		return result;
	}

	/**
	 * Needs all three conditions: a privileged session, the active site equal to the system site,
	 * and the repository property instanceCanRunBatchJobs read as true by StringUtils.isValueTrue.
	 * Unlike moreThanOneDomain, this is evaluated on every call.
	 */
	public boolean canAddDomain() {
		boolean result = false;
		if (super.cvSession().isSuperUserOrAdminOrSupport()
				&& super.activeSite().equals(super.cvSession().systemSite())
				&& StringUtils.isValueTrue(Application
						.getRepositoryProperty("instanceCanRunBatchJobs")))
			result = true;
		return result;
	}

	/**
	 * SiteList builds and returns the page for a new site.
	 */
	public WOComponent addSite() {
		WOComponent nextPage = pageWithName("SiteList");
		nextPage = ((SiteList) nextPage).addSite();
		return nextPage;
	}

	public WOComponent siteList() {
		return pageWithName("SiteList");
	}

	/**
	 * The inherited view permission must hold; systemSitePermission() runs only when it does,
	 * because && short-circuits.
	 */
	public boolean canViewSiteInfo() {
		boolean result = super.canViewViews();
		result = result && systemSitePermission();
		return result;
	}

	public boolean canAddSite() {
		boolean result = super.canModifyViews();
		result = result && systemSitePermission();
		return result;
	}

	/**
	 * The flag tells KeywordManagement the request came from the nav bar. It must be set before
	 * addKeywordToRoot, which returns the page to show.
	 */
	public WOComponent addKeyword() {
		WOComponent nextPage = pageWithName("KeywordManagement");
		((KeywordManagement) nextPage).requestIsFromNavBar = true;

		return ((KeywordManagement) nextPage).addKeywordToRoot();
	}

	public WOComponent listKeywords() {
		return pageWithName("TagBranchManagement");
	}
	
	public WOComponent addEmail() {
		// newEvent prepares the edit page to create an email instead of editing one.
		EmailEdit nextPage = (EmailEdit) pageWithName("EmailEdit");
		nextPage.newEvent();
		return nextPage;
	}

	public WOComponent listEmails() {
		return pageWithName("EmailManagement");
	}

	public WOComponent addFile() {
		return null;
	}

	public WOComponent listFiles() {
		return null;
	}

	public boolean canViewPageInfo() {
		boolean result = CVSecurityProvider.authorize((CVSession) this.session(),
				_className, "canViewPageInfo");
		result = result && systemSitePermission();
		return result;
	}

	public boolean canAddPage() {
		boolean result = CVSecurityProvider.authorize((CVSession) this.session(),
				_className, "canAddPage");
		result = result && systemSitePermission();
		return result;
	}

	/**
	 * Site channels: the list is scoped to the session's application site code, and the new
	 * wrapper gets the same code as its usage context.
	 */
	public WOComponent addContentChannel() {
		ContentChannelList nextPage = (ContentChannelList) pageWithName("ContentChannelList");
		ContentChannelWrapper wrapper = new ContentChannelWrapper();
		
		nextPage.setLookupCode(super.cvSession().applicationSiteCode());
		wrapper.setUsageContext(super.cvSession().applicationSiteCode());

		return (nextPage.addAction(wrapper));
	}

	/**
	 * The usage context comes from the external lookup code. Unlike addContentChannel, the list's
	 * own lookup code is not set here.
	 */
	public WOComponent addExternalChannel() {
		ContentChannelList nextPage = (ContentChannelList) pageWithName("ContentChannelList");
		ContentChannelWrapper wrapper = new ContentChannelWrapper();

		wrapper.setUsageContext(LookupCode
				.applicationExternalCode(cvSession().defaultEditingContext()));

		return (nextPage.addAction(wrapper));

	}

	public WOComponent addSystemChannel() {
		ContentChannelList nextPage = (ContentChannelList) pageWithName("ContentChannelList");

		// set up an empty wrapper and set the type
		ContentChannelWrapper wrapper = new ContentChannelWrapper();

		wrapper.setUsageContext(LookupCode
				.applicationSystemCode(cvSession().defaultEditingContext()));

		// tell the edit component to add a new item using the wrapper
		return (nextPage.addAction(wrapper));
	}

	/**
	 * Each list method differs only in the lookup code that scopes the list: site code here,
	 * external and system codes below.
	 */
	public ContentChannelList listContentChannels() {
		ContentChannelList nextPage = (ContentChannelList) pageWithName("ContentChannelList");
		nextPage.setLookupCode(super.cvSession().applicationSiteCode());
		return nextPage;
	}

	public ContentChannelList listExternalChannels() {
		ContentChannelList nextPage = (ContentChannelList) pageWithName("ContentChannelList");

		nextPage.setLookupCode(LookupCode.applicationExternalCode(cvSession()
				.defaultEditingContext()));

		return nextPage;
	}

	public ContentChannelList listSystemChannels() {
		ContentChannelList nextPage = (ContentChannelList) pageWithName("ContentChannelList");
		nextPage.setLookupCode(LookupCode.applicationSystemCode(cvSession()
				.defaultEditingContext()));
		return nextPage;
	}

	/**
	 * Only super users who also pass systemSitePermission() see system channels; external channels
	 * below use the same rule.
	 */
	public boolean canViewSystemChannels() {
		return (((CVSession) this.session()).isSuperUser() && systemSitePermission());
	}

	public boolean canViewExternalChannels() {
		return (((CVSession) this.session()).isSuperUser() && systemSitePermission());
	}
	
	/**
	 * Narrows the inherited token permission to pages that also pass systemSitePermission().
	 */
	@Override
	public boolean canViewTokens() {
		return (super.canViewTokens() && systemSitePermission());
	}

	public boolean canViewChannelInfo() {
		boolean result = CVSecurityProvider.authorize((CVSession) this.session(),
				_className, "canViewChannelInfo");
		result = result && systemSitePermission();
		return result;
	}

	public boolean canAddChannel() {
		boolean result = CVSecurityProvider.authorize((CVSession) this.session(),
				_className, "canAddChannel");
		result = result && systemSitePermission();
		return result;
	}

	public boolean canViewKeywordInfo() {
		boolean result = super.canViewCategoryTags();
		result = result && systemSitePermission();
		return result;
	}

	public boolean canAddKeywords() {
		boolean result = super.canEditCategoryTags();
		result = result && systemSitePermission();
		return result;
	}
	
	public boolean canViewEmailInfo() {
		boolean result = CVSecurityProvider.authorize((CVSession) this.session(),
				_className, "canViewEmailInfo");
		result = result && systemSitePermission();
		return result;
	}

	/**
	 * Depends only on super-user status, with no authorization lookup or system-site check, unlike
	 * the email view check above.
	 */
	public boolean canAddEmail() {
		return ((CVSession) this.session()).isSuperUser();
	}

	public boolean canViewFileInfo() {
		boolean result = CVSecurityProvider.authorize((CVSession) this.session(),
				_className, "canViewFileInfo");
		result = result && systemSitePermission();
		return result;
	}

	public boolean canAddFiles() {
		boolean result = CVSecurityProvider.authorize((CVSession) this.session(),
				_className, "canAddFiles");
		result = result && systemSitePermission();
		return result;
	}

	public WOComponent goToDataListManagement() {
		return pageWithName("DataListManagement");
	}

	public WOComponent addDataList() {
		// Called with null instead of an existing data list.
		DataListEdit nextPage = (DataListEdit) pageWithName("DataListEdit");
		nextPage.useDataList(null);
		return nextPage;
	}

	public boolean canViewDataListManagement() {
		return super.canViewDataLists();
	}

	public boolean canModifyDataListManagement() {
		return super.canModifyDataLists();
	}

	/**
	 * Viewing counters also needs systemSitePermission(); the edit check below only uses the
	 * inherited permission.
	 */
	@Override
	public boolean canViewCustomCounter() {
		return super.canViewCustomCounter() && systemSitePermission();
	}
	public boolean canEditCustomCounter(){
		return super.canModifyCustomCounter();
	}

	public WOComponent goCustomCounter() {
		WOComponent nextPage = pageWithName("CustomCounterList");
		return nextPage;
	}

	public WOComponent addCustomCounter() {
		CustomCounterEdit nextPage = (CustomCounterEdit) pageWithName("CustomCounterEdit");
		nextPage.useMetric(null);
		return nextPage;
	}
	
	/**
	 * Each workflow check adds systemSitePermission() to the inherited permission.
	 */
	@Override
	public boolean canDeleteWorkflow(){
		return super.canDeleteWorkflow() && systemSitePermission();
	}
	@Override
	public boolean canModifyWorkflow(){
		return super.canModifyWorkflow() && systemSitePermission();
	}
	@Override
	public boolean canViewWorkflow(){
		return super.canViewWorkflow() && systemSitePermission();
	}
	
	public WOComponent listWorkflows(){
		return pageWithName("WorkflowList");
	}
	
	public WOComponent addWorkflow(){
		return pageWithName("WorkflowAdd");
	}
	
	/**
	 * Label follows the cached domain check: the list label with several domains, the manage label
	 * otherwise.
	 */
	public String getRepositoryListText(){
		String ret ="";
		
		if(moreThanOneDomain()){
			ret = this.getLocalizedResource("SITE_WIDE_LIST_LABEL");
		}else
			ret  = this.getLocalizedResource("SITE_WIDE_MANAGE_LABEL");
		
		return ret;
	}
	/**
	 * Same choice for the heading: the domains label with several domains, the single-domain label
	 * otherwise.
	 */
	public String getRepositoryText(){
		String ret ="";
		
		if(moreThanOneDomain()){
			ret = this.getLocalizedResource("DESIGNNAVBAR_DOMAINS");
		}else
			ret  = this.getLocalizedResource("SITE_WIDE_DOMAIN_LABEL");
		
		return ret;
	}
	
	@Override
	public boolean canModifyTokens(){
		return super.canModifyTokens();
	}
	
	public WOComponent addTokens(){
		// A fresh token list is set as the previous page, so leaving the edit page returns to the
		// list.
		ReplacementTokensEdit nextPage = (ReplacementTokensEdit) pageWithName("ReplacementTokensEdit");
		nextPage.setPreviousPage(pageWithName("ReplacementTokensList"));
		
		return nextPage;
	}
	
	public WOComponent listTokens(){
		return pageWithName("ReplacementTokensList");
	}
}
