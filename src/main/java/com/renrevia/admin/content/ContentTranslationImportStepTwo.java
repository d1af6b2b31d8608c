package com.renrevia.admin.content;

import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.admin.data.DataImportBase;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;
import com.renrevia.model.UserInformation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Second import step. It picks the owner of the imported records, then starts the import thread
 * built on the first step and shows its progress.
 */
public class ContentTranslationImportStepTwo extends DataImportBase implements INavigationForm {
    private static final long serialVersionUID = 1L;

    public UserInformation user = null;

    public UserInformation selectedUser = null;

    public boolean isUserSelected = true;

    public boolean currentOwner = false;

    public boolean chooseOwner = true;

    private NSArray<UserInformation> users = null;

    private ContentTranslationImportThread importThread;

    /**
     * Public constructor
     * 
     * @param context The context of this request.
     */
    public ContentTranslationImportStepTwo(WOContext context) {
        super(context);
    }

    /**
     * This method returns the full name of the currently iterated upon user.
     * 
     * @return String -- The full name of the current user.
     */
    public String userName() {
        return user.fullName();
    }

    /**
     * This method returns the no user selected string.
     * 
     * @return String -- The string for the first option in the drop down box, which is the default value.
     */
    public String noSelectionString() {
        return cvSession().getLocalizedResource("CONTENTTRANSLATIONIMPORT_SELECT_ONE");
    }

    /**
     * This method is used to return all the allowed users for translation import
     * 
     * @return NSArray<UserInformation> - All the allowed users for translation import
     */
    public NSArray<UserInformation> allowedUsers() {
        // The result is cached after the first successful lookup. If the lookup throws, users
        // stays null and it is retried on the next call.
        if (users == null) {
            try {
                EOEditingContext ec = super.defaultEditingContext();
                ContentChannel channel = (ContentChannel) AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), importThread.getChannelID());
                // The destination locale is resolved by code, while the channel is looked up by
                // ID.
                Locale destinationLocale = Locale.determineLocaleForCode(ec, importThread.getDestinationLocaleID());

                NSMutableArray<String> privileges = new NSMutableArray<String>();
                privileges.addObject("TRANSLATE");
                privileges.addObject("MODIFY");

                // Users are filtered by the TRANSLATE and MODIFY privileges for this channel and
                // destination locale.
                users = UserInformation.adminUsersForPrivilegesContentChannelAndLocale(ec, privileges, channel, destinationLocale);
            } catch (Exception e) {
                logger.error(e, e);
            }
        }

        return users;
    }

    /**
     * This method is used to determine if there are any allowed users
     * 
     * @return boolean - True if there is at least 1 allowed user
     */
    public boolean hasUsers() {
        // The second call returns the cached array unless the first lookup failed.
        return (allowedUsers() != null && allowedUsers().count() > 0);
    }

    /**
     * Determines whether the page error is shown.
     * 
     * @return boolean True if no user was selected.
     */
    @Override
    public boolean showPageError() {
        return !isUserSelected;
    }

    /**
     * Determines if the user failed to select a user
     * 
     * @return boolean - True if no user selected for the import.
     */
    public boolean showNoUserSelectedError() {
        return !isUserSelected;
    }

    /**
     * Tests if this page is valid.
     * 
     * @return boolean False if an owner must be chosen and none was selected.
     */
    @Override
    public boolean isValid() {
        isUserSelected = true;
        // A missing selection counts as an error only when chooseOwner is set.
        if (chooseOwner) {
            if (selectedUser == null) {
                isUserSelected = false;
            }
        }
        return isUserSelected;
    }

    public WOComponent nextAction() {
        WOComponent nextPage = null;

        if (isValid()) {
            // Setup the progress component
            ProgressComponent progressComponent = (ProgressComponent) pageWithName("ProgressComponent");

            // Configure the import thread.
            String selectedUserID = currentOwner ? null : selectedUser.guid();
            // When currentOwner is set, a null user ID is passed and selectedUser is not read.
            importThread.setSelectedUserID(selectedUserID);
            // The progress component and next page are set before the thread is queued, because
            // the thread reports into both.
            importThread.setProgressComponent(progressComponent);

            // Since we need to wait until the thread is done processing to generate an appropriate return
            // message we should set the TranslationExportSummary class as the next page to appear.
            importThread.setNextPageComponent(pageWithName("TranslationExportSummary"));

            // Set flags in ProgressComponent.
            progressComponent.useThread(importThread);
            progressComponent.setWrapperPage("ClearWrapper");
            progressComponent.setPageTitle(super.getLocalizedResource("CONTENTTRANSLATIONIMPORT_IMPORTINGDATA"));

            // Execute the thread.
            ThreadPool.execute(importThread);

            // that progressComponent will be nextPage
            nextPage = progressComponent;
        }

        // Null when no owner was selected.
        return nextPage;
    }

    /**
     * Processes the action chosen by the user.
     * 
     * @param actionChoice The action chosen by the user.
     * @return WOComponent The next page based on the user action.
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;

        if (actionChoice != null) {
            if (actionChoice.trim().equalsIgnoreCase("nextAction")) {
                nextPage = nextAction();
            } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
                nextPage = cancelAction();
            }
        }
        return nextPage;
    }

    /**
     * Returns the importThread.
     * 
     * @return ContentTranslationImportThread
     */
    public ContentTranslationImportThread getImportThread() {
        return importThread;
    }

    /**
     * Set the Import thread
     * 
     * @param importThread The import thread.
     */
    public void setImportThread(ContentTranslationImportThread importThread) {
        // Must be called before allowedUsers or nextAction, since both read the thread.
        this.importThread = importThread;
    }

}
