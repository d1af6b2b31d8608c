/*
 * Edits one security role in the admin UI: its name, reference key, role type, secured activities,
 * content channel privileges, survey privileges, workflow steps and user group tags. The
 * constructor sorts every activity the current user may grant into category and subcategory
 * dictionaries. The page walks these dictionaries by setting the public iteration fields before it
 * calls the per-row name and checkbox methods. useWrapper copies the role's current state from a
 * RoleWrapper into the selection arrays, and the checkbox getter and setter pairs edit those
 * arrays. saveAction validates through isValid, writes the values into the wrapper, reconciles
 * each relationship with its selection and commits the editing context. useWrapper has to run
 * before rendering, because most methods read wrapper or selectedActivities without a null check.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.SortUtils;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentChannelPrivilege;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecuredActivity;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyPrivilege;
import com.renrevia.model.Tag;
import com.renrevia.model.Workflow;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.utilities.OwnerResourceComparator;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.RoleWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Public fields such as activity, contentChannel, contentChannelPrivilege, survey,
 * surveyPrivilege, workflowStep, nextWorkflow, activityCategory, activitySubCategory and
 * activityToUse are never assigned in this class. The per-row methods read whatever value these
 * fields hold when called, so each must be set before the matching name or checkbox method runs.
 */
public class RoleProperty extends AdminListPage implements INavigationForm {

	private NSArray _categoryRoleArray = null;
	/**
	 * Passed to CVSecurityProvider.authorize as the class key for the canModifyRole permission
	 * check.
	 */
	private static final String _className = "RoleProperty";
	/**
	 * Sorted copy of the role's channel privileges, computed once by
	 * sortedContentChannelPrivileges. Later changes to the role's privileges are not reflected in
	 * it.
	 */
	private NSArray _sortedContentChannelPrivileges = null;
	/**
	 * Security tags the current user may assign, built once by securityTagArray.
	 */
	private NSArray _tagArray = null;

	public String actionChoice;
	public SecuredActivity activity = null;

	/**
	 * Localized activity names keyed by SecuredActivity, shared by activityLocalizedName and
	 * sortActivityListByName. Names are cached in the locale active at first lookup, and null
	 * names are never stored.
	 */
	private Hashtable activityNameTable = null;
	public LookupCode categoryCode = null;
	public String codeName = null;
	public NSArray collaborationActivities = null;
	public NSArray configurationActivities = null;
	public NSArray contentActivities = null;
	public ContentChannel contentChannel = null;
	public ContentChannelPrivilege contentChannelPrivilege = null;

	public Survey survey = null;
	public SurveyPrivilege surveyPrivilege = null;

	/**
	 * Content channel privileges of the active user, fetched on the first canSeePrivilege call and
	 * reused for every later row.
	 */
	private NSArray channelPrivilegesForUser = null;
	/**
	 * Survey privileges of the active user, cached the same way by canSeeSurveyPrivilege.
	 */
	private NSArray surveyPrivilegesForUser = null;
	/**
	 * Working selection of survey privileges. useWrapper replaces it with a copy of the role's
	 * privileges, setHasSurveyPrivilege edits it, and saveAction reconciles the role against it.
	 */
	public NSMutableArray selectedSurveyPrivileges = new NSMutableArray();
	/**
	 * Working selection of content channel privileges, maintained the same way through useWrapper,
	 * setHasPrivilege and saveAction.
	 */
	public NSMutableArray selectedContentChannelPrivileges = new NSMutableArray();
	public NSArray designActivities = null;

	/**
	 * Localized names of role type codes keyed by LookupCode, filled by codeName.
	 */
	private Hashtable localeNameTable = null;
	public boolean nameError = false;
	public boolean pageError = false;
	/**
	 * Display names keyed by either a ContentChannelPrivilege or a SurveyPrivilege, shared by
	 * contentChannelPrivilegeLocalizedName and sortContentChannelListByName.
	 */
	private Hashtable privNameTable = null;
	public NSArray reportActivities = null;
	public SecurityRole role = null;
	public String roleName = null;
	public String referenceKey = null;
	public boolean referenceKeyError = false;
	public String referenceKeyErrorMessage = null;
	public boolean roleTypeError = false;
	/**
	 * Activities ticked for the role. It stays null until useWrapper or generateSelectedActivities
	 * creates it, and isActivityChecked and setIsActivityChecked read it without a null check.
	 */
	public NSMutableArray selectedActivities = null;
	public LookupCode selectedCategoryCode = null;
	/**
	 * The per-category selections below are combined only by generateSelectedActivities.
	 * saveAction passes selectedActivities as it stands.
	 */
	public NSMutableArray selectedCollaborationActivities = new NSMutableArray();
	public NSMutableArray selectedConfigurationActivities = new NSMutableArray();
	public NSMutableArray selectedContentActivities = new NSMutableArray();
	public NSMutableArray selectedDesignActivities = new NSMutableArray();

	public NSMutableArray selectedReportActivities = new NSMutableArray();
	public NSMutableArray selectedDataActivities = new NSMutableArray();

	/**
	 * ParentChildSelector for user group tags, created once by usergroupsComponent and kept for
	 * the life of this page.
	 */
	ParentChildSelector userGroupsPage = null;

	public NSMutableArray selectedSupportActivities = new NSMutableArray();
	public NSArray selectedTags = null;
	public NSMutableArray selectedUserActivities = new NSMutableArray();
	public Site site = null;

	private Hashtable siteNameTable = null;
	public NSArray supportActivities = null;
	public NSArray userActivities = null;
	public Tag userGroup = null;

	public RoleWrapper wrapper = null;
	public WorkflowStep workflowStep;

	/**
	 * Localized workflow step names keyed by WorkflowStep, filled by workflowLocalizedName.
	 */
	private NSMutableDictionary stepNameDict = new NSMutableDictionary();

	/**
	 * Steps shown for each workflow, keyed by Workflow and filled by stepsForWorkflow. Only
	 * non-empty lists are stored.
	 */
	private NSMutableDictionary stepArrayDict = new NSMutableDictionary();
	/**
	 * Working selection of workflow steps. useWrapper initialises it from the role,
	 * setHasWorkflowStep edits it, and saveAction reconciles the role against it.
	 */
	private NSMutableArray selectedWorkflowSteps = new NSMutableArray();
	public boolean isWebRole = false;

	/**
	 * When true, isValid reports a missing reference key whatever referenceKey holds.
	 */
	public boolean eoRefKeyFieldFailed = false;
	/**
	 * Upper bound passed to Tag.parentSecurityTagsForSite. The default of 100 stays in force when
	 * the config parameter can't be read.
	 */
	private int MAX_COUNT = 100;

	private NSArray _sortedSurveyPrivileges = null;

	/**
	 * Maps each category LookupCode to a dictionary from subcategory LookupCode to the activities
	 * in that subcategory, built by setActivityToCategory.
	 */
	public NSMutableDictionary categoryDict = new NSMutableDictionary();
	/**
	 * Maps each category LookupCode to the activities that have no active subcategory.
	 */
	public NSMutableDictionary noSubDict = new NSMutableDictionary();
	public LookupCode activityCategory = null;
	public LookupCode activitySubCategory = null;
	public SecuredActivity activityToUse = null;
	/**
	 * Subcategories that received at least one activity, in the order first seen.
	 * initialParentCheckScriptArray builds its script array from this list.
	 */
	public NSMutableArray subCatsUsed = new NSMutableArray();

