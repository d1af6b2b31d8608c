/*
 * Collects the settings for a bulk user import from an uploaded delimited file and starts the
 * import as a background job. The page's selection lists (locales, sites, roles, categories, user
 * groups) are each loaded once on first use and cached in fields. The form submits through
 * processForm, which calls performParse; that validates the page, turns the chosen objects into
 * guid lists, and builds a UserImportThread from them. The thread goes to the ThreadPool behind a
 * ProgressComponent, which then shows DataImportMessage. From then on the thread owns the uploaded
 * file; on every other path this page deletes it.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.SecurityRole;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Page for importing users from a delimited data file.
 */
public class UserImport extends DataImportBase implements INavigationForm {

    // User site/locale
    public NSArray selectedSecurityRoles = null;
    public Site selectedView = null;

    // Import properties
    public boolean overwriteUserValue = false;
    public boolean performValidation = false;
    
    // used for iteration
    private NSArray _roleArray = null;
    public SecurityRole currentRole = null;
    public LookupCode currentCode = null;
    
    // Available User sites
    private NSArray _availableViews = null;
    public NSArray selectedViews = null;
    /**
     * Read by showNoParentError and showPageError; it starts true.
     */
    private boolean hasParent = true;
    
    public NSArray views = null;
    public Site selectedSite = null;
    public Site site = null;
    
    // userGroups
    public NSArray<Tag> userGroupList = null;
    public Tag userGroup = null;
    public Tag selectedUserGroup = null;
    
    // Import Locales
    private NSArray locales = null;
    public Locale locale = null;
    public NSArray selectedLocales = null;
    
    private String landingPageLink = null;
    public boolean hasLandingPageLinkError = false;
    /**
     * Fallback for getActivateImportedUserTimeoutInHours when the config value is not a valid
     * integer.
     */
    private static final int ACTIVATE_IMPORTED_USER_TIMEOUT_IN_HOURS = 72;
    
    public UserImport(WOContext aContext) {
        super(aContext);
        // Sets a flag inherited from DataImportBase.
        useSessionTempDir = false;
    }
    
