/*
 * Shows one user's profile, read-only, in the admin console. useWrapper receives a UserXMLWrapper
 * and copies its fields into this page, then fills the document metrics and the reputation level,
 * so nearly every other method needs it to have run first. Lookup lists (roles, sites, email
 * types, schemas, surveys, categories) are fetched on first use and kept for the life of the page
 * instance. Per-schema Hashtables cache the root attribute, the DOM document and localized names.
 * The action methods open edit, password, subscription or list pages and hand them the same
 * wrapper and page flow, so state carries between them.
 */
package com.renrevia.admin.user;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.content.SubscriptionList;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Privilege;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.UserProperty;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.XMLProperty;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.HasPageFlow;
import com.renrevia.model.utilities.StackPageFlow;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.reputation.ReputationServices;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.Document;

public class UserPreview extends AdminBasePage implements IWrappedBasePage, HasPageFlow<String> {
    /**
     * Used both as the prefix of log messages and as the class key passed to
     * CVSecurityProvider.authorize, so the privilege checks here are the ones registered under
     * "UserInfo", not under this class's name.
     */
    private static final String _className = "UserInfo";

    /**
     * Parsed DOM document per XMLSchema, filled by document() so switching between schemas reuses
     * earlier parses.
     */
    private Hashtable _docTable = null;
    private NSArray _emailTypeArray = null;
    private Hashtable _propertyTable = null;
    /**
     * Root XMLSchemaAttribute per XMLSchema, filled by root(); document() reads it to name the
     * root element of a new document.
     */
    private Hashtable _rootTable = null;
    /**
     * Lookup code for the user schema type; useWrapper sets it and xmlSchemas() filters on it.
     */
    private LookupCode _schemaCode = null;
    private NSArray _schemasArray = null;

    public Locale aLocale = null;
    public boolean isMyAccount = false;
    public boolean canEdit = false;
    public EOQualifier filter = null;
    public String firstName = null;
    public boolean firstNameError;
    public SecurityRole role = null;
    public NSArray roleArray = null;
    public boolean pageError;
    public String password = null;
    public boolean passwordError;
    public String passwordHint = null;
    public String email = null;
    public LookupCode emailCode = null;
    public boolean emailError;
    public boolean isNew = false;
    public UserProperty property = null;
    public String lastName = null;
    public boolean lastNameError;
    public boolean localeError;

    public String login = null;
    public boolean loginError;

    /**
     * One cache of localized names shared by email codes, roles, sites and surveys; each model
     * object is its own key, so the different kinds sit side by side in the same table.
     */
    private Hashtable nameTable = null;
    public UserInformation user = null;
    /**
     * Picks between the duplicate and the invalid message in loginErrorMessage().
     */
    private boolean userIDTaken;
    public UserXMLWrapper userXMLWrapper = null;

    /**
     * Picks between the duplicate and the invalid message in emailErrorMessage().
     */
    private boolean emailTaken;
    public WOComponent forwardPage = null;

    public XMLSchema schema = null;
    private Hashtable schemaNameTable = null;
    public NSArray schemasArray = null;
    public LookupCode selectedEmailType = null;
    public Locale selectedLocale = null;
    public NSArray selectedRoles = null;
    public Site selectedSite = null;
    public Site site = null;
    public String siteName = null;
    public NSArray sites = null;

    public String status = null;
    public boolean defaultSiteError = false;
    public Survey survey = null;
    public NSArray selectedCategories = null;
    public NSArray selectedTeams = null;
    public WorkTeam currTeam = null;
    public boolean showMainNav = true;
    /**
     * Overwritten from the wrapper in useWrapper; it picks the console or web path in
     * availableRoles, canEditUsers, showChangePassword and the removeBan audit text, and it is
     * passed on to UserList.
     */
    public boolean isAdminUser = true;
    public NSArray selectedSites = null;
    public boolean sitesError = false;
    public Site currSelectedSite;
    public Tag currCategory;
    public String userLevel;
    public NSArray locales = null;
    public Locale localeItem = null;
    public WorkTeam parentTeam = null;
    public String alias = null;
    public boolean showEmail = false;
    public boolean showName = false;
    public String userImage = null;

