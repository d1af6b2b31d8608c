/*
 * Backs the admin page that creates or edits a newsletter or a channel alert held in a
 * NewsLetterWrapper, and validates and saves it. useWrapper must be called first: it stores the
 * wrapper, gives it the sites (and, for channel alerts, the channels) the active user may use,
 * then picks the resource label keys and edit permission for that mode. saveAction runs isValid,
 * which clears and sets the per-field error flags the page displays, and only saves when all pass.
 * After a save, a cancel or a failure the user goes back to NewsLetterManagement in the same mode.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.NewsLetter;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.NewsLetterWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class NewsLetterEdit extends AdminBasePage implements INavigationForm
{
    private static final String _className = "NewsLetterEdit";

    /**
     * Edited item; every validation and save reads from it, so it must be set through useWrapper
     * before isValid or saveAction runs.
     */
    public NewsLetterWrapper wrapper = null;
    /**
     * Cache for allowedSites(); it is filled on first use and then kept for the life of this page
     * instance.
     */
    private NSArray _allowedSites = null;

    // Error management fields
    public String referenceKeyErrorMessage = "";

    /**
     * Summary flag set by isValid to the OR of the field flags below, so the template can show one
     * page-level error.
     */
    public boolean pageError = false;
    public boolean referenceKeyError = false;
    public boolean nameError = false;
    public boolean siteError = false;
    /**
     * Loop variable the page's site list binds to; nothing in this class reads it.
     */
    public com.renrevia.model.Site site = null; // the views list's item
    public boolean urlError = false;
    public boolean urlTextError = false;
    public boolean fromError = false;
    public boolean subjectError = false;
    public boolean contentChannelError = false;
    /**
     * Chooses between the channel alert and newsletter modes; it is copied from the wrapper in
     * useWrapper and passed to NewsLetterManagement so the user returns to the matching list.
     */
    public boolean isChannelAlerts = false;

    /**
     * Result of the permission check made in initValues; canEdit() returns this stored value and
     * does not check again.
     */
    private boolean canEdit = false;
    public ContentChannel contentChannel = null;

    /**
     * These hold resource keys, not display text; initValues sets them for the current mode and
     * the template or ExceptionHandler turns them into localized strings.
     */
    public String pageTitle = null;
    public String newsLetterName = null;
    public String nameErrorLabel = null;
    public String subjetErrorLabel = null;
    public String noUrlErrorLabel = null;
    public String saveLabel = null;
    public String duplicateRefKeyLabel = null;
    public String errorSaveTitleLabel = null;
    public String errorSaveBackText = null;

    public NewsLetterEdit(WOContext context)
    {
        super(context);
    }

    /**
     * For any non-null argument the instanceof test passes; a null argument leaves the previous
     * wrapper and mode in place, and initValues still runs with that mode.
     */
    public void useWrapper(NewsLetterWrapper wrapper)
    {
        if (wrapper instanceof NewsLetterWrapper)
        {
            this.wrapper = wrapper;
            // Limits the site choices to the sites the active user may see, using the list cached
            // by allowedSites().
            this.wrapper.setAvailableSites(allowedSites());
            isChannelAlerts = this.wrapper.isChannelAlert();
            // Channel choices are only supplied in alert mode, which matches isValid requiring a
            // selected channel only in that mode.
            if (isChannelAlerts) this.wrapper.setAvailableChannels(contentChannelList());
        }

        // Must follow the isChannelAlerts assignment above, because the label keys and the
        // permission checked depend on it.
        initValues();
    }

    private void initValues()
    {
        if (isChannelAlerts)
        {
            pageTitle = "CHANNELALERTEDIT_PAGE_TITLE";
            newsLetterName = "CHANNELALERTEDIT_NAME_LABEL";
            nameErrorLabel = "CHANNELALERTEDIT_NAMEERROR_LABEL";
            subjetErrorLabel = "CHANNELALERTEDIT_SUBJECT_ERROR_LABEL";
            noUrlErrorLabel = "CHANNELALERTEDIT_NO_URL_LABEL";
            saveLabel = "CHANNELALERTEDIT_SAVE_ACTION_LABEL";
            // Both modes share this key for the duplicate reference key message.
            duplicateRefKeyLabel = "NEWSLETTEREDIT_DUPLICATEREFKEYFOUND_ERROR";
            errorSaveTitleLabel = "CHANNELALERTSEDIT_SAVE_TITLE";
            errorSaveBackText = "CHANNELALERTSEDIT_BACKTEXT";
            // Alert mode checks the canEditChannelAlert permission, while newsletter mode checks
            // canEdit.
            canEdit = CVSecurityProvider.authorize((CVSession) session(), "NewsLetterEdit", "canEditChannelAlert");
        }
        else
        {
            pageTitle = "NEWSLETTEREDIT_PAGE_TITLE";
            newsLetterName = "NEWSLETTEREDIT_NEWSLETTERNAME_LABEL";
            nameErrorLabel = "NEWSLETTEREDIT_NAMEERROR_LABEL";
            subjetErrorLabel = "NEWSLETTEREDIT_SUBJECT_ERROR_LABEL";
            noUrlErrorLabel = "NEWSLETTEREDIT_NO_URL_LABEL";
            saveLabel = "NEWLETTEREDIT_SAVE_ACTION_LABEL";
            duplicateRefKeyLabel = "NEWSLETTEREDIT_DUPLICATEREFKEYFOUND_ERROR";
            errorSaveTitleLabel = "NEWSLETTEREDIT_SAVE_TITLE";
            errorSaveBackText = "RETURN_TO_NEWSLETTER_HOME";
            canEdit = CVSecurityProvider.authorize((CVSession) session(), "NewsLetterEdit", "canEdit");
        }
    }

    public boolean canEdit()
    {
        return canEdit;
    }

    /**
     * Asks the session each time for the channels the active user may view; this list is not
     * cached.
     */
    public NSArray contentChannelList()
    {
        return super.cvSession().allowedToViewContentChannelsForActiveUser();
    }

    /**
     * Gives the localized name of the current channelList item; if the lookup throws, for example
     * because contentChannel is null, the error is logged and an empty string is returned.
     */
    public String contentChannelName()
    {
        String localizedContentChannelName = "";

        try
        {
            localizedContentChannelName = contentChannel.name(super.activeLocale());
        }
        catch (Throwable exception)
        {
            ExceptionLogWriter.logException(exception, _className + ".contentChannelName() problem fetching contentchannel name for " + " object: " + contentChannel);
        }

        return localizedContentChannelName;
    }

    /**
     * Every flag is cleared first, so errors from an earlier submit do not carry over; all checks
     * then run even after one fails, so the page can mark each bad field at once.
     */
    private boolean isValid()
    {
        pageError = false;
        nameError = false;
        referenceKeyError = false;
        siteError = false;
        fromError = false;
        subjectError = false;
        contentChannelError = false;
        urlError = false;
        urlTextError = false;

        // A name of only spaces, such as "   ", trims to "" and counts as missing.
        if (wrapper.displayName() == null || wrapper.displayName().trim().equals(""))
        {
            nameError = true;
        }

        // Empty refKey check
        referenceKeyError = (wrapper.referenceKey() == null || wrapper.referenceKey().trim().equals(""));

        // The uniqueness lookup only runs when a key was entered; otherwise the missing-key
        // message is used instead.
        if (!referenceKeyError)
        {
            try
            {
                // The uniqueness lookup is limited to the site the newsletter is stored in and the
                // current mode. The same key can exist on another site or in the other mode.
                NewsLetter existingNewsLetter = NewsLetter.newsLetterForRefKey(cvSession().defaultEditingContext(),
                wrapper.ownerSite(), wrapper.referenceKey(), isChannelAlerts);
                // A match that is the newsletter being edited is not a duplicate, so saving an
                // existing item without changing its key passes.
                referenceKeyError = (existingNewsLetter != null && !existingNewsLetter.equals(wrapper.newsLetter()));
                if (referenceKeyError)
                {
                    referenceKeyErrorMessage = duplicateRefKeyLabel;
                }
            }
            catch (CVDatabaseException dbException)
            {
                dbException.appendLogInfo(_className + ".isValid() " + "Unable to fetch NewsLetter for reference key: " + wrapper.referenceKey());
                ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
                // A failed lookup is reported as a key error with a database message, which blocks
                // the save.
                referenceKeyError = true;
                referenceKeyErrorMessage = "SITEWIDE_VALIDATE_DATABASE_ERROR";
            }
        }
        else
        {
            referenceKeyErrorMessage = "NEWSLETTEREDIT_REFERENCEKEYERROR_LABEL";
        }

        // At least one site must be selected.
        if (wrapper.selectedSites() == null || wrapper.selectedSites().count() == 0)
        {
            siteError = true;
        }

        if (wrapper.textUrl() == null || wrapper.textUrl().equals("") || !wrapper.textUrl().toLowerCase().startsWith("http://"))
        {
            urlTextError = true;
        }

        if (wrapper.htmlUrl() == null || wrapper.htmlUrl().equals("") || !wrapper.htmlUrl().toLowerCase().startsWith("http://"))
        {
            urlError = true;
        }

        if (wrapper.subject() == null || wrapper.subject().trim().equals(""))
        {
            subjectError = true;
        }
        // Only checks that the address contains both a dot and an @, so "a@b" fails while "a.b@c"
        // passes.
        if (wrapper.fromEmail() == null || wrapper.fromEmail().trim().equals("") || wrapper.fromEmail().indexOf(".") <= -1 || wrapper.fromEmail().indexOf("@") <= -1)
        {
            fromError = true;
        }
        // A missing channel selection only counts as an error in alert mode.
        if (isChannelAlerts && (wrapper.selectedChannels() == null || wrapper.selectedChannels().count() == 0))
        {
            contentChannelError = true;
        }

        pageError = nameError || referenceKeyError || siteError || urlError || urlTextError || subjectError || fromError || contentChannelError;

        return !pageError;
    }

    /**
     * Returns null when validation fails, which in WebObjects redisplays this page with the error
     * flags set.
     */
    public WOComponent saveAction()
    {
        WOComponent nextPage = null;

        if (isValid())
        {
            try
            {
                // The wrapper writes its values into the session editing context first; the
                // saveChanges below then commits them.
                wrapper.doSave(cvSession().defaultEditingContext());
                super.defaultEditingContext().saveChanges();

                nextPage = pageWithName("NewsLetterManagement");
                ((NewsLetterManagement) nextPage).initValues(isChannelAlerts);

            }
            catch (CVDatabaseException exception)
            {
                exception.appendLogInfo(_className + ".saveChanges() unable to save changes to newsLetter.");
                ExceptionLogWriter.logException(exception, exception.loggedInfo());
                ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                exceptionHandler.logException(cvSession().defaultEditingContext());

                // Reverting drops the unsaved edits, so the editing context shared by the session
                // holds no half-saved newsletter.
                cvSession().defaultEditingContext().revert();

                // show the failure with a link back to the newsletter management page
                nextPage = pageWithName("Message");
                ((Message) nextPage).useTitle(exceptionHandler.resourceForKey(errorSaveTitleLabel, ((CVSession) session()).activeLocale()));
                ((Message) nextPage).useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));

                // The error page's back link leads to a management page already set to the same
                // mode as this page.
                NewsLetterManagement returnPage = (NewsLetterManagement) pageWithName("NewsLetterManagement");
                returnPage.initValues(isChannelAlerts);

                ((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey(errorSaveBackText, ((CVSession) session()).activeLocale()), returnPage);

            }
            catch (Throwable thrownCondition)
            {
                // Any other failure is wrapped as a CVDatabaseException so it is logged and shown
                // the same way as a database error.
                CVDatabaseException exception = new CVDatabaseException(thrownCondition);

                exception.appendLogInfo(_className + ".saveChanges() unable to save changes to newsLetter.");
                ExceptionLogWriter.logException(exception, exception.loggedInfo());
                ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                exceptionHandler.logException(cvSession().defaultEditingContext());

                cvSession().defaultEditingContext().revert();

                // show the failure with a link back to the newsletter management page
                nextPage = pageWithName("Message");
                ((Message) nextPage).useTitle(exceptionHandler.resourceForKey(errorSaveTitleLabel, ((CVSession) session()).activeLocale()));
                ((Message) nextPage).useMessage(exceptionHandler.userMessage(((CVSession) session()).activeLocale()));

                NewsLetterManagement returnPage = (NewsLetterManagement) pageWithName("NewsLetterManagement");
                returnPage.initValues(isChannelAlerts);

                ((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey(errorSaveBackText, ((CVSession) session()).activeLocale()), returnPage);

            }
        }
        return nextPage;
    }

    /**
     * Leaves without saving; changes that were not committed stay in the wrapper and are not
     * written.
     */
    public WOComponent cancelAction()
    {
        WOComponent nextPage = null;

        nextPage = pageWithName("NewsLetterManagement");
        ((NewsLetterManagement) nextPage).initValues(isChannelAlerts);

        return nextPage;
    }

    /**
     * Compares the action after trimming and upper-casing, so " saveAction " matches; null or any
     * other value returns null.
     */
    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;

        if (actionChoice != null)
        {

            if (actionChoice.trim().toUpperCase().equals("SAVEACTION"))
            {
                nextPage = saveAction();
            }
            else if (actionChoice.trim().toUpperCase().equals("CANCELACTION"))
            {
                nextPage = cancelAction();
            }
        }
        return nextPage;
    }

    /**
     * Asks the session once and reuses the result, so a change to the user's sites is not seen
     * until a new page instance exists.
     */
    public NSArray allowedSites()
    {
        if (_allowedSites == null)
        {
            _allowedSites = super.cvSession().allowedSitesForActiveUser();
        }
        return _allowedSites;
    }
}