    public NSArray locales() {
        // Cached after the first call, so a change in session role is not seen until the page is
        // recreated.
        if (locales == null) {
            // Super users, admins, support and site admins get every locale of the active site;
            // other users get only their own locales. performParse passes this full list to the
            // thread along with the selected locales.
            if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                locales = super.activeSite().availableLocales();
            } else {
                locales = super.activeUser().locales();
            }
        }
        return locales;
    }
    
    public NSArray defaultSites() {
        try {
            // If the lookup throws, views stays null and the next call tries again.
            if (views == null) {
                views = Site.sortListByName(super.activeUser().permittedSubsitesForSite(super.activeSite(), ((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin()), super.activeLocale());
            }
        } catch (Exception e) {
            ExceptionLogWriter.logException(e, "UserImport.defaultSites()");
        }
        return views;
    }
    
    public String siteName() {
        return site.displayName(super.activeLocale());
    }
    
    public String importUserScript() {
        // The alert text differs by user type because console imports require a locale and view,
        // while web-user imports require a default locale. The text is placed inside a
        // single-quoted JavaScript string argument.
        if (isAdminUser()) {
            return "javascript:importUser('" + super.getLocalizedResource("USERIMPORT_CONSOLE_USERS_LOCALE_VIEW_REQUIRED_MESSAGE") + "');";
        } else {
            return "javascript:importUser('" + super.getLocalizedResource("USERIMPORT_WEB_USERS_DEFAULT_LOCALE_REQUIRED_MESSAGE") + "');";
        }
    }
    
    public NSArray _cats = null;
    public NSArray selectedCategories = new NSMutableArray();
    
    ParentChildSelector catPage;
    public NSArray categories() {
        if (_cats == null) {
            _cats = super.cvSession().parentCategories();
        }
        return _cats;
    }
    
    public WOComponent categorySelectorComponent() {
        if (catPage == null) {
            // Built only once, so the selector keeps its state across requests. It receives the
            // selectedCategories array itself, so picks made in the selector show up directly in
            // selectedCategories, which performParse reads.
            catPage = (ParentChildSelector) pageWithName("ParentChildSelector");
            catPage.setAllowedObjects(categories());
            catPage.setClassNameToUse("Tag");
            catPage.setParents(categories());
            // This cast works because selectedCategories is created as an NSMutableArray.
            catPage.setSelectedObjects((NSMutableArray) selectedCategories);
            catPage.setAvailableObjectsLabel("USERINFO_CATSSELECTOBJECTS_LABEL");
            catPage.setSelectedObjectsLabel("USERINFO_CATSSELECTEDOBJECTS_LABEL");
        }
        return catPage;
    }
    
    public NSArray availableRoles() {
        if (_roleArray == null) {
            try {
                // Admin imports as a super user, admin, support user or site admin offer every
                // role the site owns. Other admin imports offer only the active user's own roles.
                // Web-user imports offer the site's web-based roles.
                if (isAdminUser()) {
                    if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                        _roleArray = com.renrevia.model.SecurityRole.rolesOwnedBySite(cvSession().defaultEditingContext(), super.activeLocale(), super.activeSite());
                    } else {
                        _roleArray = super.activeUser().securityRoles();
                    }
                } else {
                    // get list of website roles
                    _roleArray = com.renrevia.model.SecurityRole.webBasedRolesInSite(super.defaultEditingContext(), super.activeLocale(), super.activeSite());
                }
                
                // A null list is left unsorted and is not cached, so the next call runs the lookup
                // again.
                if (_roleArray != null) {
                    _roleArray = SecurityRole.sortListByName(_roleArray, super.activeLocale());
                }
                
            } catch (CVDatabaseException e) {
                e.appendLogInfo("UserImport.availableRoles() -- Unable to generate list of available roles for user: " + super.activeUser());
                super.logException(e);
            } catch (Throwable e) {
                super.logException(e, "UserImport.availableRoles() -- Unable to generate list of available roles. ");
            }
        }
        
        return _roleArray;
    }
    
    public String roleName() {
        return currentRole.displayName(super.activeLocale());
    }
    
    public String codeName() {
        return currentCode.name(super.activeLocale());
    }
    
    public NSArray availableViews() {
        if (_availableViews == null) {
            
            // return all sites available to this user
            _availableViews = super.cvSession().allowedSitesForActiveUser();
        }
        return _availableViews;
    }
    
    public boolean showNoParentError() {
        return !hasParent;
    }
    public boolean showPageError() {
        // hasFile and hasDelimiter come from DataImportBase, so this combines the base checks with
        // the parent check.
        return !hasParent || !hasFile || !hasDelimiter;
    }
    
    private NSArray idsForArray(NSArray val) {
        NSMutableArray result = null;
        // Returns null, not an empty array, when the input is null or empty. For example, two
        // selected sites give a two-element array of their guids in the same order.
        if (val != null && val.count() > 0) {
            for (int i = 0; i < val.count(); i++) {
                if (result == null) {
                    result = new NSMutableArray();
                }
                result.addObject(((AbstractEO) val.objectAtIndex(i)).guid());
            }
        }
        
        return result;
    }
    
    public WOComponent performParse() {
        WOComponent nextPage = null;
        WOComponent donePage = null;
        // The temporary upload directory is deleted unless ownership of the file passes to the
        // import thread. If there is no file, there is nothing to delete, and the later
        // getParentFile call cannot be reached.
        boolean deleteTempDir = importFile != null;
        
        // After a failed upload only the file is deleted, not its directory, because the
        // temporary-directory cleanup below is in the else branch.
        if (uploadFailureException != null) {
            if (importFile != null) {
                if (!importFile.delete()) {
                    logger.warn("Unable to remove invalid upload file: " + importFile.getAbsolutePath());
                }
            }
            nextPage = detailedErrorPage(pageWithName("RepositoryImport"), super.getLocalizedResource("USERIMPORT_ERROR_RETURN_LINK"), super.getLocalizedResource("USERIMPORT_ERROR_TITLE"), super.getLocalizedResource("USERIMPORT_IO_ERROR"));
        } else {
            // If validation fails, nextPage stays null, and the uploaded file's directory is still
            // deleted below.
            if (isValid()) {
                nextPage = (ProgressComponent) pageWithName("ProgressComponent");
                donePage = pageWithName("DataImportMessage");
                
                try {
                    // A value of 0 stands for no text qualifier; otherwise only the first
                    // character of the selected qualifier is used.
                    char selectedTextQualiferChar = 0;
                    if (selectedTextQualifier != null) {
                        selectedTextQualiferChar = selectedTextQualifier.charAt(0);
                    }
                    
                    String emailToUse = null;
                    if (notifyUserWhenDone) {
                        emailToUse = userEmail;
                    }
                    
                    String adminEmail = super.getConfigParameter("ADMIN_EMAIL");
                    
                    // Only plain guids, strings and the file are passed, not the page's objects.
                    // The available-roles and all-locales lists are passed along with the
                    // selections.
                    UserImportThread parseThread = new UserImportThread(super.activeLocale().guid(), super.activeSite().guid(), super.activeUser().guid(), selectedView != null ? selectedView.guid() : null, selectedUserGroup != null ? selectedUserGroup.guid() : null,
                            idsForArray(selectedViews), idsForArray(selectedCategories), idsForArray(selectedLocales), idsForArray(locales()), importFile, charDelimiter(selectedDelimiter), selectedTextQualiferChar, super.clientIpAddress(), emailToUse, idsForArray(selectedSecurityRoles),
                            idsForArray(availableRoles()), overwriteUserValue, isAdminUser(), super.mailInfo(), adminEmail, landingPageLink, getActivateImportedUserTimeoutInHours());
                    
                    parseThread.setMajorStatus(super.getLocalizedResource("IMPORTTHREAD_MAJORSTATUS"));
                    parseThread.setMinorStatus(super.getLocalizedResource("IMPORTTHREAD_INITIALIZING"));
                    
                    // The progress page and the done page are linked in both directions: the
                    // thread reports to nextPage and hands over to donePage, and the progress page
                    // returns to donePage.
                    parseThread.setProgressComponent(nextPage);
                    parseThread.setNextPageComponent(donePage);
                    parseThread.setErrorPage(super.genericErrorPage("UserImport"));
                    
                    ((ProgressComponent) nextPage).useThread(parseThread);
                    ((ProgressComponent) nextPage).setReturnComponent(donePage);
                    ((ProgressComponent) nextPage).setWrapperPage("ClearWrapper");
                    ((ProgressComponent) nextPage).setPageTitle(super.getLocalizedResource("IMPORTTHREAD_PAGE_TITLE"));
                    
                    ThreadPool.execute(parseThread);
                    
                    // Cleared only after execute returns, so the file is kept only when the thread
                    // has been scheduled. If an earlier step throws, the catch shows the error
                    // page and the directory is still removed.
                    deleteTempDir = false;
                    
                } catch (Exception e) {
                    logger.error("UserImport exception ", e);
                    nextPage = super.genericErrorPage("UserImport");
                }
            }
            
            if (deleteTempDir) {
                File tempDir = importFile.getParentFile();
                try {
                    FileUtils.deleteDirectory(tempDir);
                } catch (IOException ioe) {
                    logger.error("Unable to delete temp dir: " + tempDir + ": " + ioe, ioe);
                }
            }
        }
        
        return nextPage;
    }
    
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;
        
        if (actionChoice != null) {
            // Both comparisons ignore case, so "PERFORMPARSE" and "performparse" both match. Any
            // other value returns null.
            if (actionChoice.trim().toUpperCase().equalsIgnoreCase("performParse")) {
                nextPage = performParse();
            } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                nextPage = cancelAction();
            }
        }
        return nextPage;
    }
    
    public void setLandingPageLink(String landingPageLink) {
        this.landingPageLink = landingPageLink;
    }
    
    public String getLandingPageLink() {
        return landingPageLink;
    }
    
    @Override
    public boolean isValid() {
        // The landing page link is required. When it is missing, super.isValid is skipped because
        // of the short-circuit, so the base class's own checks are not rerun.
        hasLandingPageLinkError = landingPageLink == null || landingPageLink.isEmpty();
        return !hasLandingPageLinkError && super.isValid();
    }

    private int getActivateImportedUserTimeoutInHours() {
        int result = 0;

        try {
            // A missing or non-numeric config value throws NumberFormatException, which gives the
            // 72-hour default; a value of "24" gives 24.
            result = Integer.parseInt(super.getConfigParameter("ACTIVATE_IMPORTED_USER_TIMEOUT_IN_HOURS"));
        } catch (NumberFormatException e) {
            result = ACTIVATE_IMPORTED_USER_TIMEOUT_IN_HOURS;
        }

        return result;
    }
    
    /**
     * Chooses between console-user and web-user behaviour: the role list, the alert text, the page
     * heading and the flag passed to the import thread.
     */
    private boolean isAdminUser = false;
    
    public boolean isAdminUser() {
        return isAdminUser;
    }
    
    public void setAdminUser(boolean isAdminUser) {
        this.isAdminUser = isAdminUser;
    }
    
    public String pageHeadingLabelResource() {
        return isAdminUser() ? "USERIMPORT_CONSOLE_USER_PAGE_HEADING_LABEL" : "USERIMPORT_WEB_USER_PAGE_HEADING_LABEL";
    }
    
    @Override
    public WOComponent cancelAction() {
        return pageWithName("RepositoryImport");
    }
    
    public NSArray<Tag> getUserGroupList() {
        if (userGroupList == null) {
            // Cached after the first load from the active site's security tags.
            userGroupList = super.activeSite().securityTagList(super.defaultEditingContext(), super.activeLocale());
        }
        return userGroupList;
    }
    
    public Tag getSelectedUserGroup() {
        return selectedUserGroup;
    }

    public void setSelectedUserGroup(Tag selectedUserGroup) {
        this.selectedUserGroup = selectedUserGroup;
    }

    public Tag getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(Tag userGroup) {
        this.userGroup = userGroup;
    }
    
    public String userGroupName() {
        return userGroup.name(super.activeLocale());
    }
    
}