    /**
     * Stack of page names; cancelChanges reads its current page to choose where to return, and
     * editUser pushes "UserPreview" onto it.
     */
    private StackPageFlow<String> pageFlow;

    public Tag selectedReportingUserGroup = null;

    /**
     * Every cache table is created here, so the getters can read and put without null checks on
     * the tables.
     */
    public UserPreview(WOContext context) {
        super(context);
        nameTable = new Hashtable();
        schemaNameTable = new Hashtable();
        _docTable = new Hashtable();
        _rootTable = new Hashtable();
        _propertyTable = new Hashtable();

    }

    public void setParentTeam(WorkTeam team) {
        parentTeam = team;
    }

    public WorkTeam getParentTeam() {
        return parentTeam;
    }

    /**
     * The note shows only when the session has LDAP enabled and the profile is another user's, not
     * one's own account.
     */
    public boolean showLdapNote() {
        boolean result = false;
        result = cvSession().isLdapEnabled() && (!isMyAccount);

        return result;
    }

    // remove the link to main navigation
    public void hideMainNav() {
        showMainNav = false;
    }

    /**
     * True for one's own account or for a web (non-admin) user; showCategories hides the category
     * selector in both cases.
     */
    public boolean isMyAccountOrWebuser() {
        return isMyAccount || !isAdminUser;
    }

    /**
     * Without system site permission, unrestricted roles are used. With it, on the console path a
     * superuser, admin, support or site admin session gets every role owned by the active site,
     * and any other console user gets only their own roles. The web path gets the web-based roles
     * of the active site. On failure the editing context is reverted and roleArray stays null, so
     * the next call tries again.
     */
    public NSArray availableRoles() {
        if (roleArray == null) {
            try {
                if (!systemSitePermission()) {
                    roleArray = SecurityRole.unrestrictedRoles(defaultEditingContext(), activeLocale());
                } else {
                    if (isAdminUser) {
                        if (cvSession().isSuperUserOrAdminOrSupport() || cvSession().isSiteAdmin()) {
                            roleArray = SecurityRole.rolesOwnedBySite(defaultEditingContext(), activeLocale(), activeSite());
                        } else {
                            roleArray = activeUser().securityRoles();
                        }
                    } else {
                        roleArray = SecurityRole.webBasedRolesInSite(defaultEditingContext(), activeLocale(), activeSite());
                    }
                }
            } catch (Exception exception) {
                logger.error(_className + ".availableRoles() Problem fetching security roles.", exception);
                defaultEditingContext().revert();
            }
        }
        return roleArray;
    }

    public void useMyAccount(boolean value) {
        isMyAccount = value;
    }

    /**
     * Default views appear only for another user's account, and only with system site permission.
     */
    public boolean showDefaultViews() {
        return !isMyAccount && systemSitePermission();
    }

    /**
     * Asks the wrapper; the public canEdit field plays no part in this result.
     */
    public boolean canEdit() {
        return userXMLWrapper.canEditProperty();
    }

    /**
     * One's own account is always editable; console users need the "canEditUsers" privilege under
     * the "UserInfo" key, and web users are checked by canModifyWebUsers.
     */
    public boolean canEditUsers() {
        return isMyAccount || (isAdminUser ? CVSecurityProvider.authorize((CVSession) session(), _className, "canEditUsers") : canModifyWebUsers());
    }

