/*
 * Admin page for creating or editing a content batch request: its name, description, channel,
 * destination locales with an owner per locale, overwrite mode and workflow outcome. Form bindings
 * write into the public fields, using localeItem, channelItem and user as the current row of each
 * list. setBatchToEdit loads an existing batch into those fields by decoding its one-letter codes.
 * processForm routes save or cancel; a save runs isValid, then saveAction, which writes the fields
 * back onto the batch, adds or removes per-locale owner and batch document records, and commits
 * the editing context.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentBatchDocument;
import com.renrevia.model.ContentBatchLocaleOwner;
import com.renrevia.model.ContentBatchRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Privilege;
import com.renrevia.model.UserInformation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.text.StringCharacterIterator;
import java.util.HashMap;

public class ContentBatchAdd extends AdminHoverListPage implements INavigationForm {

    public boolean errorNameField = false;
    public boolean pageError = false;
    /**
     * Starts true; while it is true, saveAction inserts a new batch instead of updating
     * batchToEdit, and disableSelection returns false.
     */
    private boolean isNewBatch = true;
    private String batchName = "";
    private String description = "";
    public String nameErrorMessage;
    public ContentBatchRequest batchToEdit = null;
    public boolean overwriteRecordsSameVersion = false;
    public boolean overwriteRecordsNewVersion = false;
    //Workflow options
    public boolean putIntoWorkflow = true;
    public boolean approveRecords = false;
    public boolean publishRecords = false;
    /**
     * Owner chosen for each locale, keyed by Locale. awake creates the map, so awake must run
     * before setBatchToEdit or setSelectedUser write into it.
     */
    public HashMap<Locale, UserInformation> selectedUsers = null;
    public NSMutableArray<UserInformation> users = null;
    /**
     * Cache for availableChannels; it stays null after a failed fetch, so the next call tries
     * again.
     */
    private NSArray<ContentChannel> _channelList = null;
    public com.renrevia.model.ContentChannel selectedChannel = null;
    public boolean selectedChannelError = false;
    public com.renrevia.model.ContentChannel channelItem = null;
    public com.renrevia.model.Locale localeItem = null;
    public boolean destinationLocaleError = false;
    public boolean noUserSelectedError = false;
    public boolean noUserMethodSelectedError = false;
    /**
     * Locales checked on the form. saveAction compares this list with the batch's current locales
     * to decide which owner records to add, update or delete.
     */
    public NSMutableArray<com.renrevia.model.Locale> destinationLocales = null;
    public UserInformation user = null;

    /** 
     * Standard WOComponent constructor.
     * @param context  the context for this component.
     */
    public ContentBatchAdd(WOContext context) {
        super(context);

    }

    @Override
    public void awake() {
        super.awake();
        // Replaces the map with a fresh empty one each time the component wakes.
        selectedUsers = new HashMap();
    }

    public boolean canEditBatches() {
        return true;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String newBatchName) {
        batchName = newBatchName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String newDescription) {
        description = newDescription;
    }

    public boolean isNewBatch() {
        return isNewBatch;
    }

    public void setIsNewBatch(boolean isNew) {
        isNewBatch = isNew;
    }

    /**
     * batch must be non-null. Copies its name, description and channel. For each owner record it
     * maps the record's locale to its owner.
     */
    public void setBatchToEdit(ContentBatchRequest batch) {
        batchToEdit = batch;
        batchName = batch.name();
        description = batch.description();
        selectedChannel = batch.channel();
        NSArray<ContentBatchLocaleOwner> batchLocaleOwner = batchToEdit.batchLocaleOwners();
        if (batchLocaleOwner != null) {
            ContentBatchLocaleOwner localeOwner = null;
            int batchLocaleOwnerCount = batchToEdit.batchLocaleOwners().count();
            for (int i = 0; i < batchLocaleOwnerCount; i++) {
                localeOwner = batchLocaleOwner.objectAtIndex(i);
                selectedUsers.put(localeOwner.locale(), localeOwner.owner());
            }
            // destinationLocales is only set here when the owner list is non-null. If the owner
            // list is non-null but locales() is null, the field keeps whatever value it already
            // had.
            if (batchToEdit.locales() != null)
                destinationLocales = new NSMutableArray(batchToEdit.locales());
        } else
            destinationLocales = new NSMutableArray();
        // Decodes the inverse of resolveOverwriteType: "R" means same version, "N" means new
        // version, "B" means both. Matching ignores case. Any other code leaves both flags false.
        if (batch.overwriteType() != null) {
            if (batch.overwriteType().equalsIgnoreCase("R"))
                overwriteRecordsSameVersion = true;
            else if (batch.overwriteType().equalsIgnoreCase("N"))
                overwriteRecordsNewVersion = true;
            else if (batch.overwriteType().equalsIgnoreCase("B")) {
                overwriteRecordsSameVersion = true;
                overwriteRecordsNewVersion = true;
            }
        }
        // putIntoWorkflow starts true and is cleared here when loading A or P, so only the
        // decoded flag is set.
        if (batch.workflowResolution() != null) {
            if (batch.workflowResolution().equalsIgnoreCase("W"))
                putIntoWorkflow = true;
            else if (batch.workflowResolution().equalsIgnoreCase("A")) {
                putIntoWorkflow = false;
                approveRecords = true;
            } else if (batch.workflowResolution().equalsIgnoreCase("P")) {
                putIntoWorkflow = false;
                publishRecords = true;
            }
        }
    }

    /**
     * Selection controls are locked while an existing batch is being edited.
     */
    public boolean disableSelection() {
        return !isNewBatch();
    }

    /**
     * Returns null, which keeps the user on this page, when validation fails or saveAction or
     * listPage throws. saveAction logs and reverts its own failures, then throws them on, so
     * those also keep the user on this page.
     */
    public WOComponent saveChanges() {
        WOComponent nextPage = null;
        if (isValid())
            try {

                saveAction();
                nextPage = listPage();
            } catch (Exception e) {
                AdminHoverListPage.logger.error(e, e);
            }
        return nextPage;
    }

    public WOComponent listPage() {
        // The list page's display group is set before it is returned, so the list is ready when
        // the page shows.
        WOComponent nextPage = pageWithName("ContentBatchRequestList");
        ((ContentBatchRequestList) nextPage).setWODisplayGroup();
        return nextPage;
    }

    /**
     * Clears every error flag and message first, so errors from an earlier submit do not carry
     * over. It then checks the channel, the locales and the name without stopping early, so every
     * failing field gets flagged in a single pass.
     */
    public boolean isValid() {
        boolean result = true;
        errorNameField = false;
        pageError = false;
        nameErrorMessage = "";
        selectedChannelError = false;
        noUserSelectedError = false;
        destinationLocaleError = false;
        noUserMethodSelectedError = false;

        if (selectedChannel == null) {
            result = false;
            pageError = true;
            selectedChannelError = true;
        }
        if (destinationLocales == null || destinationLocales.count() == 0) {
            result = false;
            pageError = true;
            destinationLocaleError = true;
        }
        // The name is trimmed for the empty and character checks. The untrimmed batchName is what
        // goes to the duplicate count.
        if (batchName != null && batchName.trim().length() > 0) {
            if (hasIllegalCharacters(batchName.trim())) {
                errorNameField = true;
                pageError = true;
                nameErrorMessage = super.getLocalizedResource("CONTENTBATCHADD_ILLEGAL_CHAR_ERROR");
                result = false;
            } else {
                int count = ContentBatchRequest.countBatchesWithName(defaultEditingContext(), activeSite(), batchName);
                // A match counts as a duplicate for a new batch, or when an edit changes the name.
                // Example: renaming "Spring" to "spring" passes, because equalsIgnoreCase sees the
                // same name even though the count is 1.
                if (count > 0 && (isNewBatch() || (batchToEdit != null && !batchToEdit.name().equalsIgnoreCase(batchName)))) {
                    errorNameField = true;
                    pageError = true;
                    nameErrorMessage = super.getLocalizedResource("CONTENTBATCHADD_DUPLICATENAME_ERROR");
                    result = false;
                }
            }
        } else {
            errorNameField = true;
            pageError = true;
            nameErrorMessage = super.getLocalizedResource("CONTENTBATCHADD_NONAME_ERROR");
            result = false;
        }
        return result;
    }

    private void saveAction() {
        try {

            // A new batch gets its owner, site and channel from the active session and the
            // selection. Its status is set to "P". Existing batches keep these values.
            if (isNewBatch()) {
                batchToEdit = new ContentBatchRequest();
                defaultEditingContext().insertObject(batchToEdit);
                batchToEdit.addObjectToBothSidesOfRelationshipWithKey(super.activeUser(), "batchOwner");
                batchToEdit.addObjectToBothSidesOfRelationshipWithKey(super.activeSite(), "site");
                batchToEdit.addObjectToBothSidesOfRelationshipWithKey(selectedChannel, "channel");
                batchToEdit.setStatus("P");
            }

            batchToEdit.setDescription(description);
            batchToEdit.setName(batchName);
            batchToEdit.setOverwriteType(resolveOverwriteType());
            batchToEdit.setWorkflowResolution(resolveWorkflowSettings());
            Locale nextLocale = null;
            NSArray<Locale> existingLocales = batchToEdit.locales();
            ContentBatchLocaleOwner localeOwner = null;
            if (destinationLocales != null) {
                // Counts down with a pre-decrement, so index i-1 is read and the loop ends after
                // index 0.
                for (int i = destinationLocales.count(); i > 0;) {
                    Locale locale = destinationLocales.objectAtIndex(--i);
                    // When a locale is not yet on the batch, this creates an owner record and
                    // attaches the selected user if there is one. It also creates a batch document
                    // for each content text whose locale differs from the new locale; the
                    // comparison is by reference.
                    if (!batchToEdit.locales().containsObject(locale)) {
                        localeOwner = new ContentBatchLocaleOwner();
                        super.defaultEditingContext().insertObject(localeOwner);
                        localeOwner.addObjectToBothSidesOfRelationshipWithKey(batchToEdit, "batchRequest");
                        localeOwner.addObjectToBothSidesOfRelationshipWithKey(locale, "locale");
                        if (selectedUsers != null && selectedUsers.containsKey(locale))
                            localeOwner.addObjectToBothSidesOfRelationshipWithKey(selectedUsers.get(locale), "owner");
                        NSArray documents = batchToEdit.contentTexts();
                        if (documents != null)
                            for (int j = 0; j < documents.count(); j++)
                                {
                                ContentText ct = (ContentText)documents.objectAtIndex(j);
                                if (ct.locale() != locale)
                                    batchToEdit.createContentBatchDocument(ct, locale);
                                }
                    } else {
                        // For a locale already on the batch, the existing owner record gets the
                        // newly selected user, or null when no user is mapped for that locale.
                        localeOwner = ContentBatchLocaleOwner.localeOwnerForBatchAndLocale(super.defaultEditingContext(),
                                batchToEdit, locale);
                        if (localeOwner != null && selectedUsers != null && selectedUsers.containsKey(locale))
                            localeOwner.setOwner(selectedUsers.get(locale));
                        else if (localeOwner != null)
                            localeOwner.setOwner(null);
                    }
                }
            }
            if (existingLocales != null) {
                for (int i = existingLocales.count(); i > 0;) {
                    nextLocale = existingLocales.objectAtIndex(--i);
                    // Each previous locale that is no longer checked loses its owner record, along
                    // with every batch document for that batch and locale. Nothing is removed when
                    // destinationLocales is null.
                    if (destinationLocales != null && !destinationLocales.containsObject(nextLocale))
                        {
                        localeOwner = ContentBatchLocaleOwner.localeOwnerForBatchAndLocale(super.defaultEditingContext(),
                                batchToEdit, nextLocale);
                        localeOwner.removeObjectFromBothSidesOfRelationshipWithKey(batchToEdit, "batchRequest");
                        localeOwner.prepareForDeletion();
                        super.defaultEditingContext().deleteObject(localeOwner);
                        NSArray documents = ContentBatchDocument.batchDocumentsForBatchAndLocale(super.defaultEditingContext(),
                                batchToEdit, nextLocale);
                        if (documents != null)
                            for (int j = 0; j < documents.count(); j++)
                                {
                                ContentBatchDocument document = (ContentBatchDocument)documents.objectAtIndex(j);
                                if (document != null)
                                    {
                                    document.removeObjectFromBothSidesOfRelationshipWithKey(batchToEdit, "batchRequest");
                                    document.prepareForDeletion();
                                    super.defaultEditingContext().deleteObject(document);
                                    }
                                }
                        }
                }
            }
            // All the inserts, updates and deletions above are committed together in one save. On
            // failure the catch block reverts them together.
            defaultEditingContext().saveChanges();

        } catch (Exception e) {
            defaultEditingContext().revert();
            AdminHoverListPage.logger.error(e, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Both flags give "B", only the new-version flag gives "N", and only the same-version flag
     * gives "R". With neither flag set the result is an empty string.
     */
    private String resolveOverwriteType() {
        String result = "";
        if (overwriteRecordsSameVersion && overwriteRecordsNewVersion)
            result = "B";
        else if (overwriteRecordsNewVersion)
            result = "N";
        else if (overwriteRecordsSameVersion)
            result = "R";
        return result;
    }

    /**
     * Priority order is workflow, then approve, then publish. Example: putIntoWorkflow and
     * approveRecords both true gives "W". All three false gives an empty string.
     */
    private String resolveWorkflowSettings() {
        String result = "";
        if (putIntoWorkflow)
            result = "W";
        else if (approveRecords)
            result = "A";
        else if (publishRecords)
            result = "P";
        return result;
    }

    public String userName() {
        return user.fullName();
    }

    public String noSelectionString() {
        return cvSession().getLocalizedResource("CONTENTOWNEREDIT_CURRENTUSER_SECTION");
    }

    /**
     * Looks up admin users for the TRANSLATE and MODIFY privilege names on selectedChannel and the
     * current localeItem, so the result depends on which locale row is being rendered. Returns
     * null when the lookup throws.
     */
    public NSArray<UserInformation> allowedUsers() {
        NSArray<UserInformation> users = null;
        try {
            NSMutableArray<String> privileges = new NSMutableArray<String>();
            privileges.addObject("TRANSLATE");
            privileges.addObject("MODIFY");
            users = UserInformation.adminUsersForPrivilegesContentChannelAndLocale(super.defaultEditingContext(),
                    privileges, selectedChannel, localeItem);
        } catch (Exception e) {
            AdminHoverListPage.logger.error(e, e);
        }
        return users;
    }

    /**
     * Returns true if this page has valid users for translation.
     * 
     * @return boolean
     */
    public boolean hasUsers() {
        // Calls allowedUsers twice, so the lookup runs twice on each call.
        return allowedUsers() != null && allowedUsers().count() > 0;
    }

    /* 
     * Returns true if value contains characters other than letters, digits, whitespace or underscore
     */
    public boolean hasIllegalCharacters(String tokenName) {
        // An empty string yields false, because current() returns DONE at once. Example: "Q1_batch
        // 2" yields false, while "batch-1" yields true at the '-'.
        boolean result = false;
        char character;
        StringCharacterIterator iterator = new StringCharacterIterator(tokenName);
        for (character = iterator.current(); character != java.text.CharacterIterator.DONE; character = iterator.next())
            if (!Character.isLetterOrDigit(character) && !Character.isWhitespace(character) && character != '_') {
                result = true;
                break;
            }
        return result;
    }

    /**
     * This method is used to forward the form action to the new WOComponenet.
     * @param actionChoice the action choice.
     * @return the cancelled and error page.
     */
    public WOComponent processForm(String actionChoice) {
        // Action names are matched ignoring case. A null or unknown action returns null, which
        // keeps the user on this page.
        WOComponent ret = null;
        if (actionChoice != null) {
            if (actionChoice.equalsIgnoreCase("saveChanges")) {

                ret = saveChanges();
            } else if (actionChoice.equalsIgnoreCase("cancelChanges")) {

                ret = listPage();

            }
        }
        return ret;
    }

    public NSArray availableChannels() {
        if (_channelList == null)
            try {
                // Super users, admins, support and site admins get every channel for the site.
                // Other users get only the channels allowed by their security roles together with
                // the import privilege.
                if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
                    _channelList = ContentChannel.sortedContentChannelForSiteAndLookupCodeByLocale(super.defaultEditingContext(), super.activeSite(),
                            LookupCode.applicationSiteCode(super.defaultEditingContext()), super.activeLocale());
                } else {
                    _channelList = ContentChannel.sortedContentChannelForSiteAndLookupCodeAndSecurityRolesAndPrivilegeByLocale(super.defaultEditingContext(),
                            super.activeSite(), LookupCode.applicationSiteCode(super.defaultEditingContext()), super.activeLocale(),
                            super.activeUser().securityRoles(), Privilege.importPrivilege(super.defaultEditingContext()));
                }

            } catch (CVDatabaseException exception) {
                exception
                        .appendLogInfo("ContentImport.channelList() Unable to fetch list of contentChannels for site: " + super.activeSite());
                ExceptionLogWriter.logException(exception, exception.loggedInfo());
            } catch (Throwable exception) {
                ExceptionLogWriter.logException(exception, "ContentImport.channelList() Unable to fetch list of contentChannels for site: "
                        + super.activeSite());

            }
        return _channelList;
    }

    public String channelName() {
        // Reads the channelItem of the current row, shown in the active locale.
        return channelItem.name(activeLocale());
    }

    public boolean userParametersSet() {
        return selectedChannel != null;
    }

    public String noChannelSelectionString() {
        return cvSession().getLocalizedResource("CONTENTTRANSLATION_NO_SELECTION");
    }

    public NSArray<Locale> availableLocales() {
        return activeSite().availableLocales();
    }

    public String noLocaleSelectionString() {
        return cvSession().getLocalizedResource("CONTENTTRANSLATION_NO_SELECTION");
    }

    /**
     * Binding for the locale checkbox of the current localeItem. Checking adds the locale without
     * creating a duplicate. Unchecking removes it only if present, and creates the list only when
     * needed.
     */
    public void setDestinationLocaleChecked(boolean val) {
        if (val) {
            if (destinationLocales == null)
                destinationLocales = new NSMutableArray();
            if (!destinationLocales.containsObject(localeItem))
                destinationLocales.addObject(localeItem);
        } else if (destinationLocales != null && destinationLocales.containsObject(localeItem))
            destinationLocales.removeObject(localeItem);
    }

    public boolean getDestinationLocaleChecked() {
        boolean result = false;
        if (destinationLocales != null && destinationLocales.containsObject(localeItem))
            result = true;
        return result;
    }

    public void setSelectedUser(UserInformation aUser) {
        // Stores the chosen owner under the current localeItem; a later choice for the same locale
        // replaces it.
        selectedUsers.put(localeItem, aUser);
    }

    public UserInformation getSelectedUser() {
        return selectedUsers.get(localeItem);
    }
}