	/**
	 * Workflows offered on the page, computed once by workflowsForRepository.
	 */
	private NSArray workflowsForRepository = null;

	public Workflow nextWorkflow = null;

	/**
	 * Reads the list size limit, then creates the name caches and sorts every grantable activity
	 * into categoryDict and noSubDict. Anything thrown during grouping is logged and leaves the
	 * dictionaries partly filled.
	 */
	public RoleProperty(WOContext context) {
		super(context);
		try {
			MAX_COUNT = cvSession().getConfigParameterAsInt("SELECT_LIST_MAX_COUNT");
		} catch (CVException cve) {
			logger.error("Config parameter SELECT_LIST_MAX_COUNT not set properly");
		}
		try {
			activityNameTable = new Hashtable();
			privNameTable = new Hashtable();
			siteNameTable = new Hashtable();
			localeNameTable = new Hashtable();
			// assignActivities narrows the full list to the activities the current user holds,
			// unless that user is super user, admin or support.
			NSArray activities = assignActivities(SecuredActivity.allActivities(cvSession().defaultEditingContext()));
			if (activities != null) {
				Enumeration e = activities.objectEnumerator();
				while (e.hasMoreElements()) {
					SecuredActivity nextActivity = (SecuredActivity) e.nextElement();
					// DELETE_USER and DELETE_WEB_USERS are never grouped, so they appear in no
					// category section of the page.
					if (!isSkipSecuredActivity(nextActivity.systemValue())) {
						nextActivity.securedAppItem();
						boolean processActivity = true;
						if (processActivity) {
							setActivityToCategory(nextActivity);
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "RoleProperty()");
		}
	}

	/** checks if the current activity is among the list of secured activities to skip the process
	 * @param systemValue
	 */
	private boolean isSkipSecuredActivity(String systemValue) {
		// The match ignores case, so "delete_user" is skipped as well.
		if ("DELETE_USER".equalsIgnoreCase(systemValue) || "DELETE_WEB_USERS".equalsIgnoreCase(systemValue)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the web-role mode and, when it is enabled, replaces selectedCategoryCode with the
	 * web-based role code. useWrapper with a non-null wrapper also overwrites
	 * selectedCategoryCode, so whichever of the two runs last decides the role type.
	 */
	public void useWebRoles(boolean value) {
		isWebRole = value;
		if (isWebRole) {
			try {
				// On a database error, selectedCategoryCode keeps its previous value and the error
				// is logged.
				selectedCategoryCode = LookupCode.webBasedRoleCode(super.defaultEditingContext());
			} catch (CVDatabaseException e) {
				super.logException(e);
			}
		}
	}

	/**
	 * True only for an existing role whose current type has the system value VIEW_ADMINISTRATOR.
	 * It expects wrapper and selectedCategoryCode to be set.
	 */
	public boolean showTypeDropDown() {
		boolean result = false;
		if (!wrapper.isNewRole()) {
			if (selectedCategoryCode.systemValue().equals("VIEW_ADMINISTRATOR")) {
				result = true;
			}
		}
		return result;
	}

	public String activityDisplayString() {
		StringBuffer sb = new StringBuffer();
		sb.append(activityLocalizedName());
		return sb.toString();
	}

	/**
	 * Checks the cache first and, on a miss, asks the activity for its name in the active locale.
	 * A failure is logged and yields null, and null results are not cached, so they are fetched
	 * again on every call.
	 */
	public String activityLocalizedName() {
		String activityLocalizedName = (String) activityNameTable.get(activity);
		if (activityLocalizedName == null) {
			try {
				activityLocalizedName = activity.displayName(super.activeLocale());
				if (activityLocalizedName != null) {
					activityNameTable.put(activity, activityLocalizedName);
				}
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.activityLocalizedName() Problem fetching activity localized name for activity" + activity + "in locale" + super.activeLocale());
			}
		}
		return activityLocalizedName;
	}

	/**
	 * Super users, admins and support get the list unchanged. Anyone else gets only the activities
	 * that are also in their own securedActivitiesForUser. These are collected from the end
	 * backwards, so the order is reversed: [A, B, C], with the user holding A and C, gives [C, A].
	 */
	private NSArray assignActivities(NSArray value) {
		NSArray activities = value;
		if (((CVSession) session()).isSuperUserOrAdminOrSupport())
			return activities;

		NSMutableArray limitedActivities = new NSMutableArray();
		Object nextActivity = null;
		int i = activities.count();
		while (i > 0) {
			i--;
			nextActivity = activities.objectAtIndex(i);
			if (((CVSession) session()).activeUser().securedActivitiesForUser().containsObject(nextActivity)) {
				limitedActivities.addObject(nextActivity);
			}
		}
		return limitedActivities;
	}

	/**
	 * Joins the privilege display name and the channel name with one space; privilege "Edit" on
	 * channel "News" gives "Edit News". Any failure is logged and yields null.
	 */
	private String buildContentChannelPrivilegeName(ContentChannelPrivilege value) {
		String result = null;
		try {
			String privilegeResult = value.privilege().displayName(super.activeLocale());
			String contentChannelResult = value.contentChannel().name(super.activeLocale());
			StringBuffer sb = new StringBuffer();
			sb.append(privilegeResult);
			sb.append(" ");
			sb.append(contentChannelResult);
			result = sb.toString();
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "RoleProperty.buildContentChannelPrivilegeName() problem localizing a contentChannelPrivilege:" + value, cvSession().defaultEditingContext());
		}
		return result;
	}

	/**
	 * Web roles defer to canModifyWebRoles. Other roles can't be changed when they are the default
	 * administrator role; otherwise CVSecurityProvider must authorize canModifyRole for this
	 * class.
	 */
	public boolean canModifyRole() {
		if (isWebRole) {
			return super.canModifyWebRoles();
		} else {
			return (!isSiteAdminRole() && CVSecurityProvider.authorize((CVSession) this.session(), _className, "canModifyRole"));
		}
	}

	/**
	 * False whenever the wrapper holds no SecurityRole.
	 */
	public boolean isSiteAdminRole() {
		return wrapper.securityRole() != null && wrapper.securityRole().isDefaultAdministratorRole();
	}

	/**
	 * Returns the inverse of what its name says. It is false when the user is super user, admin,
	 * support or site admin, or already holds the current contentChannelPrivilege, and true
	 * otherwise.
	 */
	public boolean canSeePrivilege() {
		boolean result = false;
		if (channelPrivilegesForUser == null) {
			channelPrivilegesForUser = ((CVSession) session()).activeUser().contentChannelPrivilegesForUser();
		}
		if (((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin() || (channelPrivilegesForUser != null && channelPrivilegesForUser.containsObject(contentChannelPrivilege))) {
			result = true;
		}
		return !result;
	}

	/**
	 * Applies the same inverted test as canSeePrivilege to surveyPrivilege and the user's survey
	 * privileges.
	 */
	public boolean canSeeSurveyPrivilege() {
		boolean result = false;
		if (surveyPrivilegesForUser == null) {
			surveyPrivilegesForUser = ((CVSession) session()).activeUser().surveyPrivilegesForUser();
		}
		if (((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin() || (surveyPrivilegesForUser != null && surveyPrivilegesForUser.containsObject(surveyPrivilege))) {
			result = true;
		}
		return !result;
	}

	/**
	 * Returns to the role list in the same web-role mode. Nothing in the editing context is
	 * reverted here.
	 */
	public WOComponent cancelChanges() {
		RoleList nextPage = (RoleList) pageWithName("RoleList");
		nextPage.useWebRoles(isWebRole);
		return nextPage;
	}

	/**
	 * Super users get every role type except super user, and all other users get the restricted
	 * set. The result is cached; an exception is logged and leaves the cache null, so the next
	 * call retries.
	 */
	public NSArray categoryRoleArray() {
		try {
			if (_categoryRoleArray == null) {
				if (((CVSession) session()).isSuperUser()) {
					_categoryRoleArray = LookupCode.allCodesForRoleExceptSuperUser(cvSession().defaultEditingContext(), super.activeLocale());
				} else {
					_categoryRoleArray = LookupCode.restrictedCategoryCodesForRoles(cvSession().defaultEditingContext(), super.activeLocale());
				}
			}
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "RoleProperty.categoryRoleArray()");
		}
		return _categoryRoleArray;
	}

	/**
	 * Cached per categoryCode. Any exception is logged, and the value reached so far is returned.
	 */
	public String codeName() {
		String codeName = "";
		try {
			codeName = (String) localeNameTable.get(categoryCode);
			if (codeName == null) {
				codeName = categoryCode.name(super.activeLocale());
				localeNameTable.put(categoryCode, codeName);
			}
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "RoleProperty.codeName()");
		}
		return codeName;
	}

	/**
	 * Resets the inherited index counter to 1 so that startRow begins a fresh alternation for the
	 * list about to be shown. The other list methods here reset it the same way.
	 */
	public NSArray collaborationActivitiesArray() {
		index = 1;
		if (collaborationActivities == null) {
			try {
				// Fetched once per page and filtered by assignActivities. A failure is logged and
				// leaves the field null, so the next call retries; the other activity array
				// methods behave alike.
				collaborationActivities = assignActivities(SecuredActivity.collaborationActivities(cvSession().defaultEditingContext(), super.activeLocale()));
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.collaborationActivitiesArray()   Problem fetching the collaboration Activities Array!");
			}
		}
		return collaborationActivities;
	}

	public NSArray configurationActivitiesArray() {
		index = 1;
		if (configurationActivities == null) {
			try {
				configurationActivities = assignActivities(SecuredActivity.configurationActivities(cvSession().defaultEditingContext(), super.activeLocale()));
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.localizationActivitiesArray()   Problem fetching the localization Activities Array!");
			}
		}
		return configurationActivities;
	}

	public NSArray contentActivitiesArray() {
		index = 1;
		if (contentActivities == null) {
			try {
				contentActivities = assignActivities(SecuredActivity.contentActivities(cvSession().defaultEditingContext(), super.activeLocale()));
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.contentActivitiesArray()   Problem fetching the content activities array!");
			}
		}
		return contentActivities;
	}

	/**
	 * Fetched anew on every call with no caching; a failure is logged and yields null.
	 * initialParentCheckForChannelsScriptArray calls this method too.
	 */
	public NSArray contentChannelList() {
		NSArray localizedContentChannelList = null;
		try {
			localizedContentChannelList = ContentChannel.allForSiteInLocale(cvSession().defaultEditingContext(), ((Session) session()).activeLocale(), ((Session) session()).activeSite(), false);
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "RoleProperty.contentChannelList()");
		} catch (Throwable e) {
			ExceptionLogWriter.logException(e, "RoleProperty.contentChannelList() -- Unable to fetch list of ContenChannels");
		}
		return localizedContentChannelList;
	}

	/**
	 * Collects surveys of the user form, newsletter form and channel alert form types assigned to
	 * the active site in the active locale. Any failure yields null.
	 */
	public NSArray surveyList() {
		NSArray result = null;
		try {
			NSMutableArray types = new NSMutableArray();
			types.addObject(LookupCode.userFormCode(cvSession().defaultEditingContext()));
			types.addObject(LookupCode.newsLetterFormCode(cvSession().defaultEditingContext()));
			types.addObject(LookupCode.channelAlertFormCode(cvSession().defaultEditingContext()));
			result = Survey.surveysAssignedToSitesInLocaleAndTypes(cvSession().defaultEditingContext(), ((CVSession) session()).activeLocale(), new NSArray(super.activeSite()), types, false);
		} catch (CVDatabaseException e) {
			// Context is appended to the exception before its accumulated info is logged.
			e.appendLogInfo("RoleProperty.surveyList() -- Unable to fetch list of Surveys");
			ExceptionLogWriter.logException(e.loggedInfo());
		} catch (Throwable e) {
			ExceptionLogWriter.logException(e, "RoleProperty.surveyList() -- Unable to fetch list of Surveys");
		}
		return result;
	}

	public String surveyName() {
		return survey.name(super.activeLocale());
	}

	/**
	 * Returns the localized name for contentChannel *
	 */

	public String contentChannelName() {
		return contentChannel.name(super.activeLocale());
	}

	/**
	 * * localized name for contentChannelPrivilege
	 */

	public String contentChannelPrivilegeLocalizedName() {
		// Caches the same way as activityLocalizedName, using buildContentChannelPrivilegeName. A
		// channel privilege therefore shows the same text here and in
		// sortedContentChannelPrivileges.
		String privilegeLocalizedName = (String) privNameTable.get(contentChannelPrivilege);
		if (privilegeLocalizedName == null) {
			privilegeLocalizedName = buildContentChannelPrivilegeName(contentChannelPrivilege);
			if (privilegeLocalizedName != null) {
				privNameTable.put(contentChannelPrivilege, privilegeLocalizedName);
			}
		}
		return privilegeLocalizedName;
	}

	/**
	 * The design activities
	 */

	public NSArray designActivitiesArray() {
		index = 1;
		if (designActivities == null) {
			try {
				designActivities = assignActivities(SecuredActivity.designActivities(cvSession().defaultEditingContext(), super.activeLocale()));
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.designActivitiesArray()   Problem fetching the design Activities Array!");
			}
		}
		return designActivities;
	}

	private NSArray dataActivities = null;

	public NSArray dataActivitiesArray() {
		index = 1;
		if (dataActivities == null) {
			try {
				dataActivities = assignActivities(SecuredActivity.dataActivities(cvSession().defaultEditingContext(), super.activeLocale()));
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.dataActivitiesArray()   Problem fetching the data Activities Array!");
			}
		}
		return dataActivities;
	}

	/**
	 * Replaces selectedActivities with the eight per-category selections joined in a fixed order.
	 * Ticks made through setIsActivityChecked are lost, and an activity present in two lists
	 * appears twice.
	 */
	public void generateSelectedActivities() {
		selectedActivities = new NSMutableArray();
		selectedActivities.addObjectsFromArray(selectedContentActivities);
		selectedActivities.addObjectsFromArray(selectedUserActivities);
		selectedActivities.addObjectsFromArray(selectedConfigurationActivities);
		selectedActivities.addObjectsFromArray(selectedCollaborationActivities);
		selectedActivities.addObjectsFromArray(selectedSupportActivities);
		selectedActivities.addObjectsFromArray(selectedReportActivities);
		selectedActivities.addObjectsFromArray(selectedDesignActivities);
		selectedActivities.addObjectsFromArray(selectedDataActivities);
	}

	/**
	 * Getter half of the channel privilege checkbox: true when contentChannelPrivilege is in the
	 * working selection.
	 */
	public boolean hasPrivilege() {
		boolean result = false;
		if (selectedContentChannelPrivileges.containsObject(contentChannelPrivilege)) {
			result = true;
		}
		return result;
	}

	/**
	 * Setter half: adds or removes contentChannelPrivilege, checking membership first so the
	 * selection never holds it twice.
	 */
	public void setHasPrivilege(boolean isChecked) {
		if (isChecked) {
			if (!selectedContentChannelPrivileges.containsObject(contentChannelPrivilege)) {
				selectedContentChannelPrivileges.addObject(contentChannelPrivilege);
			}
		} else {
			if (selectedContentChannelPrivileges.containsObject(contentChannelPrivilege)) {
				selectedContentChannelPrivileges.removeObject(contentChannelPrivilege);
			}
		}
	}

	/**
	 * Getter half of the survey privilege checkbox, tested against selectedSurveyPrivileges.
	 */
	public boolean hasSurveyPrivilege() {
		boolean result = false;
		if (selectedSurveyPrivileges.containsObject(surveyPrivilege)) {
			result = true;
		}
		return result;
	}

	/**
	 * Adds or removes surveyPrivilege, checking membership first so the selection never holds it
	 * twice.
	 */
	public void setHasSurveyPrivilege(boolean isChecked) {
		if (isChecked) {
			if (!selectedSurveyPrivileges.containsObject(surveyPrivilege)) {
				selectedSurveyPrivileges.addObject(surveyPrivilege);
			}
		} else {
			if (selectedSurveyPrivileges.containsObject(surveyPrivilege)) {
				selectedSurveyPrivileges.removeObject(surveyPrivilege);
			}
		}
	}

	public String hyperlinkText() {
		return ((CVSession) session()).getLocalizedResource("SITEWIDE_RETURN_TO_ROLE_MAINTENANCE");
	}

	/**
	 * Clears all error flags, then checks the name, role type and reference key. pageError is set
	 * when any check fails, and the method returns its inverse; saveAction stops when this returns
	 * false.
	 */
	public boolean isValid() {
		nameError = false;
		roleTypeError = false;
		pageError = false;
		referenceKeyError = false;
		// Null or whitespace-only names fail, so "  " counts as missing.
		if ((roleName == null) || (roleName.trim().equals(""))) {
			nameError = true;
		}
		if (selectedCategoryCode == null) {
			roleTypeError = true;
		}
		// Validation code for roleReferenceKey check
		if ((referenceKey == null) || referenceKey.trim().isEmpty() || eoRefKeyFieldFailed) {
			// A null, blank or flagged key gets the "required" message. Only a key that passes
			// this test is checked, trimmed, for invalid characters.
			referenceKeyError = true;
			referenceKeyErrorMessage = "SITE_WIDE_REFERENCEKEY_REQUIRED_LABEL";
		} else if (StringUtils.referenceKeyHasInvalidCharacters(referenceKey.trim())) {
			referenceKeyError = true;
			referenceKeyErrorMessage = "SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE";
		}
		// If no errors at this point then check for duplicate reference key
		if (!referenceKeyError) {
			// The trimmed, formatted key is written back into referenceKey, so this is the value
			// saveAction stores.
			referenceKey = StringUtils.formatReferenceKey(referenceKey.trim());
			try {
				SecurityRole existing = SecurityRole.forReferenceKey(super.defaultEditingContext(), referenceKey, super.activeSite());
				// A different role with the same key is a duplicate whether the role being edited
				// is new or existing, but finding the edited role itself is not an error. Editing
				// role R whose key is "ABC" finds R and passes, while a new role with key "ABC"
				// fails.
				if (existing != null) {
					if (wrapper.securityRole() == null) {
						referenceKeyError = true;
						referenceKeyErrorMessage = "SITE_WIDE_DUPLICATE_REFKEY_LABEL";
					} else if (!wrapper.securityRole().equals(existing)) {
						referenceKeyError = true;
						referenceKeyErrorMessage = "SITE_WIDE_DUPLICATE_REFKEY_LABEL";
					}
				}
			} catch (CVDatabaseException e) {
				// A lookup failure counts as a reference key error with an empty message key, so
				// the save is blocked.
				referenceKeyErrorMessage = "";
				referenceKeyError = true;
				e.appendLogInfo("RoleProperty.isValid() -- unable to fetch role for referenceKey: " + referenceKey);
				super.logException(e);
			}
		}
		pageError = (nameError || referenceKeyError || roleTypeError);
		return !pageError;
	}

	/**
	 * Sorts the array returned by contentChannel.contentChannelPrivileges() in place,
	 * case-insensitively descending by privilege system value. The cast requires that array to be
	 * an NSMutableArray.
	 */
	public NSArray privilegeArray() {
		index = 1;
		Object orderings[] = { EOSortOrdering.sortOrderingWithKey("privilege.systemValue", EOSortOrdering.CompareCaseInsensitiveDescending) };
		NSMutableArray sortedArray = (NSMutableArray) contentChannel.contentChannelPrivileges();
		EOSortOrdering.sortArrayUsingKeyOrderArray(sortedArray, new NSArray(orderings));
		return sortedArray;
	}

	/**
	 * Applies the same in-place descending sort to the current survey's privileges.
	 */
	public NSArray surveyPrivilegeArray() {
		index = 1;
		Object orderings[] = { EOSortOrdering.sortOrderingWithKey("privilege.systemValue", EOSortOrdering.CompareCaseInsensitiveDescending) };
		NSMutableArray sortedArray = (NSMutableArray) survey.surveyPrivileges();
		EOSortOrdering.sortArrayUsingKeyOrderArray(sortedArray, new NSArray(orderings));
		return sortedArray;
	}

	public String surveyPrivilegeName() {
		return surveyPrivilege.privilege().displayName(super.activeLocale());
	}

	public String privilegeLocalizedName() {
		return contentChannelPrivilege.privilege().displayName(super.activeLocale());
	}

	/**
	 * Matches the trimmed, upper-cased choice, so "saveAction" and " cancelChanges " both work.
	 * Any other value, or null, returns null, which in WebObjects redisplays the current page.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			if (actionChoice.trim().toUpperCase().equals("SAVEACTION")) {
				nextPage = saveAction();
			} else if (actionChoice.trim().toUpperCase().equals("CANCELCHANGES")) {
				nextPage = cancelChanges();
			}
		}
		return nextPage;
	}

	public NSArray reportActivitiesArray() {
		index = 1;
		if (reportActivities == null) {
			try {
				reportActivities = assignActivities(SecuredActivity.reportActivities(cvSession().defaultEditingContext(), super.activeLocale()));
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.reportActivitiesArray()   Problem fetching the localization Activities Array!");
			}
		}
		return reportActivities;
	}

	/**
	 * Returns null when isValid fails, leaving the error flags for the page to show. Otherwise the
	 * role fields reach the wrapper before any relationship work. Each relationship is then
	 * reconciled in two passes: first remove what the role has but the selection lacks, then add
	 * what the selection has but the role lacks.
	 */
	public WOComponent saveAction() {
		if (isValid()) {
			try {
				wrapper.useRoleName(roleName);
				wrapper.setReferenceKey(referenceKey);
				wrapper.setRoleType(selectedCategoryCode);
				if (wrapper.isNewRole()) {
					// A new role is owned by the active site. It is also tied to the creating user
					// unless that user is super user, admin or support.
					wrapper.setOwnerSite(((CVSession) session()).activeSite());
					if (!((CVSession) session()).isSuperUserOrAdminOrSupport()) {
						wrapper.setUserRelationship(((CVSession) session()).activeUser());
					}
				}

				// The add passes below call wrapper.securityRole() without a null check, so they
				// rely on it being set once role info has been applied. A null there throws into
				// the catch block.
				wrapper.doRoleInfo(cvSession().defaultEditingContext(), super.activeLocale());
				// The activity selection is passed as selectedActivities stands, that is, as
				// useWrapper loaded it and setIsActivityChecked changed it.
				wrapper.useSelectedActivities(selectedActivities);
				wrapper.doSecuredActivities();
				wrapper.useRoleTags(selectedTags);

				if (logger.isDebugEnabled()) {
					logger.debug("Role tags: " + wrapper.roleTags());
				}

				// The debug output before and after this call shows how doSecurityTags changes
				// roleTags.
				wrapper.doSecurityTags();
				if (logger.isDebugEnabled()) {
					logger.debug("Role Tags after processing security tags: " + wrapper.roleTags());
				}

				/**
				 * now lets see if we need to actually change anything in the contentChannel privileges
				 * remove some bits first
				 */
				if (wrapper.securityRole() != null) {
					// Walks the current privileges from the last index down, so indexes not yet
					// visited stay valid even if removals shrink the underlying array. For role
					// {P1, P2} with selection {P2, P3}, this pass removes P1, the next pass adds
					// P3, and P2 is left untouched.
					NSArray<ContentChannelPrivilege> channelPrivileges = wrapper.securityRole().contentChannelPrivileges();
					if (channelPrivileges != null) {
						int channelPrivilegesCount = channelPrivileges.count();
						int i = channelPrivilegesCount;
						while (i > 0) {
							i--;
							ContentChannelPrivilege nextPrivilege = channelPrivileges.objectAtIndex(i);
							if (!selectedContentChannelPrivileges.containsObject(nextPrivilege)) {
								wrapper.securityRole().removeObjectFromBothSidesOfRelationshipWithKey(nextPrivilege, "contentChannelPrivileges");
							}
						}
					}
				}

				NSArray<ContentChannelPrivilege> channelPrivileges = wrapper.securityRole().contentChannelPrivileges();
				if (channelPrivileges != null) {
					// The clone records the additions made in this loop, so a privilege listed
					// twice in the selection is added only once.
					NSMutableArray<ContentChannelPrivilege> mutableChannelPrivieleges = channelPrivileges.mutableClone();
					int i = selectedContentChannelPrivileges.count();
					while (i > 0) {
						/**
						 * Now add some bits
						 */
						ContentChannelPrivilege nextPrivilege = (ContentChannelPrivilege) selectedContentChannelPrivileges.objectAtIndex(--i);
						if (!mutableChannelPrivieleges.containsObject(nextPrivilege)) {
							mutableChannelPrivieleges.add(nextPrivilege);
							wrapper.securityRole().addObjectToBothSidesOfRelationshipWithKey(nextPrivilege, "contentChannelPrivileges");
						}
					}
				}

				/** Survey Privileges: remove some first **/

				if (wrapper.securityRole() != null) {
					// Applies the same remove-then-add reconciliation to survey privileges, and
					// the blocks after it do the same for workflow steps.
					NSArray<SurveyPrivilege> surveyPriveleges = wrapper.securityRole().surveyPrivileges();
					if (surveyPriveleges != null) {
						int surveyPrivelegesCount = surveyPriveleges.count();
						int i = surveyPrivelegesCount;
						while (i > 0) {
							i--;
							SurveyPrivilege nextPrivilege = surveyPriveleges.objectAtIndex(i);
							if (!selectedSurveyPrivileges.containsObject(nextPrivilege)) {
								wrapper.securityRole().removeObjectFromBothSidesOfRelationshipWithKey(nextPrivilege, "surveyPrivileges");
							}
						}
					}
				}

				NSArray<SurveyPrivilege> surveyPriveleges = wrapper.securityRole().surveyPrivileges();
				if (surveyPriveleges != null) {
					NSMutableArray<SurveyPrivilege> mutableSurveyPrivelege = surveyPriveleges.mutableClone();
					int i = selectedSurveyPrivileges.count();
					while (i > 0) {
						SurveyPrivilege nextPrivilege = (SurveyPrivilege) selectedSurveyPrivileges.objectAtIndex(--i);
						if (!mutableSurveyPrivelege.containsObject(nextPrivilege)) {
							mutableSurveyPrivelege.add(nextPrivilege);
							wrapper.securityRole().addObjectToBothSidesOfRelationshipWithKey(nextPrivilege, "surveyPrivileges");
						}
					}
				}

				if (wrapper.securityRole() != null) {
					NSArray<WorkflowStep> workFlowSteps = wrapper.securityRole().workflowSteps();
					if (workFlowSteps != null) {
						int workflowStepCount = workFlowSteps.count();
						int i = workflowStepCount;
						while (i > 0) {
							i--;
							WorkflowStep nextStep = workFlowSteps.objectAtIndex(i);
							if (!selectedWorkflowSteps.containsObject(nextStep)) {
								wrapper.securityRole().removeObjectFromBothSidesOfRelationshipWithKey(nextStep, "workflowSteps");
							}
						}
					}
				}

				NSArray<WorkflowStep> workFlowSteps = wrapper.securityRole().workflowSteps();
				if (workFlowSteps != null) {
					NSMutableArray<WorkflowStep> mutableWorkFlowSteps = workFlowSteps.mutableClone();
					int i = selectedWorkflowSteps.count();
					while (i > 0) {
						WorkflowStep nextStep = (WorkflowStep) selectedWorkflowSteps.objectAtIndex(--i);
						if (!mutableWorkFlowSteps.containsObject(nextStep)) {
							mutableWorkFlowSteps.add(nextStep);
							wrapper.securityRole().addObjectToBothSidesOfRelationshipWithKey(nextStep, "workflowSteps");
						}
					}
				}

				// All changes from this method are committed together. The session's cached
				// content channel list and viewable survey list are cleared afterwards, so they
				// are rebuilt with the new privileges.
				cvSession().defaultEditingContext().saveChanges();
				super.cvSession().clearContentChannelListInSession();
				super.cvSession().clearAllowedToViewSurveyListInSession();
				RoleList nextPage = (RoleList) pageWithName("RoleList");
				nextPage.useWebRoles(isWebRole);
				return nextPage;

			} catch (Throwable exception) {
				// Any failure reverts the editing context and invalidates all its objects,
				// discarding the half-applied edits. A message page is then shown, with a link
				// back to the role list in the same web-role mode.
				ExceptionLogWriter.logException(exception, "RoleProperty.saveAction() " + super.activeLocale(), cvSession().defaultEditingContext());
				cvSession().defaultEditingContext().revert();
				cvSession().defaultEditingContext().invalidateAllObjects();
				Message nextPage = (Message) pageWithName("Message");
				RoleList returnPage = (RoleList) pageWithName("RoleList");
				returnPage.useWebRoles(isWebRole);
				nextPage.useHyperlinkData(hyperlinkText(), returnPage);
				nextPage.useTitle(super.userErrorMessageTitle());
				nextPage.useMessage(super.userErrorMessage());
				return nextPage;
			}
		}
		return null;
	}

	/**
	 * Fetches at most MAX_COUNT parent security tags for the active site. Super users, admins,
	 * support and site admins get all of them; others get only the tags in their
	 * contentSecurityTagsForUser, gathered from the end and so in reverse order. A failure is
	 * logged and returns null without caching, so the next call retries.
	 */
	public NSArray securityTagArray() {
		index = 1;
		if (_tagArray == null) {
			try {
				NSArray allTags = Tag.parentSecurityTagsForSite(cvSession().defaultEditingContext(), super.activeLocale(), ((CVSession) session()).activeSite(), MAX_COUNT);
				if (((CVSession) session()).isSuperUserOrAdminOrSupport() || ((CVSession) session()).isSiteAdmin()) {
					_tagArray = allTags;
				} else {
					NSMutableArray allowedTags = new NSMutableArray();
					Object nextTag = null;
					int i = allTags.count();
					while (i > 0) {
						i--;
						nextTag = allTags.objectAtIndex(i);
						if (((CVSession) session()).activeUser().contentSecurityTagsForUser().containsObject(nextTag)) {
							allowedTags.addObject(nextTag);
						}
					}
					_tagArray = allowedTags;
				}
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.securityTagArray()  Problem fetching security tags ", cvSession().defaultEditingContext());
				return null;
			}
		}
		return _tagArray;
	}

	/**
	 * Cached per site; null names are not stored.
	 */
	public String siteName() {
		String _siteName = (String) siteNameTable.get(site);
		if (_siteName == null) {
			_siteName = site.displayName(super.activeLocale());
			if (_siteName != null) {
				siteNameTable.put(site, _siteName);
			}
		}
		return _siteName;
	}

	/**
	 * Keys each activity by its localized name, reusing activityNameTable, and returns the
	 * activities in ascending order of that name. Activities with equal names collapse to the one
	 * seen last, and those with a null name are dropped. [A named "Edit", B named "Add"] gives [B,
	 * A]; a failure is logged and yields null.
	 */
	private NSArray sortActivityListByName(NSArray listToBeSorted) {
		NSArray result = null;
		try {
			if (listToBeSorted != null) {
				int count = listToBeSorted.count();
				NSMutableDictionary keyDictionary = new NSMutableDictionary();
				String key = null;
				for (int i = 0; i < count; i++) {
					SecuredActivity item = (SecuredActivity) listToBeSorted.objectAtIndex(i);
					key = (String) activityNameTable.get(item);
					if (key == null) {
						key = item.displayName(super.activeLocale());
						if (key != null) {
							activityNameTable.put(item, key);
						}
					}
					if (key != null) {
						keyDictionary.setObjectForKey(item, key);
					}
				}
				result = SortUtils.sortAscendingDictionaryKeyObjects(keyDictionary);
			}
		} catch (Throwable thrownCondition) {
			ExceptionLogWriter.logException(thrownCondition, "RoleProperty.sortActivityListByName() list=" + listToBeSorted);
		}
		return result;
	}

	/**
	 * This keys items by the "privilege channel" name from buildContentChannelPrivilegeName, and
	 * survey privileges by the "privilege survey" name. Entries with equal names collapse to one,
	 * and entries whose name is null are left out of the result.
	 */
	private NSArray sortContentChannelListByName(NSArray listToBeSorted) {
		// An exception at any point is logged, and the method returns null.
		NSArray results = null;
		try {
			if (listToBeSorted != null) {
				int count = listToBeSorted.count();
				NSMutableDictionary keyDictionary = new NSMutableDictionary();
				Object item = null;
				String key = null;
				for (int i = 0; i < count; i++) {
					item = listToBeSorted.objectAtIndex(i);
					key = (String) privNameTable.get(item);
					if (key == null) {
						key = (item instanceof SurveyPrivilege) ? ((SurveyPrivilege) item).privilege().displayName(super.activeLocale()) + " " + ((SurveyPrivilege) item).survey().name(super.activeLocale())
								: buildContentChannelPrivilegeName((ContentChannelPrivilege) item);
						if (key != null) {
							privNameTable.put(item, key);
						}
					}
					if (key != null) {
						keyDictionary.setObjectForKey(item, key);
					}
				}
				results = SortUtils.sortAscendingDictionaryKeyObjects(keyDictionary);
			}
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "RoleProperty.sortContentChannelListByName()");
		}
		return results;
	}

	/**
	 * Requires wrapper and its SecurityRole. While either is missing the method returns null and
	 * tries again on the next call.
	 */
	public NSArray sortedContentChannelPrivileges() {
		if ((_sortedContentChannelPrivileges == null) && (wrapper != null) && (wrapper.securityRole() != null) && (wrapper.securityRole().contentChannelPrivileges() != null)) {
			_sortedContentChannelPrivileges = sortContentChannelListByName(wrapper.securityRole().contentChannelPrivileges());
		}
		return _sortedContentChannelPrivileges;
	}

	/**
	 * Builds and caches the survey privilege list through the same name-keyed sort, under the same
	 * preconditions.
	 */
	public NSArray sortedSurveyPrivileges() {
		if ((_sortedSurveyPrivileges == null) && (wrapper != null) && (wrapper.securityRole() != null) && (wrapper.securityRole().surveyPrivileges() != null)) {
			_sortedSurveyPrivileges = sortContentChannelListByName(wrapper.securityRole().surveyPrivileges());
		}
		return _sortedSurveyPrivileges;
	}

	/**
	 * Returns markup that closes the current cell and row and opens a new row. An even index gives
	 * the tdhighlight class and an odd index gives tdnormal, so the row right after a list method
	 * resets index to 1 is tdnormal.
	 */
	public String startRow() {
		String rowValue = null;
		if (index % 2 == 0) {
			rowValue = "</td></tr><tr class=\"tdhighlight\"><td width=\"1\">";
		} else {
			rowValue = "</td></tr><tr class=\"tdnormal\"><td width=\"1\">";
		}
		return rowValue;
	}

	public String rowClass() {
		return null;
	}

	public NSArray supportActivitiesArray() {
		index = 1;
		if (supportActivities == null) {
			try {
				supportActivities = assignActivities(SecuredActivity.supportActivities(cvSession().defaultEditingContext(), super.activeLocale()));
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.supportActivitiesArray()   Problem fetching the support Activities Array!");
			}
		}
		return supportActivities;
	}

	/**
	 * Activities without a sort category are dropped. For any other activity, the category always
	 * gets an entry in categoryDict, so it appears in activityCategories even when none of its
	 * activities has a subcategory. A missing or inactive subcategory sends the activity to
	 * noSubDict; otherwise it joins its subcategory's list, and that subcategory is recorded once
	 * in subCatsUsed.
	 */
	public void setActivityToCategory(SecuredActivity act) {
		LookupCode cat = act.sortCategory();
		LookupCode subCat = act.subCategory();
		if (cat != null) {
			NSMutableDictionary subCatDict = (NSMutableDictionary) categoryDict.objectForKey(cat);
			if (subCatDict == null) {
				subCatDict = new NSMutableDictionary();
				categoryDict.setObjectForKey(subCatDict, cat);
			}
			if ((subCat == null) || (!subCat.isActive())) {
				NSMutableArray noSubArray = (NSMutableArray) noSubDict.objectForKey(cat);
				if (noSubArray == null) {
					noSubArray = new NSMutableArray();
					noSubDict.setObjectForKey(noSubArray, cat);
				}
				noSubArray.addObject(act);
			} else {
				NSMutableArray actArray = (NSMutableArray) subCatDict.objectForKey(subCat);
				if (actArray == null) {
					actArray = new NSMutableArray();
					subCatDict.setObjectForKey(actArray, subCat);
				}
				if (!subCatsUsed.containsObject(subCat)) {
					subCatsUsed.addObject(subCat);
				}
				actArray.addObject(act);
			}
		}
	}

	/**
	 * Returns a new array ordered by generalUseInt ascending, or null for null input.
	 */
	public NSArray sortCategories(NSArray arrayToOrder) {
		if (arrayToOrder != null) {
			Object orderings[] = { EOSortOrdering.sortOrderingWithKey("generalUseInt", EOSortOrdering.CompareAscending) };
			NSArray newOrderedArray = EOSortOrdering.sortedArrayUsingKeyOrderArray(arrayToOrder, new NSArray(orderings));
			return newOrderedArray;
		}
		return null;
	}

	public NSArray activityCategories() {
		return sortCategories(categoryDict.allKeys());
	}

	public String activityCategoryName() {
		return activityCategory.name(super.activeLocale());
	}

	public String activitySubCategoryName() {
		return activitySubCategory.name(super.activeLocale());
	}

	public String activityToUseName() {
		return activityToUse.displayName(super.activeLocale());
	}

	/**
	 * Null when every activity in activityCategory has an active subcategory.
	 */
	public NSArray noSubActivitiesForCategory() {
		return (NSArray) noSubDict.objectForKey(activityCategory);
	}

	/**
	 * Compares the category's system value exactly, with case, and needs activityCategory to be
	 * set; the two checks below work the same way.
	 */
	public boolean isUserSection() {
		return (activityCategory.systemValue().equals("USER"));
	}

	public boolean isContentSection() {
		return (activityCategory.systemValue().equals("CONTENTACTIVITY"));
	}

	public boolean isCollaborationSection() {
		return (activityCategory.systemValue().equals("COLLABORATION"));
	}

	/**
	 * Returns the subcategories of activityCategory ordered by system value, ignoring case. The
	 * result is null when the category has no entry.
	 */
	public NSArray activitySubCategories() {
		NSArray results = null;
		NSMutableDictionary subCatDict = (NSMutableDictionary) categoryDict.objectForKey(activityCategory);
		if ((subCatDict != null) && (subCatDict.allKeys() != null)) {
			Object orderings[] = { EOSortOrdering.sortOrderingWithKey("systemValue", EOSortOrdering.CompareCaseInsensitiveAscending) };
			results = EOSortOrdering.sortedArrayUsingKeyOrderArray(subCatDict.allKeys(), new NSArray(orderings));
		}
		return results;
	}

	/**
	 * Sorts again by localized name on every call; the sorted list is not cached.
	 */
	public NSArray activitiesForSubCategory() {
		NSArray results = null;
		NSMutableDictionary subCatDict = (NSMutableDictionary) categoryDict.objectForKey(activityCategory);
		if (subCatDict != null) {
			results = (NSArray) subCatDict.objectForKey(activitySubCategory);
			if (results != null) {
				results = sortActivityListByName(results);
			}
		}

		return results;
	}

	/**
	 * Builds the name from the subcategory system value, so "X1" gives "BOX_X1".
	 * generateSectionName and checkParentScript use the same value, which links all three for one
	 * subcategory.
	 */
	public String generateBoxgroupName() {
		return "BOX_" + activitySubCategory.systemValue();
	}

	public String generateSectionName() {
		return "DIV_" + activitySubCategory.systemValue();
	}

	/**
	 * A system value of "X1" gives "javascript:checkParent('X1');".
	 */
	public String checkParentScript() {
		return "javascript:checkParent('" + activitySubCategory.systemValue() + "');";
	}

	public String checkParentScriptForChannel() {
		return "javascript:checkParentForChannel('" + contentChannel.referenceKey() + "');";
	}

	/**
	 * Emits one script statement listing the system values in subCatsUsed. Subcategories "A" and
	 * "B" give var subCatArray = new Array("A", "B");, and an empty list gives new Array();.
	 */
	public String initialParentCheckScriptArray() {
		StringBuffer sb = new StringBuffer();
		if (subCatsUsed != null) {
			sb.append("\n var subCatArray = new Array(");
			Enumeration e = subCatsUsed.objectEnumerator();
			while (e.hasMoreElements()) {
				sb.append("\"");
				sb.append(((LookupCode) e.nextElement()).systemValue());
				sb.append("\"");
				if (e.hasMoreElements()) {
					sb.append(", ");
				}
			}
			sb.append(");\n");
		}
		return sb.toString();
	}

	/**
	 * Builds the same kind of statement from the reference keys in contentChannelList, assigning
	 * channelArray. When the list can't be fetched, the result is an empty string.
	 */
	public String initialParentCheckForChannelsScriptArray() {
		StringBuffer sb = new StringBuffer();
		NSArray channels = contentChannelList();
		if (channels != null) {
			sb.append("\n channelArray = new Array(");
			Enumeration e = channels.objectEnumerator();
			while (e.hasMoreElements()) {
				sb.append("\"");
				sb.append(((ContentChannel) e.nextElement()).referenceKey());
				sb.append("\"");
				if (e.hasMoreElements()) {
					sb.append(", ");
				}
			}
			sb.append(");\n");
		}
		return sb.toString();
	}

	/**
	 * Requires selectedActivities to exist, which means useWrapper must have run first.
	 */
	public boolean isActivityChecked() {
		boolean result = false;
		if (selectedActivities.containsObject(activityToUse)) {
			result = true;
		}
		return result;
	}

	/**
	 * Adds or removes activityToUse, checking membership first so the selection never holds it
	 * twice.
	 */
	public void setIsActivityChecked(boolean val) {
		if (val) {
			if (!selectedActivities.containsObject(activityToUse)) {
				selectedActivities.addObject(activityToUse);
			}
		} else {
			if (selectedActivities.containsObject(activityToUse)) {
				selectedActivities.removeObject(activityToUse);
			}
		}
	}

	/**
	 * Resets selectedActivities even for a null wrapper, then copies the role's name, reference
	 * key and type, using the function-based type when none is set. The privilege and workflow
	 * step selections become new arrays copied from the role, so checkbox edits don't touch the
	 * role until saveAction. A relationship that returns null leaves its current selection as it
	 * was, and exceptions are logged with the fields partly loaded.
	 */
	public void useWrapper(RoleWrapper wrapperValue) {
		try {
			wrapper = wrapperValue;
			selectedActivities = new NSMutableArray();
			if (wrapper != null) {
				role = wrapper.securityRole();
				roleName = wrapper.name();
				referenceKey = wrapper.referenceKey();
				selectedCategoryCode = wrapper.roleType();
				if (selectedCategoryCode == null) {
					selectedCategoryCode = SecurityRole.functionBasedCode(cvSession().defaultEditingContext());
				}
				/**
				 * roleTags needs to be set in order so that the
				 * WOCheckboxMatrix used in roleproperty can determine which
				 * check boxes are turned on. The order in which the tags are
				 * set is important since there is a 'getter' none 'setter'
				 * method 'selectedTags' used in roleproperty.wo
				 */
				NSMutableArray tgs = new NSMutableArray();
				// Tags already held by the wrapper take precedence over the role's stored tags.
				// When neither exists, selectedTags is an empty array.
				if (wrapper.roleTags() == null) {
					if (wrapper.securityRole() != null) {
						NSArray tags = wrapper.securityRole().tags();
						if (tags != null) {
							tgs.addObjectsFromArray(tags);
						}
					}
				} else {
					NSArray tags = wrapper.roleTags();
					if (tags != null) {
						tgs.addObjectsFromArray(tags);
					}
				}
				selectedTags = tgs;

				if ((wrapper != null) && (wrapper.securityRole() != null) && (wrapper.securityRole().securedActivities() != null)) {
					selectedActivities.addObjectsFromArray(wrapper.securityRole().securedActivities());
				}
				if ((wrapper != null) && (wrapper.securityRole() != null)) {
					if (wrapper.securityRole().contentChannelPrivileges() != null)
						selectedContentChannelPrivileges = new NSMutableArray(wrapper.securityRole().contentChannelPrivileges());
					if (wrapper.securityRole().surveyPrivileges() != null)
						selectedSurveyPrivileges = new NSMutableArray(wrapper.securityRole().surveyPrivileges());
					if (wrapper.securityRole().workflowSteps() != null)
						selectedWorkflowSteps = new NSMutableArray(wrapper.securityRole().workflowSteps());
				}
			}
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "RoleProperty.useWrapper()");
		}
	}

	public NSArray userActivitiesArray() {
		index = 1;
		if (userActivities == null) {
			try {
				userActivities = assignActivities(SecuredActivity.userActivities(cvSession().defaultEditingContext(), super.activeLocale()));
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.userActivitiesArray()   Problem fetching the user Activities Array!");
			}
		}
		return userActivities;
	}

	public String userGroupName() {
		return userGroup.name(activeLocale());
	}

	/**
	 * Whether the current workflow step is among the selected steps
	 * 
	 * @return boolean
	 */
	public boolean hasWorkflowStep() {
		boolean result = false;
		if (selectedWorkflowSteps.containsObject(workflowStep)) {
			result = true;
		}
		return result;
	}

	/**
	 * Logic to ensure all the selected steps stays in selectedWorkflowSteps array
	 * 
	 * @param isChecked - true if selected and false if not selected
	 */
	public void setHasWorkflowStep(boolean isChecked) {
		if (isChecked) {
			if (!selectedWorkflowSteps.containsObject(workflowStep)) {
				selectedWorkflowSteps.addObject(workflowStep);
			}
		} else {
			if (selectedWorkflowSteps.containsObject(workflowStep)) {
				selectedWorkflowSteps.removeObject(workflowStep);
			}
		}
	}

	/**
	 * Super users, admins, support and site admins get every sorted workflow of the repository.
	 * Other users get only the distinct workflows of their own workflow steps, sorted by
	 * OwnerResourceComparator in the active locale, or an empty array when their step list is
	 * empty. The result is cached, and a database error is logged.
	 */
	public NSArray workflowsForRepository() {
		index = 1;
		if (workflowsForRepository == null) {
			try {
				workflowsForRepository = Workflow.sortedWorkflowForRepository(super.defaultEditingContext(), super.activeSite(), super.activeLocale());

				if (!super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
					NSMutableArray workflowsForUser = new NSMutableArray();
					NSArray currentWorflowSteps = super.activeUser().workflowStepsForUser();
					if (currentWorflowSteps != null) {
						Enumeration<?> e = currentWorflowSteps.objectEnumerator();
						while (e.hasMoreElements()) {
							WorkflowStep ws = (WorkflowStep) e.nextElement();
							if (!workflowsForUser.containsObject(ws.workflow())) {
								workflowsForUser.addObject(ws.workflow());
							}
						}
						if ((workflowsForUser != null) && (workflowsForUser.count() > 0)) {
							try {
								workflowsForRepository = workflowsForUser.sortedArrayUsingComparator(new OwnerResourceComparator(super.activeLocale()));
							} catch (NSComparator.ComparisonException e1) {
								logger.error(e1, e1);
							}
						} else {
							workflowsForRepository = new NSMutableArray();
						}
					}
				}
			} catch (CVDatabaseException e) {
				super.logException(e);
			}
		}
		return workflowsForRepository;
	}

	public String workflowEntityName() {
		return nextWorkflow.name(super.activeLocale());
	}

	/**
	 * Cached per workflow in stepArrayDict. Privileged users get all sorted steps; others get only
	 * the steps they hold, kept in the workflow's order. When such a user holds none, null is
	 * returned and nothing is cached, so the filter runs again on the next call.
	 */
	public NSArray stepsForWorkflow() {
		NSArray stepsToUse = (NSArray) stepArrayDict.objectForKey(nextWorkflow);
		if (stepsToUse == null) {
			NSArray wfSteps = nextWorkflow.sortedWorkflowSteps();
			if (wfSteps != null) {
				if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
					stepArrayDict.setObjectForKey(wfSteps, nextWorkflow);
					stepsToUse = wfSteps;
				} else {
					NSArray userSteps = super.activeUser().workflowStepsForUser();
					if (userSteps != null && userSteps.count() > 0) {
						Enumeration<?> e = wfSteps.objectEnumerator();
						NSMutableArray tempSteps = new NSMutableArray();
						while (e.hasMoreElements()) {
							WorkflowStep ws = (WorkflowStep) e.nextElement();
							if (userSteps.containsObject(ws)) {
								tempSteps.addObject(ws);
							}
						}
						if (tempSteps.count() > 0) {
							stepArrayDict.setObjectForKey(tempSteps, nextWorkflow);
							stepsToUse = tempSteps;
						}
					}
				}
			}
		}
		return stepsToUse;
	}

	/**
	 * Translate value for workflowStep entity, cached per step
	 */
	public String workflowLocalizedName() {
		// Null names are not cached, so they are looked up again on each call.
		String localizedName = (String) stepNameDict.objectForKey(workflowStep);
		if (localizedName == null) { // The key not in the dictionary
			localizedName = workflowStep.name(cvSession().defaultEditingContext(), super.activeLocale());
			if (localizedName != null) {
				stepNameDict.setObjectForKey(localizedName, workflowStep);
			}
		}
		return localizedName;
	}

	/**
	 * A channel whose reference key is "K1" gives "CHANNEL_K1".
	 */
	public String genrateUniqueBoxForChannel() {
		return "CHANNEL_" + contentChannel.referenceKey();
	}

	/**
	 * Builds the selector once. securityTagArray supplies both the allowed objects and the
	 * parents, with the second call served from its cache, and selectedTags supplies the selected
	 * objects. The cast needs selectedTags to be an NSMutableArray, which both useWrapper and the
	 * empty default here provide.
	 */
	public WOComponent usergroupsComponent() {
		if (userGroupsPage == null) {
			if (selectedTags == null) {
				selectedTags = new NSMutableArray();
			}
			userGroupsPage = (ParentChildSelector) pageWithName("ParentChildSelector");
			userGroupsPage.setTagtype(1);
			userGroupsPage.setAllowedObjects(securityTagArray());
			userGroupsPage.setAdminComponent(true);
			userGroupsPage.setClassNameToUse("Tag");
			userGroupsPage.setParents(securityTagArray());
			userGroupsPage.setAvailableObjectsLabel("LISTUSERGROUP_SECTION_TITLE");
			userGroupsPage.setSelectedObjectsLabel("SELECTED_USER_GROUPS");
			userGroupsPage.setSelectedObjects((NSMutableArray) selectedTags);
		}
		return userGroupsPage;
	}

}