    /**
     * One's own account returns to ApplicationHome. Otherwise the current page in the flow
     * decides: "TeamMembersList" needs parentTeam and "UserList" needs filter, and either one
     * missing logs a warning and returns null. Any other name, or no flow at all, gives a fresh
     * UserList with no filter.
     */
    public WOComponent cancelChanges() {
        WOComponent nextPage = null;

        if (!isMyAccount) {
            try {
                // A missing flow is treated as having no return page, which leads to the default
                // branch.
                String returnPageName = (getPageFlow() != null ? getPageFlow().getCurrentPage() : null);

                if ("TeamMembersList".equals(returnPageName)) {
                    if (getParentTeam() != null) {
                        nextPage = pageWithName("TeamMembersList");
                        ((TeamMembersList) nextPage).setParentTeam(getParentTeam());
                        ((TeamMembersList) nextPage).setWODisplayGroup();
                    } else {
                        logger.warn("WARNING: UserPreview.cancelChanges(): parentTeam is null when returnPageName=" + returnPageName);
                    }

                } else if ("UserList".equals(returnPageName)) {
                    if (filter != null) {
                        // The flow rebuilds the UserList it came from, and then admin mode,
                        // filter, parent team and the status filter kept in the wrapper are set
                        // again on it.
                        nextPage = (UserList) getPageFlow().transitionBackToCurrentPageInFlow("UserList", this);
                        ((UserList) nextPage).setIsAdminUser(this.isAdminUser);
                        ((UserList) nextPage).setFilter(filter);
                        // retain parentTeam reference when returning (e.g if needed to redirect to UserList)
                        ((UserList) nextPage).setParentTeam(getParentTeam());
                        if (userXMLWrapper.getSelectedFilterStatus() != null) {
                            ((UserList) nextPage).setSelectedStatus(userXMLWrapper.getSelectedFilterStatus());
                        }
                    } else {
                        logger.warn("WARNING: UserPreview.cancelChanges(): filter is null when returnPageName=" + returnPageName);
                    }

                } else {
                    // default behavior
                    nextPage = pageWithName("UserList");
                    ((UserList) nextPage).setIsAdminUser(this.isAdminUser);
                    ((UserList) nextPage).setFilter(null);
                }

                // The next page gets the same wrapper, so the list or team page sees the state
                // this user was shown with.
                if (nextPage != null && nextPage instanceof IWrappedBasePage) {
                    ((IWrappedBasePage) nextPage).useWrapper(userXMLWrapper);
                }

            } catch (Exception e) {
                // On an exception, nextPage keeps whatever was assigned before the failure, which
                // may be null.
                logger.error(e, e);
            }
        } else {
            nextPage = pageWithName("ApplicationHome");
        }
        return nextPage;
    }

