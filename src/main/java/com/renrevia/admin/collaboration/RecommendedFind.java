/*
 * Backs an admin search form for content recommendations: the page binds fields for channels,
 * requesting and completing users, priority, status, locale, case number and a creation date
 * range, and findAction turns them into a query. The channel, user and locale option lists are
 * loaded lazily and cached for the life of the page instance. Results are wrapped in a
 * ContentRecommendationFindWrapper and shown on the recommendation list page, while cancelling
 * returns to an unfiltered list and a database error shows an error page that leads back to one.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.Locale;
import com.renrevia.model.UserInformation;
import com.renrevia.services.wrappers.ContentRecommendationFindWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

public class RecommendedFind extends AdminBasePage implements INavigationForm {

    //collections
    private NSArray _contenChannels = null;
    public ContentChannel channel = null;
    /**
     * Channels picked on the form, passed as they are to the query; starts empty rather than null.
     */
    public NSMutableArray selectedChanneles = new NSMutableArray();
    private NSArray _users = null;
    private NSArray<Locale> _locales = null;
    
    //Singles
    public Locale selectedLocale = null;
    public Locale localeItem = null;

    public UserInformation user = null;
    public UserInformation selectedRequestUser = null;
    public UserInformation selectedCompletedUser = null;
    
    /**
     * Single choices that findAction wraps into one-element arrays; when null, the matching array
     * argument is passed as null.
     */
    public Integer selectedPriority = null;
    public Integer selectedStatus = null;
    
    public String caseNumber = null;
    
    private NSMutableArray _priorityArray = null;
    public Integer priority = null;
    
    public Integer  nextStatus = null;
    
    public NSTimestamp createdOnOrAfterDateTime = null;
    public NSTimestamp createdBeforeDateTime = null;


    public RecommendedFind(WOContext context) {
        super(context);
    }

    /**
     * Cached after the first successful load; a database error is logged and null returned, so a
     * later call tries again.
     */
    public NSArray contentChannels() {
        if (_contenChannels == null) {
            try {
                _contenChannels = ContentChannel.contentChannelForRecommendations(super.defaultEditingContext(), super.activeSite(), super.activeLocale());
            } catch (CVDatabaseException e) {
                e.appendLogInfo("RecommendedFind.contentChannels()");
                super.logException(e);
            }
        }
        return _contenChannels;
    }
    public NSArray users() {
        if (_users == null) {
            try {
                // Active admin users of the active site, cached the same way as the channels.
                _users = UserInformation.activeAdminUsersForDomain(super.defaultEditingContext(), super.activeSite());
            } catch (CVDatabaseException e) {
                e.appendLogInfo("RecommendedFind.users()");
                super.logException(e);
            }
        }
        return _users;
    }

    /**
     * Taken from the active site once and reused for the life of the page.
     */
    public NSArray<Locale> allAvailableLocales() {
        if (_locales == null) {
            _locales = super.activeSite().availableLocales();
        }
        return _locales;
    }
    
    public String channelName() {
        return channel.name(super.activeLocale());
    }

    public NSArray priorityArray() {
        if (_priorityArray == null) {
            _priorityArray = new NSMutableArray();
            _priorityArray.addObject(new Integer(0));
            _priorityArray.addObject(new Integer(1));
            _priorityArray.addObject(new Integer(2));
        }
        return _priorityArray;
    }
    public String priorityName() {
        return super.getLocalizedResource(ContentRecommendation.resourceForPriorityInt(priority));
    }

    /**
     * Rebuilt on each call from the keys of the recommendation status dictionary; statusName
     * labels each while nextStatus holds it.
     */
    public NSArray statusArray() {
        return ContentRecommendation.statusDictionary().allKeys();
    }
    
    public String statusName() {
        return super.getLocalizedResource(ContentRecommendation.resourceForStatusInt(nextStatus));
    }

    public WOComponent cancelAction() {
        RecommendedList returnPage = (RecommendedList) pageWithName("RecommendedList");
        returnPage.init();
        return returnPage;
    }

    /**
     * Each single-valued selection is wrapped in a one-element array, or left null when not
     * chosen, before the query runs.
     */
    public WOComponent findAction() {
        WOComponent nextPage = null;

        try {
            NSArray priorityArray = null;
            NSArray statusArray = null;
            NSArray<Locale> localeArray = null;
            
            if (selectedPriority != null) {
                priorityArray = new NSArray(selectedPriority);
            }

            if (selectedStatus != null) {
                statusArray = new NSArray(selectedStatus);
            }
            
            if (selectedLocale != null){
            	localeArray = new NSArray(selectedLocale);
            }

            NSArray recommendations = ContentRecommendation.findRecommendations(
                    super.defaultEditingContext(),
                    super.activeSite(),
                    true,
                    selectedChanneles,
                    super.activeUser(),
                    selectedRequestUser, selectedCompletedUser,
                    caseNumber, priorityArray,
                    statusArray,
                    localeArray, createdOnOrAfterDateTime, createdBeforeDateTime,
                    null, false, null);
            
            // The results are handed over inside a find wrapper so the list page shows them
            // instead of its default list.
            ContentRecommendationFindWrapper findWrapper = new ContentRecommendationFindWrapper();
            
            findWrapper.setResults(recommendations);
            
            RecommendedList returnPage = (RecommendedList) pageWithName("RecommendedList");
            returnPage.init(findWrapper);
            nextPage = returnPage;
           
        } catch (CVDatabaseException e) {
            super.logException(e);
            // The error page is given an unfiltered list page to return to.
            nextPage = super.genericErrorPage(cancelAction());
        }
     
        return nextPage;
    }

    /**
     * Null or unrecognised action names return null.
     */
    public WOComponent processForm(String actionChoice) {
        if (actionChoice != null) {
            if (actionChoice.equals("cancelAction")) {
                return cancelAction();
            } 
            
            else if (actionChoice.equals("findAction")) {
                return findAction();
            }
        }
        return null;
    }
}
