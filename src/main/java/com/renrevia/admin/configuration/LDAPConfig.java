/*
 * Loads the active site's LDAP configuration into public form fields, checks them, and either
 * saves them back or uses them to try a live connection. The constructor reads LDAP_ENABLED,
 * LDAP_SETTINGS and related parameters, and CVLDAPInfo splits the settings string into separate
 * fields. createSettingString joins those fields back into one semicolon-separated KEY=value
 * string, which both saving and testing use. saveAction and testAction each run isValid first,
 * which sets the per-field error flags the page shows. Saving stages the values in the session's
 * configuration manager, commits them and writes a security audit entry. Testing binds,
 * authenticates the entered user and lists the roles, views, work teams and reporting user groups
 * that come back, which the lazily built key sets for the active site can then match.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVLDAPException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.ldap.CVLDAPFactory;
import com.renrevia.foundation.ldap.CVLDAPInfo;
import com.renrevia.foundation.ldap.ICVLDAP;
import com.renrevia.foundation.utilities.CVConfigParameter;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSet;

import java.util.Enumeration;

public class LDAPConfig extends AdminBasePage implements INavigationForm {
    /**
     * Credentials used only by testAction to authenticate a sample user; they are never written
     * into the saved settings.
     */
    public String userName = null;
    public String password = null;
    public boolean ldapEnabled = false;
    public NSMutableDictionary settings = null;
    public String host = null;
    public boolean hostError = false;
    public String port = null;
    public boolean portError = false;
    public String connectionTimeout = null;
    public boolean connectionTimeoutError = false;
    public String masterUserID = null;
    public boolean masterUserIDError = false;
    public String masterUserPassword = null;
    public boolean masterUserPasswordError = false;
    public String userBaseDN = null;
    public boolean userBaseDNError = false;
    public String userNameKey = null;
    public boolean userNameKeyError = false;
    public String memberOfKey = null;
    public boolean memberOfKeyError = false;
    public String roleBaseDN = null;
    public boolean roleBaseDNError = false;
    public String roleDNKey = null;
    public boolean roleDNKeyError = false;
    public String cvRoleKey = null;
    public boolean cvRoleKeyError = false;
    public boolean pageError = false;
    /**
     * Starts as true and is always reassigned in the constructor, so the form is locked only when
     * the permission check fails.
     */
    public boolean disableFields = true;
    /**
     * Site-level LDAP_ENABLED parameter; its default and editable flags drive usingDefault,
     * disableFields and showRevertButton.
     */
    private CVConfigParameter enabledParameter = null;
    /**
     * True while a non-system site is still inheriting the default LDAP_ENABLED value; it locks
     * the radio buttons until overrideAction clears it.
     */
    public boolean usingDefault = false;
    public boolean createUsers = true;
    public boolean recursiveRoles = false;
    public boolean recursiveViews = false;
    public String defaultViewKey = null;
    public boolean defaultViewKeyError = false;
    public String viewBaseDN = null;
    public boolean viewBaseDNError = false;
    public String viewDNKey = null;
    public boolean viewDNKeyError = false;
    public String cvViewKey = null;
    public boolean cvViewKeyError = false;
    public String firstNameKey = null;
    public String lastNameKey = null;
    public String emailKey = null;
    public boolean firstNameError = false;
    public boolean lastNameError = false;
    public boolean emailError = false;
    /**
     * Lazy caches of reference keys for the active site's roles, sites and work teams; each stays
     * null when the site has none.
     */
    private NSMutableSet _roleKeys = null;
    private NSMutableSet _viewKeys = null;
    private NSMutableSet _workTeamKeys = null;
    /**
     * Maps each role reference key to its name in the active locale; roleKeys fills it together
     * with _roleKeys.
     */
    public NSMutableDictionary _roleNames = null;
    public String currentView = null;
    public NSArray viewsFound = null;
    public NSArray rolesFound = null;
    public boolean userIsAuthorized = false;
    public String currentRole = null;
    public boolean showResults = false;
    public boolean bindSuccess = false;
    public boolean showTestError = false;
    public String testError = null;
    public boolean useSsl = false;
    public String keyStorePath = null;
    public boolean sslError = false;
    public boolean singleSignOn = false;
    public String singleSignOnHeaderKey = null;
    public boolean singleSignOnHeaderKeyError = false;
    public String defaultWorkTeamKey = null;
    public boolean defaultWorkTeamKeyError = false;
    public boolean workTeamsDNKeyError = false;
    public boolean workTeamBaseDNError = false;
    public String workTeamDNKey = null;
    public String workTeamBaseDN = null;
    public NSArray workTeamsFound = null;
    public String currentWorkTeam = null;
    public String cvWorkTeamKey = null;
    public boolean cvWorkTeamKeyError = false;
    public NSMutableSet<String> _userGroupKeys = null;
    public String currentUserGroup = null;
    public NSArray<String> reportingUserGroupsFound = null;
    public String defaultReportingUserGroupKey = null;
    public String reportingUserGroupDNKey = null;
    public String reportingUserGroupBaseDN = null;
    public String cvReportingUserGroupKey = null;
    public String defaultNullRole = null;
    public String defaultNullView = null;
    /**
     * Role key that the page sets while iterating, looked up by roleNameForDropDown.
     */
    public String currRoleKey = null;
    public String currViewKey = null;
    private NSArray _allRoleNames = null;
    public NSArray selectedSites = null;
    public boolean obtainRolesFromUser = false;
    public boolean obtainViewsFromUser = false;
    public boolean obtainWorkTeamsFromUser = false;
    public boolean obtainReportingUserGroupFromUser = false;
    /**
     * The constructor replaces this initial "3" with the stored LDAP_RECURSION_DEPTH_LEVEL value.
     */
    public String ldapDepthLevel = "3";
    public boolean depthLevelError = false;

    public LDAPConfig(WOContext context) {
        super(context);
        // parameterForKey may return null; every use below checks for null except
        // showRevertButton, which catches the failure.
        enabledParameter = super.cvSession().configurationManager().parameterForKey("LDAP_ENABLED");

        // usingDefault is only worked out for non-system sites, so on the system site it keeps its
        // false initializer.
        if (!super.isSystemSite()) {
            if (enabledParameter != null && enabledParameter.getIsDefault()) {
                usingDefault = true;
            } else {
                usingDefault = false;
            }
        }

        // Fields are editable when the user has system-site permission, or when the parameter
        // exists and is marked editable; otherwise all inputs are locked.
        if (!super.systemSitePermission() && (enabledParameter == null || !enabledParameter.getIsEditable())) {
            disableFields = true;
        } else {
            disableFields = false;
        }

        String ldapEnabledString = super.cvSession().getConfigParameter("LDAP_ENABLED");
        String ldapSettingsString = super.cvSession().getConfigParameter("LDAP_SETTINGS");

        // Only the text "true", ignoring case and surrounding whitespace, enables LDAP; a missing
        // value or any other text leaves ldapEnabled false.
        if (ldapEnabledString != null && ldapEnabledString.trim().equalsIgnoreCase("true")) {
            ldapEnabled = true;
        }

        singleSignOn = super.cvSession().configurationManager().isValueTrue("LDAP_SINGLE_SIGN_ON");
        singleSignOnHeaderKey = super.cvSession().configurationManager().valueForKey("LDAP_SINGLE_SIGN_ON_KEY");
        // Whatever the configuration manager returns here replaces the "3" default, and isValid
        // flags it if it is blank.
        ldapDepthLevel = super.cvSession().configurationManager().valueForKey("LDAP_RECURSION_DEPTH_LEVEL");

        // When no settings string is stored, every text field stays null and the booleans keep
        // their initializers, so createUsers starts as true. The master password is never read
        // back here, so isValid reports it missing until it is entered again.
        if (ldapSettingsString != null && ldapSettingsString.trim().length() > 0) {
            CVLDAPInfo info = new CVLDAPInfo(ldapSettingsString);
            host = info.getHost();
            masterUserID = info.getLdapUserID();
            port = String.valueOf(info.getPort());
            connectionTimeout = String.valueOf(info.getConnectionTimeout());
            userBaseDN = info.getUserBaseDN();
            userNameKey = info.getUserNameKey();
            memberOfKey = info.getMemberOfKey();
            roleBaseDN = info.getRoleBaseDN();
            roleDNKey = info.getRoleDNKey();
            cvRoleKey = info.getCvRoleKey();
            createUsers = info.getCreateUsers();
            defaultViewKey = info.getDefaultViewKey();
            viewBaseDN = info.getViewBaseDN();
            viewDNKey = info.getViewDNKey();
            cvViewKey = info.getCvViewKey();
            recursiveRoles = info.getRecursiveRoles();
            recursiveViews = info.getRecursiveViews();
            obtainRolesFromUser = info.getObtainRolesFromUser();
            obtainViewsFromUser = info.getObtainViewsFromUser();
            obtainWorkTeamsFromUser = info.getObtainWorkTeamsFromUser();
            obtainReportingUserGroupFromUser = info.getObtainReportingUserGroupFromUser();
            useSsl = info.getUseSSL();
            keyStorePath = info.getKeyStorePath();
            firstNameKey = info.getFirstNameKey();
            lastNameKey = info.getLastNameKey();
            emailKey = info.getEmailKey();
            // createSettingString writes workTeamBaseDN under WORK_TEAMS_DN_KEY and workTeamDNKey
            // under WORK_TEAMS_KEY, matching the getters used here.
            workTeamBaseDN = info.getWorkTeamDNKey();
            workTeamDNKey = info.getWorkTeamKey();
            defaultWorkTeamKey = info.getDefaultWorkTeamKey();
            cvWorkTeamKey = info.getCvWorkTeamKey();
            reportingUserGroupBaseDN = info.getReportingUserGroupBaseDN();
            reportingUserGroupDNKey = info.getReportingUserGroupDNKey();
            defaultReportingUserGroupKey = info.getDefaultReportingUserGroupKey();
            cvReportingUserGroupKey = info.getCvReportingUserGroupKey();
            defaultNullRole = info.getDefaultRoleForNull();
            defaultNullView = info.getDefaultViewForNull();
        }

        // Called early so that _roleNames is ready before the page asks for role names.
        roleKeys();
    }

    public String repositoryName() {
        return super.activeSite().displayName(super.activeLocale());
    }

    /**
     * The user must be a superuser, admin or support user, or hold the canModifyParameters right
     * on ListConfigParameter, and the fields must not be locked.
     */
    public boolean canEdit() {
        return (((CVSession) session()).isSuperUserOrAdminOrSupport()
                    || CVSecurityProvider.authorize((CVSession) session(), "ListConfigParameter", "canModifyParameters"))
            && !disableFields;
    }

    /**
     * The radio-button variants also honour usingDefault, so a site still on the default cannot
     * switch sources until it overrides.
     */
    public boolean disableRoles() {
        return obtainRolesFromUser || disableRadioButtons();
    }

    public boolean disableViews() {
        return obtainViewsFromUser || disableRadioButtons();
    }

    public boolean disableWorkteams() {
        return obtainWorkTeamsFromUser || disableRadioButtons();
    }

    public boolean disableReportingGroup() {
        return obtainReportingUserGroupFromUser || disableRadioButtons();
    }

    /**
     * The text-field variants ignore usingDefault and only combine the source choice with the page
     * lock.
     */
    public boolean disableRoleFields() {
        return obtainRolesFromUser || disableFields;
    }

    public boolean disableViewFields() {
        return obtainViewsFromUser || disableFields;
    }

    public boolean disableWorkteamFields() {
        return obtainWorkTeamsFromUser || disableFields;
    }

    public boolean disableReportingUserGroupFields() {
        return obtainReportingUserGroupFromUser || disableFields;
    }

    public boolean disableRadioButtons() {
        return usingDefault || disableFields;
    }

    /**
     * Resets every flag it checks and then recomputes them, so errors left from an earlier submit
     * never carry over. Work team and reporting user group entries are not checked and may be left
     * blank.
     */
    public boolean isValid() {
        pageError = false;
        hostError = false;
        portError = false;
        connectionTimeoutError = false;
        masterUserIDError = false;
        masterUserPasswordError = false;
        userNameKeyError = false;
        memberOfKeyError = false;
        roleDNKeyError = false;
        cvRoleKeyError = false;
        defaultViewKeyError = false;
        viewDNKeyError = false;
        cvViewKeyError = false;
        viewBaseDNError = false;
        userBaseDNError = false;
        roleBaseDNError = false;
        sslError = false;
        singleSignOnHeaderKeyError = false;
        depthLevelError = false;
        emailError = false;
        firstNameError = false;
        lastNameError = false;

        hostError = isStringEmpty(host);
        // For example, port "389" passes, while "" or "ldap" sets portError.
        portError = isNumberInvalid(port);
        connectionTimeoutError = isNumberInvalid(connectionTimeout);
        masterUserIDError = isStringEmpty(masterUserID);
        masterUserPasswordError = isStringEmpty(masterUserPassword);
        userNameKeyError = isStringEmpty(userNameKey);
        memberOfKeyError = isStringEmpty(memberOfKey);
        // When roles come from the user entry, the role search base, DN key and application role
        // key become optional.
        roleDNKeyError = !obtainRolesFromUser && isStringEmpty(roleDNKey);
        cvRoleKeyError = !obtainRolesFromUser && isStringEmpty(cvRoleKey);
        userBaseDNError = isStringEmpty(userBaseDN);
        roleBaseDNError = !obtainRolesFromUser && isStringEmpty(roleBaseDN);
        viewBaseDNError = !obtainViewsFromUser && isStringEmpty(viewBaseDN);
        // The default view key is required even when views come from the user entry.
        defaultViewKeyError = isStringEmpty(defaultViewKey);
        viewDNKeyError = !obtainViewsFromUser && isStringEmpty(viewDNKey);
        cvViewKeyError = !obtainViewsFromUser && isStringEmpty(cvViewKey);

        // The keystore path is only required with SSL on; otherwise sslError keeps the false it
        // was reset to.
        if (useSsl) {
            sslError = isStringEmpty(keyStorePath);
        }

        if (singleSignOn) {
            singleSignOnHeaderKeyError = isStringEmpty(singleSignOnHeaderKey);
        }

        // Name and email attribute keys are only needed when users are created, which matches
        // createSettingString writing them only then.
        if (createUsers) {
            emailError = isStringEmpty(emailKey);
            firstNameError = isStringEmpty(firstNameKey);
            lastNameError = isStringEmpty(lastNameKey);
        }

        depthLevelError = isStringEmpty(ldapDepthLevel);

        // parseInt does not trim, so "3" passes but " 3" or "three" sets depthLevelError, even
        // though " 3" is not blank.
        if (!depthLevelError) {
            try {
                Integer.parseInt(ldapDepthLevel);
            } catch (NumberFormatException n) {
                depthLevelError = true;
            }
        }

        // The page is valid only when no single flag is set.
        pageError =
            hostError || portError || connectionTimeoutError || masterUserIDError || masterUserPasswordError
                || userNameKeyError || memberOfKeyError || roleDNKeyError || cvRoleKeyError || defaultViewKeyError
                || viewDNKeyError || cvViewKeyError || userBaseDNError || roleBaseDNError || viewBaseDNError
                || sslError || singleSignOnHeaderKeyError || emailError || firstNameError || lastNameError
                || depthLevelError;

        return !pageError;
    }

    /**
     * Blank input is invalid without parsing. Otherwise the text must parse as an int as it
     * stands: "389" is valid, while "389 ", "3.5" and "99999999999" (beyond the int range) throw,
     * get logged and count as invalid.
     */
    private boolean isNumberInvalid(String intStr) {
        boolean isNumberInvalid = false;

        if (isStringEmpty(intStr)) {
            isNumberInvalid = true;
        } else {
            try {
                Integer.parseInt(intStr);
            } catch (NumberFormatException ex) {
                isNumberInvalid = true;
                logger.error("Error parsing the integer", ex);
            }
        }

        return isNumberInvalid;
    }

    public WOComponent cancelAction() {
        return pageWithName("ConfigurationList");
    }

    /**
     * Hands the failure to the shared handler, with ConfigurationList as the fallback page and
     * LDAPCONFIG_SAVE as the message key.
     */
    public WOComponent errorPageToUse(CVException e) {
        return super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"), "LDAPCONFIG_SAVE", e, true);
    }

    /**
     * A null value becomes empty and values are trimmed, so HOST with " host1 " appends
     * "HOST=host1;". The value is appended as it is, without escaping.
     */
    public void addLdapConfigEntry(StringBuffer sb, String key, String value) {
        if (value == null) {
            value = "";
        }

        sb.append(key).append("=").append(value.trim()).append(";");
    }

    /**
     * Builds the string in a fixed key order and writes booleans as Y or N. testAction parses the
     * same string, so a test uses the unsaved form values rather than the stored ones.
     */
    public String createSettingString() {
        StringBuffer sb = new StringBuffer();
        addLdapConfigEntry(sb, "HOST", host);
        addLdapConfigEntry(sb, "PORT", port);
        addLdapConfigEntry(sb, "CONNECTION_TIMEOUT", connectionTimeout);
        addLdapConfigEntry(sb, "MASTER_USER_ID", masterUserID);
        addLdapConfigEntry(sb, "MASTER_PASSWORD", masterUserPassword);
        addLdapConfigEntry(sb, "USER_BASEDN", userBaseDN);
        addLdapConfigEntry(sb, "USERNAME_KEY", userNameKey);
        addLdapConfigEntry(sb, "MEMBER_OF_KEY", memberOfKey);
        addLdapConfigEntry(sb, "ROLE_BASEDN", roleBaseDN);
        addLdapConfigEntry(sb, "ROLE_DN_KEY", roleDNKey);
        addLdapConfigEntry(sb, "CV_ROLE_KEY", cvRoleKey);

        // The name and email attribute keys are left out entirely when users are not created.
        if (createUsers) {
            addLdapConfigEntry(sb, "CREATE_USERS", "Y");
            addLdapConfigEntry(sb, "FIRSTNAME_KEY", firstNameKey);
            addLdapConfigEntry(sb, "LASTNAME_KEY", lastNameKey);
            addLdapConfigEntry(sb, "EMAIL_KEY", emailKey);
        } else {
            addLdapConfigEntry(sb, "CREATE_USERS", "N");
        }

        if (recursiveRoles) {
            addLdapConfigEntry(sb, "RECURSIVE_ROLES", "Y");
        } else {
            addLdapConfigEntry(sb, "RECURSIVE_ROLES", "N");
        }

        if (recursiveViews) {
            addLdapConfigEntry(sb, "RECURSIVE_VIEWS", "Y");
        } else {
            addLdapConfigEntry(sb, "RECURSIVE_VIEWS", "N");
        }

        if (obtainRolesFromUser) {
            addLdapConfigEntry(sb, "OBTAINROLESFROMUSER", "Y");
        } else {
            addLdapConfigEntry(sb, "OBTAINROLESFROMUSER", "N");
        }

        if (obtainViewsFromUser) {
            addLdapConfigEntry(sb, "OBTAINVIEWSFROMUSER", "Y");
        } else {
            addLdapConfigEntry(sb, "OBTAINVIEWSFROMUSER", "N");
        }

        if (obtainWorkTeamsFromUser) {
            addLdapConfigEntry(sb, "OBTAINWORKTEAMSFROMUSER", "Y");
        } else {
            addLdapConfigEntry(sb, "OBTAINWORKTEAMSFROMUSER", "N");
        }

        if (obtainReportingUserGroupFromUser) {
            addLdapConfigEntry(sb, "OBTAINREPORTINGUSERGROUPFROMUSER", "Y");
        } else {
            addLdapConfigEntry(sb, "OBTAINREPORTINGUSERGROUPFROMUSER", "N");
        }

        addLdapConfigEntry(sb, "VIEW_KEY", defaultViewKey);
        addLdapConfigEntry(sb, "VIEW_BASEDN", viewBaseDN);
        addLdapConfigEntry(sb, "VIEW_DN_KEY", viewDNKey);
        addLdapConfigEntry(sb, "CV_VIEW_KEY", cvViewKey);

        if (useSsl) {
            addLdapConfigEntry(sb, "USE_SSL", "Y");
        } else {
            addLdapConfigEntry(sb, "USE_SSL", "N");
        }

        addLdapConfigEntry(sb, "SSL_KEYSTORE", keyStorePath);
        addLdapConfigEntry(sb, "WORK_TEAMS_DN_KEY", workTeamBaseDN);
        addLdapConfigEntry(sb, "WORK_TEAMS_KEY", workTeamDNKey);
        addLdapConfigEntry(sb, "WORK_TEAMS_DEFAULT", defaultWorkTeamKey);
        addLdapConfigEntry(sb, "CV_WT_KEY", cvWorkTeamKey);
        addLdapConfigEntry(sb, "REPORTING_USERGROUP_DN_KEY", reportingUserGroupDNKey);
        addLdapConfigEntry(sb, "REPORTING_USERGROUP_BASEDN_KEY", reportingUserGroupBaseDN);
        addLdapConfigEntry(sb, "REPORTING_USERGROUP_DEFAULT", defaultReportingUserGroupKey);
        addLdapConfigEntry(sb, "CV_REPORTING_USERGROUP_KEY", cvReportingUserGroupKey);

        return sb.toString();
    }

    /**
     * Every value is staged first and then committed in a single saveChanges call; the audit entry
     * is written only after the commit succeeds.
     */
    public void saveChanges() throws CVException {
        try {
            String settingsString = createSettingString();

            // Written as lowercase "true" or "false", which the constructor's case-insensitive
            // check reads back.
            if (ldapEnabled) {
                super.cvSession().configurationManager().setValueToBeSaved("true", "LDAP_ENABLED");
            } else {
                super.cvSession().configurationManager().setValueToBeSaved("false", "LDAP_ENABLED");
            }

            if (singleSignOn) {
                super.cvSession().configurationManager().setValueToBeSaved("true", "LDAP_SINGLE_SIGN_ON");
            } else {
                super.cvSession().configurationManager().setValueToBeSaved("false", "LDAP_SINGLE_SIGN_ON");
            }

            super.cvSession().configurationManager().setValueToBeSaved(singleSignOnHeaderKey, "LDAP_SINGLE_SIGN_ON_KEY");
            super.cvSession().configurationManager().setValueToBeSaved(ldapDepthLevel,
                                                                       "LDAP_RECURSION_DEPTH_LEVEL");
            // The settings string is stored encrypted because it carries MASTER_PASSWORD.
            super.cvSession().configurationManager().setValueToBeSavedAndEncrypted(settingsString, "LDAP_SETTINGS");
            super.cvSession().configurationManager().saveChanges();

            String comments = "LDAP CONFIGURATION CHANGED ";
            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(),
                                  activeUser(), comments, clientIpAddress());
        } catch (Exception ex) {
            CVException e = new CVDatabaseException(ex);
            e.appendLogInfo("LDAPConfig.saveChanges() -- Unable to save chaneges to DataList");
            throw e;
        }
    }

    /**
     * Returns the localized name for currRoleKey. It returns "" when the site has no roles, and
     * null when the key is not in the map.
     */
    public String roleNameForDropDown() {
        String ret = "";
        roleKeys();

        if (_roleNames != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("currRoleKey " + currRoleKey);
            }

            ret = (String) _roleNames.objectForKey(currRoleKey);

            if (logger.isDebugEnabled()) {
                logger.debug("ret " + ret);
            }
        }

        return ret;
    }

    /**
     * Returns the map's keys, which are role reference keys rather than display names. It stays
     * null when the site has no roles.
     */
    public NSArray allRoleNames() {
        if (_allRoleNames == null) {
            roleKeys();
        }

        if (_roleNames != null) {
            _allRoleNames = _roleNames.allKeys();
        }

        return _allRoleNames;
    }

    public NSArray allowedSites() {
        return super.cvSession().allowedSitesForActiveUserFull();
    }

    /**
     * Built once and then reused. If the site has no roles, both caches stay null, and each call
     * queries the site again.
     */
    public NSSet roleKeys() {
        if (_roleKeys == null) {
            NSArray cvroles = super.activeSite().securityRoles();

            if (logger.isDebugEnabled()) {
                logger.debug("cvroles= " + cvroles);
            }

            if (cvroles != null && cvroles.count() > 0) {
                _roleKeys = new NSMutableSet();
                _roleNames = new NSMutableDictionary();

                Enumeration roleEnum = cvroles.objectEnumerator();

                while (roleEnum.hasMoreElements()) {
                    SecurityRole sr = (SecurityRole) roleEnum.nextElement();
                    _roleKeys.addObject(sr.referenceKey());

                    // The reference key is the map key and the localized name is the value; a
                    // repeated key keeps the name added last.
                    _roleNames.takeValueForKey(sr.name(activeLocale()), sr.referenceKey());
                }
            }
        }

        return _roleKeys;
    }

    /**
     * Collects the reference key of each site in siteWithChildren, for isViewPresent to match
     * against.
     */
    public NSSet viewKeys() {
        if (_viewKeys == null) {
            NSArray cvviews = super.activeSite().siteWithChildren();

            if (cvviews != null && cvviews.count() > 0) {
                _viewKeys = new NSMutableSet();

                Enumeration viewEnum = cvviews.objectEnumerator();

                while (viewEnum.hasMoreElements()) {
                    Site view = (Site) viewEnum.nextElement();
                    _viewKeys.addObject(view.referenceKey());
                }
            }
        }

        return _viewKeys;
    }

    /**
     * Same lazy pattern for the active site's work teams, used by isWorkTeamPresent.
     */
    public NSSet workTeamKeys() {
        if (_workTeamKeys == null) {
            NSArray cvworkteams = super.activeSite().workTeams();

            if (cvworkteams != null && cvworkteams.count() > 0) {
                _workTeamKeys = new NSMutableSet();

                Enumeration workteamEnum = cvworkteams.objectEnumerator();

                while (workteamEnum.hasMoreElements()) {
                    WorkTeam wt = (WorkTeam) workteamEnum.nextElement();
                    _workTeamKeys.addObject(wt.referenceKey());
                }
            }
        }

        return _workTeamKeys;
    }

    /**
     * User groups are the site's security tags, fetched through the default editing context in the
     * active locale.
     */
    public NSSet<String> userGroupKeys() {
        if (_userGroupKeys == null) {
            NSArray<Tag> userGroups = super.activeSite().securityTagList(super.defaultEditingContext(), super.activeLocale());

            if (userGroups != null && userGroups.count() > 0) {
                _userGroupKeys = new NSMutableSet();

                for (Tag userGroup : userGroups) {
                    _userGroupKeys.add(userGroup.referenceKey());
                }
            }
        }

        return _userGroupKeys;
    }

    /**
     * Checks whether the current returned view name, trimmed and passed through
     * formatReferenceKey, matches a site key; a null name or an empty key set gives false.
     */
    public boolean isViewPresent() {
        boolean result = false;

        if (currentView != null) {
            result =
                    viewKeys() != null && viewKeys().containsObject(StringUtils.formatReferenceKey(currentView.trim()));
        }

        return result;
    }

    /**
     * Same matching for the current returned role, against roleKeys.
     */
    public boolean isRolePresent() {
        boolean result = false;

        if (currentRole != null) {
            result =
                    roleKeys() != null && roleKeys().containsObject(StringUtils.formatReferenceKey(currentRole.trim()));
        }

        return result;
    }

    /**
     * Same matching for the current returned work team, against workTeamKeys.
     */
    public boolean isWorkTeamPresent() {
        boolean result = false;

        if (currentWorkTeam != null) {
            result =
                    workTeamKeys() != null &&
                    workTeamKeys().containsObject(StringUtils.formatReferenceKey(currentWorkTeam.trim()));
        }

        return result;
    }

    /**
     * Same matching for the current returned user group, against the security tag keys.
     */
    public boolean isUserGroupPresent() {
        boolean result = false;
        if (currentUserGroup != null) {
            result =
                    userGroupKeys() != null &&
                    userGroupKeys().containsObject(StringUtils.formatReferenceKey(currentUserGroup.trim()));
        }
        return result;
    }

    /**
     * Does nothing when validation fails, so the page shows the field errors instead. Returns null
     * so the same page is shown again with the results or the error message.
     */
    public WOComponent testAction() {
        ICVLDAP ldap = null;

        if (isValid()) {
            try {
                // Clears the results of any earlier test before starting, so a failure midway
                // cannot show stale lists.
                rolesFound = null;
                viewsFound = null;
                workTeamsFound = null;
                showResults = true;
                showTestError = false;
                testError = null;
                bindSuccess = false;
                userIsAuthorized = false;
                reportingUserGroupsFound = null;

                CVLDAPInfo info = new CVLDAPInfo(createSettingString());

                try {
                    // The depth comes from the saved parameter, not the ldapDepthLevel field, so
                    // an unsaved depth edit has no effect on the test. If the parameter is null or
                    // not numeric, parseInt throws and the depth falls back to 3.
                    info.setDepthLevel(Integer.parseInt(cvSession().getConfigParameter("LDAP_RECURSION_DEPTH_LEVEL")));
                } catch (NumberFormatException e) {
                    info.setDepthLevel(3);
                }

                ldap = CVLDAPFactory.getInstance(info);
                // The bind must succeed before authentication is tried, and authentication must
                // succeed before any lists are fetched.
                bindSuccess = ldap.connect();

                if (bindSuccess) {
                    userIsAuthorized = ldap.authenticate(userName, password, true);
                }

                if (userIsAuthorized) {
                    rolesFound = ldap.getRoles();

                    // Views are only requested when the settings allow user creation.
                    if (info.getCreateUsers()) {
                        viewsFound = ldap.getViews();
                    }

                    workTeamsFound = ldap.getWorkTeams();
                    reportingUserGroupsFound = ldap.getReportingUserGroups();
                }
            } catch (CVLDAPException e) {
                showTestError = true;
                testError = e.originalThrownCondition().getMessage();
            } catch (Exception e) {
                logger.error("Exception in testing ", e);
                showTestError = true;
                testError = e.getMessage();
            } finally {
                // Disconnects whenever an instance was obtained, whether the test succeeded or
                // not.
                if (ldap != null) {
                    ldap.disconnect();
                }
            }
        }

        return null;
    }

    /**
     * Returns null when validation fails, so the page is shown again with its error flags. On
     * success it moves to ConfigurationList; failures go to the error page.
     */
    public WOComponent saveAction() {
        WOComponent nextPage = null;

        if (isValid()) {
            try {
                saveChanges();
                nextPage = null;

                nextPage = pageWithName("ConfigurationList");
            } catch (CVException e) {
                e.appendLogInfo("LDAPConfig.saveAction() -- Unable to save changes to LDAP Config");
                nextPage = errorPageToUse(e);
            } catch (Throwable thrownCondition) {
                CVDatabaseException e = new CVDatabaseException(thrownCondition);
                e.appendLogInfo("LDAPConfig.saveAction() -- Unable to save changes to LDAP Config");
                nextPage = errorPageToUse(e);
            }
        }

        return nextPage;
    }

    /**
     * Text made only of whitespace counts as empty.
     */
    public boolean isStringEmpty(String val) {
        return val == null || val.trim().equals("");
    }

    /**
     * Only clears the flag so the radio buttons become active; nothing is saved until saveAction.
     */
    public WOComponent overrideAction() {
        usingDefault = false;

        return null;
    }

    public boolean showRevertButton() {
        boolean result = false;

        try {
            // Shown only on a non-system site whose LDAP_ENABLED is not the default. A null
            // enabledParameter throws here, which is logged and leaves false.
            result = !super.isSystemSite() && !enabledParameter.getIsDefault();
        } catch (Throwable e) {
            super.logException(e, "LDAPConfig.showRevertButton()");
        }

        return result;
    }

    public WOComponent revertToDefaultAction() {
        WOComponent nextPage = null;

        try {
            // Removes only the site's LDAP_ENABLED and LDAP_SETTINGS entries; the single sign-on
            // keys and the recursion depth stay as they are.
            if (!super.activeSite().isSystemSite()) {
                CVConfiguration siteConfig =
                    super.cvSession().configurationManager().getSiteConfiguration();
                siteConfig.removeAndStoreConfigParameter("LDAP_ENABLED", false);
                siteConfig.removeAndStoreConfigParameter("LDAP_SETTINGS", false);
                super.cvSession().configurationManager().saveChanges();
            }

            // A new LDAPConfig page is returned so that its constructor reads the configuration
            // again after the removal.
            nextPage = pageWithName("LDAPConfig");
        } catch (Throwable thrownCondition) {
            CVDatabaseException e = new CVDatabaseException(thrownCondition);
            e.appendLogInfo("LDAPConfig.revertToDefaultAction()");
            nextPage =
                    super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"), "LDAPCONFIG_REVERT", e, true);
        }

        return nextPage;
    }

    /**
     * Matches the trimmed action name ignoring case; a null or unknown name returns null, so the
     * current page is shown again.
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;

        if (actionChoice != null) {
            if (actionChoice.trim().equalsIgnoreCase("saveAction")) {
                nextPage = saveAction();
            } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                nextPage = cancelAction();
            } else if (actionChoice.trim().equalsIgnoreCase("overrideAction")) {
                nextPage = overrideAction();
            } else if (actionChoice.trim().equalsIgnoreCase("revertToDefaultAction")) {
                nextPage = revertToDefaultAction();
            } else if (actionChoice.trim().equalsIgnoreCase("testAction")) {
                nextPage = testAction();
            }
        }

        return nextPage;
    }

    public String ldapSavingToCurrentLabel() {
        return super.getLocalizedResourceWithReplacementText("LDAPCONFIG_SAVING_TOCURRENT_LABEL", repositoryName());
    }
}