    /**
     * Sites below the active site that the active user may use, sorted by name in the active
     * locale. The second argument is whether the session is superuser, admin, support or site
     * admin. On error sites stays null and the fetch is tried again next call.
     */
    public NSArray defaultSites() {
        try {
            if (sites == null) {
                sites = Site.sortListByName(((CVSession) session()).activeUser().permittedSubsitesForSite(activeSite(), ((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin()), activeLocale());
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
        return sites;
    }

    /**
     * Returns the cached document for the current schema. If none is cached, it parses the
     * property's stored XML or, when that is null, makes an empty document whose root element is
     * named by the root attribute's systemValue. The CVSystemException for a null property is
     * thrown inside the try block, so callers receive it wrapped in a CVXMLException like every
     * other failure here.
     */
    public Document document() throws CVSystemException, CVXMLException {
        Document doc = (Document) _docTable.get(schema);
        if (doc == null) {
            try {
                XMLSchemaAttribute rootSA = root();
                if (rootSA != null) {
                    // Each property() call sets the wrapper's schema and current property again,
                    // so document() leaves the wrapper pointing at this schema's property.
                    if (property() == null) {
                        CVSystemException exception = new CVSystemException();
                        logger.error(_className + ".document() - problem setting up document. The property attribute is null", exception);

                        throw exception;
                    }
                    if (property().xmlContent() == null) {
                        doc = DOMHelper.createDocumentWithRoot(rootSA.systemValue(), true);
                    } else {
                        doc = DOMHelper.stringToDocument(property().xmlContent(), true);
                    }
                }
                _docTable.put(schema, doc);
            } catch (Exception e) {
                CVXMLException exception = new CVXMLException(e);
                logger.error(_className + ".document() Failed create a DocumentImpl document for  schema: " + schema, e);
                throw exception;
            }
        }
        return doc;
    }

    public String emailErrorMessage() {
        if (emailTaken) {
            return cvSession().getLocalizedResource("USERINFO_DUPLICATEEMAIL_MSG");
        }
        return cvSession().getLocalizedResource("USERINFO_INVALIDEMAIL_MSG");
    }

    /**
     * Email type codes for the active locale, fetched once; after a database error null is
     * returned and the next call tries again.
     */
    public NSArray emailTypeList() {
        if (_emailTypeArray == null) {
            try {
                _emailTypeArray = LookupCode.allEmailTypesCodes(defaultEditingContext(), activeLocale());
            } catch (CVDatabaseException e) {
                logger.error(_className + ".emailTypeList(). Failed to fetch all the emailType lookupCodesid locale: " + activeLocale(), e);
            }
        }
        return _emailTypeArray;
    }

    /**
     * Localized name of the current emailCode, cached in nameTable after the first lookup.
     */
    public String emailTypeName() {
        String localizedEmailTypeName = (String) nameTable.get(emailCode);
        try {
            if (localizedEmailTypeName == null) {
                localizedEmailTypeName = emailCode.name(activeLocale());
                nameTable.put(emailCode, localizedEmailTypeName);
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
        return localizedEmailTypeName;
    }

    /**
     * True only when the active site owns at least one user schema.
     */
    public boolean haveSchemasToUse() {
        boolean haveSome = false;
        if (xmlSchemas() != null && xmlSchemas().count() > 0) {
            haveSome = true;
        }
        return haveSome;
    }

    public String hyperlinkText() {
        return cvSession().getLocalizedResource("USERINFO_HYPERLINKTEXTFORERRORPAGE");
    }

    public String loginErrorMessage() {
        if (userIDTaken) {
            return cvSession().getLocalizedResource("USERINFO_DUPLICATELOGIN_MSG");
        }
        return cvSession().getLocalizedResource("USERINFO_INVALIDLOGIN_MSG");

    }

    /**
     * Finds the XMLProperty for the current schema in three steps. First the wrapper's property
     * for that key, then, if the wrapper wraps a stored object, a database fetch, and finally a
     * newly created property. Fetch errors are only logged and fall through to the creation step.
     * The result becomes the wrapper's current property, so later wrapper calls act on it.
     */
    private XMLProperty property() {

        userXMLWrapper.setSchema(schema);
        XMLProperty extendedProperty = userXMLWrapper.getPropertyForKey(schema);
        if (userXMLWrapper != null && extendedProperty == null && userXMLWrapper.isWrappingAnEO()) {
            try {
                extendedProperty = userXMLWrapper.propertyForSchema(defaultEditingContext(), schema);
            } catch (CVDatabaseException dbException) {
                logger.error(_className + ".property() Problem getting a property for schema: " + schema, dbException);
            } catch (Exception exception) {
                // Other exceptions are wrapped in CVDatabaseException before logging, so both
                // catch paths log the same exception type.
                CVDatabaseException dbException = new CVDatabaseException(exception);
                logger.error(_className + ".property() Problem getting a property for schema: " + schema, dbException);
            }
        }

        if (extendedProperty == null && userXMLWrapper != null) {
            extendedProperty = userXMLWrapper.createProperty(schema);
        }
        userXMLWrapper.setProperty(extendedProperty);

        return extendedProperty;
    }

    /**
     * A failed lookup returns null and is not cached, so the next call for that role tries again.
     */
    public String roleName() {
        String localizedRoleName = (String) nameTable.get(role);
        if (localizedRoleName == null) {
            try {
                localizedRoleName = role.displayName(activeLocale());
                nameTable.put(role, localizedRoleName);
            } catch (Exception exception) {
                logger.error(_className + ".roleName() problem fetchin localized name for role: " + role, exception);
            }
        }
        return localizedRoleName;
    }

    /**
     * Only a successful fetch is stored; after an exception null is returned and the next call
     * fetches again.
     */
    public XMLSchemaAttribute root() {
        XMLSchemaAttribute rootSchemaAttribute = (XMLSchemaAttribute) (_rootTable.get(schema));
        if (rootSchemaAttribute == null) {
            try {
                rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchema(defaultEditingContext(), schema);
                _rootTable.put(schema, rootSchemaAttribute);
            } catch (Exception exception) {
                CVXMLException e = new CVXMLException(exception);
                logger.error(e, e);
            }
        }
        return rootSchemaAttribute;
    }

    /**
     * The cancel button is hidden once a forward page has been set.
     */
    public boolean showCancelButton() {
        return (forwardPage == null);
    }

    public void setForwardPage(WOComponent val) {
        forwardPage = val;
    }

    /**
     * Schema names are cached per schema; there is no catch here, so lookup exceptions go to the
     * caller.
     */
    public String schemaName() {
        String schemaLocalizedName = (String) schemaNameTable.get(schema);
        if (schemaLocalizedName == null) {
            schemaLocalizedName = schema.name(defaultEditingContext(), activeLocale());
            schemaNameTable.put(schema, schemaLocalizedName);
        }
        return schemaLocalizedName;
    }

    /**
     * The value is discarded; the document always comes from document().
     */
    public void setDocument(Document value) {

    }

    /**
     * The value is discarded; this page keeps no retyped-password message.
     */
    public void setRetypedPasswordErrorMessage(String errorMsg) {

    }

    /**
     * Empty string when no site is selected.
     */
    public String selectedSiteName() {
        String ret = "";
        if (selectedSite != null) {
            ret = selectedSite.displayName(activeLocale());
        }
        return ret;
    }

    /**
     * Localized name of the current site, cached in nameTable.
     */
    public String siteName() {
        String siteName = (String) nameTable.get(site);
        if (siteName == null) {
            siteName = site.displayName(activeLocale());
            nameTable.put(site, siteName);
        }
        return siteName;
    }

    /**
     * The avatar base URL for the active site's reference key and the wrapped user, with userImage
     * appended as it is, with nothing placed between them.
     */
    public String avatarPath() {
        return CVResourcePathHelper.avatarResourceURL(cvSession(), activeSite().referenceKey(), userXMLWrapper.user()) + userImage;
    }

    /**
     * Only a UserXMLWrapper is used; any other wrapper, or null, leaves the page unchanged. The
     * form fields are copied from the wrapper, then the metric getters are called to fill their
     * caches, and the reputation level is formatted, for example level 3 named "Expert" gives "3
     * (Expert)". Any exception is logged, and fields assigned before it keep their values.
     */
    @Override
    public void useWrapper(EOBaseWrapper wrapperToUse) {
        try {
            if (wrapperToUse != null && (wrapperToUse instanceof UserXMLWrapper)) {
                userXMLWrapper = (UserXMLWrapper) wrapperToUse;
                _schemaCode = LookupCode.userSchemaCode(defaultEditingContext());
                user = userXMLWrapper.user();
                filter = userXMLWrapper.filter();
                firstName = userXMLWrapper.firstName();
                lastName = userXMLWrapper.lastName();
                email = userXMLWrapper.email();
                password = userXMLWrapper.password();
                login = userXMLWrapper.login();
                passwordHint = userXMLWrapper.passwordHint();
                selectedLocale = userXMLWrapper.selectedLocale();
                selectedSite = userXMLWrapper.selectedSite();
                status = userXMLWrapper.status();
                selectedEmailType = userXMLWrapper.emailType();
                selectedRoles = userXMLWrapper.selectedRoles();
                selectedSurveysForEmail = userXMLWrapper.selectedEmailSurveys();
                alias = userXMLWrapper.getAlias();
                showEmail = userXMLWrapper.isShowEmail();
                showName = userXMLWrapper.isShowName();
                userImage = userXMLWrapper.getUserImage();
                selectedReportingUserGroup = userXMLWrapper.selectedReportingUserGroup();

                // Null site, category and team lists become empty arrays. Categories and teams are
                // put into mutable arrays because categorySelectorComponent casts
                // selectedCategories to NSMutableArray.
                if (userXMLWrapper.sites() != null) {
                    selectedSites = userXMLWrapper.sites();
                } else {
                    selectedSites = new NSArray();
                }
                if (userXMLWrapper.selectedCategories() != null) {
                    selectedCategories = new NSMutableArray(userXMLWrapper.selectedCategories());

                } else {
                    selectedCategories = new NSMutableArray();
                }
                if (userXMLWrapper.selectedTeams() != null) {
                    selectedTeams = new NSMutableArray(userXMLWrapper.selectedTeams());
                } else {
                    selectedTeams = new NSMutableArray();
                }
                // When the wrapper has no locales, locales keeps its earlier value.
                if (userXMLWrapper.selectedLocales() != null) {
                    locales = userXMLWrapper.selectedLocales();
                }
                isAdminUser = userXMLWrapper.isAdminUser();
                if (logger.isDebugEnabled()) {
                    logger.debug("Starting the metrics calls : " + new Date().getTime() + " docsreuse = " + docsReuse);
                }
                // Each call fills one docs* field, so the user is queried once per metric; the
                // debug timestamps around them mark the time the calls take.
                this.documentsAccessCount();
                this.documentsAuthored();
                this.documentsOwned();
                this.documentsReuseCount();
                this.documentsValue();

                // userLevel stays null when the user has no reputation level on the active site.
                ReputationLevel levelForUser = ReputationServices.levelForUser(user, activeSite());
                if (levelForUser != null) {
                    userLevel = levelForUser.reputationLevel() + " (" + levelForUser.name(activeLocale()) + ")";
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Finished the metrics calls : " + new Date().getTime() + " docsreuse = " + docsReuse);
                }

            }
        } catch (Exception e) {
            logger.error(_className + ".useWrapper() wrapper=" + wrapperToUse, e);
        }
    }

    /**
     * currTeam must be set before this is called.
     */
    public String teamName() {
        return currTeam.displayName(activeLocale());
    }

    /**
     * Schemas of the _schemaCode type owned by the active site, fetched once; after an error null
     * is returned and the next call tries again.
     */
    public NSArray xmlSchemas() {
        if (_schemasArray == null) {
            try {
                _schemasArray = XMLSchema.schemasWithTypeAndOwner(defaultEditingContext(), _schemaCode, activeSite());
            } catch (Exception exception) {
                logger.error(_className + ".xmlSchemas(). problem fetching an array of XMLSchemas with lookupCode type: " + _schemaCode, exception);
            }
        }
        return _schemasArray;
    }

    private NSArray _surveyList = null;

    public NSArray selectedSurveysForEmail = null;

    /**
     * Superuser, admin, support and site admin sessions get the user-form, newsletter and
     * channel-alert surveys assigned to the active site. Everyone else gets the surveys of the
     * active site that the active user may view. The allowedSites result appears only in the error
     * messages.
     */
    public NSArray surveyList() {
        if (_surveyList == null) {
            NSArray sites = allowedSites();
            try {
                if (cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                    NSMutableArray types = new NSMutableArray();
                    types.addObject(LookupCode.userFormCode(defaultEditingContext()));
                    types.addObject(LookupCode.newsLetterFormCode(defaultEditingContext()));
                    types.addObject(LookupCode.channelAlertFormCode(defaultEditingContext()));

                    _surveyList = Survey.surveysAssignedToSitesInLocaleAndTypes(defaultEditingContext(), activeLocale(), new NSArray(activeSite()), types, false);
                } else {

                    _surveyList = Survey.sortedSurveysForSiteAndTypesAndUserAndPrivilegeByLocale(defaultEditingContext(), activeSite(), activeLocale(), activeUser(), Privilege.viewPrivilege(defaultEditingContext()));
                }
            } catch (CVDatabaseException dbException) {
                logger.error(_className + ".surveyList() unable to fetch survey list for sites: " + sites, dbException);
            } catch (Exception exception) {
                logger.error(_className + ".surveyList() unable to fetch survey list for sites: " + sites, exception);
            }

        }
        return _surveyList;
    }

    public NSArray allowedSites() {
        return cvSession().allowedSitesForActiveUserFull();
    }
    
    /**
     * Empty string when no survey is current; names are cached in nameTable per survey.
     */
    public String surveyName(){
        String localizedSurveyName = "";
        if(survey != null && nameTable!=null){
            localizedSurveyName = (String)nameTable.get(survey);
            if(localizedSurveyName == null){
                localizedSurveyName = survey.name(((CVSession) session()).activeLocale());
                nameTable.put(survey, localizedSurveyName);
            }
        }
        return localizedSurveyName;
    }

    /**
     * Stops at the first schema with a WYSIWYG component; false when there are no schemas.
     */
    public boolean showWYSIWYGScript() {
        boolean result = false;
        if (xmlSchemas() != null) {
            for (int i = 0; i < xmlSchemas().count(); i++) {
                XMLSchema xmlSchema = (XMLSchema) xmlSchemas().objectAtIndex(i);
                if (xmlSchema.hasWYSIWYGComponent()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public NSArray _cats = null;

    /**
     * The session's parent categories, read once per page.
     */
    public NSArray categories() {
        if (_cats == null) {
            _cats = cvSession().parentCategories();
        }
        return _cats;

    }

    ParentChildSelector catPage;

    /**
     * The selector is built once and kept in catPage, so selections made in it last across
     * requests. It offers the session's parent categories, both as the allowed objects and as the
     * parents, and its labels are resource keys. The cast needs selectedCategories to be the
     * NSMutableArray that useWrapper sets up.
     */
    public WOComponent categorySelectorComponent() {
        if (catPage == null) {
            catPage = (ParentChildSelector) pageWithName(ParentChildSelector.class.getSimpleName());
            catPage.setAllowedObjects(categories());
            catPage.setClassNameToUse(Tag.class.getSimpleName());
            catPage.setParents(categories());
            catPage.setSelectedObjects((NSMutableArray) selectedCategories);
            catPage.setAvailableObjectsLabel("USERINFO_CATSSELECTOBJECTS_LABEL");
            catPage.setSelectedObjectsLabel("USERINFO_CATSSELECTEDOBJECTS_LABEL");
        }

        return catPage;
    }

    /**
     * Shown only for another console user's account, and only when parent categories exist.
     */
    public boolean showCategories() {
        return !isMyAccountOrWebuser() && categories() != null && categories().count() > 0;
    }

    /**
     * True only when status equals AbstractEO.yes(); any other value counts as inactive.
     */
    public boolean isActive() {
        boolean ret = true;
        if (status.equals(AbstractEO.yes())) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public String viewDisplayName() {
        String ret = "";
        if (currSelectedSite != null) {
            ret = currSelectedSite.displayName(activeLocale());
        }
        return ret;
    }

    public String tagDisplayNameCategories() {
        String ret = "";
        if (currCategory != null) {
            ret = currCategory.displayName(activeLocale());
        }
        return ret;

    }

    /**
     * Opens UserInfo in edit mode with the same wrapper and team, and pushes "UserPreview" onto
     * the flow so that page can come back here.
     */
    public WOComponent editUser() {

        UserInfo ret = (UserInfo) pageWithName(UserInfo.class.getSimpleName());

        ret.useWrapper(userXMLWrapper);
        ret.editMode = true;
        ret.setParentTeam(getParentTeam());
        ret.setPageFlow(StackPageFlow.addToOrCreatePageFlowWith("UserPreview", getPageFlow()));

        return ret;
    }

    /**
     * Metric strings cached after the first fetch; the set* methods below discard their values, so
     * the cached strings are never replaced.
     */
    private String docsOwned = null;
    private String docsAuthored = null;
    private String docsReuse = null;
    private String docsAccessed = null;
    private String docsValue = null;

    public void setDocumentsAuthored(String str) {

    }

    public void setDocumentsOwned(String str) {

    }

    public void setDocumentsReuseCount(String str) {

    }

    public void setDocumentsValue(String str) {

    }

    /**
     * Each metric is read from user once per page; user must already be set by useWrapper.
     */
    public String documentsReuseCount() {
        if (docsReuse == null) {
            docsReuse = user.documentsReuseCount();
        }
        return docsReuse;
    }

    public String documentsValue() {
        if (docsValue == null) {
            docsValue = user.documentsValue();
        }
        return docsValue;
    }

    public String documentsAccessCount() {
        if (this.docsAccessed == null) {
            this.docsAccessed = user.documentsAccessCount(cvSession().defaultEditingContext());
        }
        return this.docsAccessed;
    }

    public String documentsOwned() {
        if (docsOwned == null) {
            docsOwned = user.documentsOwned(cvSession().defaultEditingContext());
        }
        return docsOwned;
    }

    public String documentsAuthored() {
        if (docsAuthored == null) {
            docsAuthored = user.documentsAuthored(this.cvSession().defaultEditingContext());
        }
        return docsAuthored;
    }

    /**
     * The subscription list gets this page as its return target, and init runs only after the user
     * and that target are set.
     */
    public WOComponent goToSubscriptions() {
        WOComponent ret = pageWithName("SubscriptionList");
        ((SubscriptionList) ret).setUser(this.user);
        ((SubscriptionList) ret).setReturnToUserProfile(this);
        ((SubscriptionList) ret).init();
        return ret;

    }

    /**
     * Checking also lifts an expired ban and saves it. For example, a ban ending yesterday is
     * removed and false returned, while a ban with no end date or a future one stays and true is
     * returned.
     */
    public boolean showRemoveBan() {
        boolean userbanned = user.isBanned();
        if (userbanned) {
            if (user.banUntilDate() != null && user.banUntilDate().before(new NSTimestamp())) {
                userbanned = false;
                user.removeBan();
                defaultEditingContext().saveChanges();
            }
        }

        return userbanned;
    }

    /**
     * Lifts the ban, saves, and writes a security audit entry naming the user's GUID and the
     * client IP. A null result redisplays this page. On failure the editing context is reverted
     * and a generic error page is returned.
     */
    public WOComponent removeBan() {
        WOComponent nextPage = null;

        try {
            user.removeBan();
            defaultEditingContext().saveChanges();
            // The type recorded in the audit entry is that of the user whose ban is lifted.
            String userType = isAdminUser ? "CONSOLE" : "WEB";
            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.USER_UNBANNED, activeLocale(), activeSite(), activeUser(), "USER LIFTED BAN ON " + userType + " USER USERGUID=" + user.guid(), clientIpAddress());

        } catch (Exception e) {
            logger.error(e, e);
            defaultEditingContext().revert();
            // cancelChanges is evaluated here, so the error page is given a return page that is
            // already built.
            nextPage = genericErrorPage(cancelChanges());
        }

        return nextPage;
    }

    /**
     * True on any site other than the system site.
     */
    public boolean notSystemSite() {
        return !activeSite().isSystemSite();
    }

    public StackPageFlow<String> getPageFlow() {
        return pageFlow;
    }

    public void setPageFlow(StackPageFlow<String> pageFlow) {
        this.pageFlow = pageFlow;
    }

    /**
     * Empty string when no reporting user group is selected.
     */
    public String selectedReportingUserGroupName() {
        String name = "";
        if (selectedReportingUserGroup != null) {
            name = selectedReportingUserGroup.name(activeLocale());
        }
        return name;
    }

    // Opens the UserChangePassword page for the wrapped user.
    public WOActionResults changePassword() {

        // The page is created from the class, not from a name string.
        final WOComponent nextPage = pageWithName(UserChangePassword.class);

        ((UserChangePassword) nextPage).useWrapper(userXMLWrapper);

        return nextPage;
    }

    /**
     * Password editing must be allowed by the session, and then the same console or web privilege
     * test as canEditUsers applies; one's own account gets no shortcut here.
     */
    public boolean showChangePassword() {
        return cvSession().isPasswordEditingAllowed() && (isAdminUser ? CVSecurityProvider.authorize((CVSession) session(), _className, "canEditUsers") : canModifyWebUsers());
    }

}
