/*
 * Backs an admin page for creating or editing a content recommendation, keeping the edit state in
 * a ContentRecommendationWrapper and exposing getters that read task, closer, priority and status
 * details from the wrapped recommendation. A caller first installs the wrapper through
 * useRecommendation, useWraper or addRecommendation, which also choose the locale and sites. The
 * form then posts an action name to processForm, which dispatches to save, cancel or channel
 * reset. Saving runs isValid, copies the chosen locale and sites into the wrapper, persists it and
 * navigates to either a ContentReview page or the recommendation list. Many getters reassign the
 * shared cr field as a side effect.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.admin.application.RenreviaSearchResults;
import com.renrevia.admin.content.ContentReview;
import com.renrevia.admin.design.ParentChildSelector;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.services.wrappers.ContentRecommendationWrapper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.net.URLEncoder;

/**
 * Implements INavigationForm so the action chosen on the form is routed through processForm.
 */
public class RecommendedEdit extends AdminBasePage implements INavigationForm {

    /**
     * Holds the recommendation being edited; the getters fall back to empty defaults while it is
     * null, and it is replaced whole by useRecommendation, useWraper and addRecommendation.
     */
    public ContentRecommendationWrapper wrapper = null;
    //collections
    private NSArray _contenChannels = null;
    public ContentChannel channel;
    private NSArray categoryList = null;
    private NSMutableArray _priorityArray = null;
    public Integer priority = null;
    // for easier calculation
    private ContentRecommendation cr;
    /**
     * Written by hasCloser as a side effect; getClosedBy works with its own local variable of the
     * same name.
     */
    public String closer=null;
    private NSArray _parentCategories = null;
    
    /**
     * When set, returnPage hands these to the list page so it reopens with the earlier results
     * instead of a fresh list.
     */
    public NSArray savedSearchResults = null;
    
    //for error checking
    public boolean titleError = false;
    public boolean channelError = false;
    private boolean siteSelectionError = false;
    public boolean pageError = false;
    
    private LookupCode _htmlAreaType = null;
    /**
     * System value looked up under the HTMLAREA_LEVEL lookup code by htmlAreaType.
     */
    private static final String HTMLLEVEL = "LEVEL_1";

    public Tag category = null;
    /**
     * When true and a content wrapper was supplied, returnPage goes back to ContentReview instead
     * of the recommendation list.
     */
    private boolean _disableChannelAndLocaleSelection = false;
    
    //locales
    public NSArray locales = null;
    public Locale localeItem = null;
    public Locale selectedLocale = null;
    private WOComponent returnPage = null; 
    private ContentWrapper _contentWrapper = null;
    // sites 
    private NSArray _siteArray = null;

    public NSArray selectedSites = null;
    public com.renrevia.model.Site aView = null;
    

    /**
     * Set only by addRecommendation; disableLocaleDropDown reads it so only new recommendations
     * may pick a locale.
     */
    public boolean isNew = false;
    /**
     * Folded into titleError by isValid, so a failed name check blocks saving even with a
     * non-empty title.
     */
    public boolean eoNameFieldFailed = false;
    
    /**
     * Copied into caseNumFail at the start of each isValid call, so a failed case number check
     * makes the page invalid.
     */
    public boolean fail4CaseNum;
    public boolean caseNumFail;
    public boolean fail4StatusComments;
    
    /**
     * Built lazily by categoryComponent and cleared by resetChannelAction so it is rebuilt for a
     * new channel.
     */
    ParentChildSelector catPage;
    
    public RecommendedEdit (WOContext context){
        super(context);
        // Loaded once per page; showLocales, setSelectedLocale and saveAction all consult this
        // list.
        locales  = super.activeUserLocales();
    }
    
    public void setContentWrapper(ContentWrapper contentWrapper){
        _contentWrapper = contentWrapper;
    }
    
    /**
     * Ignored unless both the wrapper and the content are non-null, so it only takes effect after
     * a wrapper has been installed.
     */
    public void setContent(Content content ){
        if(wrapper != null && content != null){
            wrapper.setContent(content);
        }
    }
    
    public void setSelectedSites(NSArray sites){
        selectedSites = sites;
    }
    
    /**
     * Like setContent, this does nothing until a wrapper exists.
     */
    public void setContentChannel(ContentChannel channel){
        if(wrapper != null && channel != null){
            wrapper.setSelectedChannel(channel);
        }
    }
    
    public boolean getDisableChannelAndLocaleSelection(){
        return _disableChannelAndLocaleSelection;
    }
    
    public void setDisableChannelAndLocaleSelection(boolean disable){
        _disableChannelAndLocaleSelection = disable;
    }
    
    /**
     * The locale chooser appears only for two or more locales; with exactly one, saveAction picks
     * it automatically.
     */
    public boolean showLocales(){
        return locales != null && locales.count() > 1;
    }
    
    public boolean canEdit() {
        return super.canModifyRecommendations();
    }

    /**
     * True when the wrapped recommendation has an attached task; also refreshes cr.
     */
    public boolean hasTask() {
        cr = wrapper.getRecommendation();
        return cr!= null && cr.task()!=null ;
    }

    /**
     * Returns an empty string when there is no wrapper, recommendation or task.
     */
    public String getTaskId() {
        String taskid = "";
        if (wrapper != null) {
            cr = wrapper.getRecommendation();
            if (cr != null && cr.task() != null) {
                taskid = cr.task().taskID();
            }
        }
        return taskid;
    }

    public String getUserAssignedName() {
        String userAssigned = "";
        if (wrapper != null) {
            cr = wrapper.getRecommendation();
            // Each link from recommendation to task to task status is checked before reading the
            // assigned user's name.
            if (cr != null && cr.task() != null && cr.task().taskStatus()!= null) {
                userAssigned = cr.task().taskStatus().userAssignedName();
            }
        }
        return userAssigned;
    }
    

    public String getDocID() {
        String doc = "";
        if (wrapper != null) {
            cr = wrapper.getRecommendation();
            if (cr != null && cr.content() != null) {
                doc = cr.content().documentID();
            }
        }
        return doc;
    }

    public boolean hasContentRecord() {

        boolean result = false;
        if (wrapper != null) {
            cr = wrapper.getRecommendation();

            if (cr != null && cr.content() != null) {
                result = true;
            }
        }
        return result;
    }

    public String getClosedBy() {
        String closer = "";
        if (wrapper != null) {
            cr = wrapper.getRecommendation();
            if (cr != null) {
                // The recommendation's completed user name may be null; hasCloser treats that the
                // same as empty.
                closer = cr.completedUserName();
            }
        }
        return closer;
    }

    public boolean hasCloser() {
        closer = getClosedBy();
        // Both a null and an empty name count as no closer.
        return closer != null && closer.length() > 0;
    }

    public String getRequestedBy() {

        String name = "";
        if (wrapper != null) {
            name = wrapper.getRequestUserName();
        }
        return name;
    }

    public NSTimestamp getDateAdded() {
        NSTimestamp date = null;
        if (wrapper != null) {
            cr = wrapper.getRecommendation();
            if (cr != null) {
                date = cr.dateAdded();
            }
        }
        return date;
    }

    /**
     * Maps the numeric priority to a localized label through its resource key, or the none text
     * when unset; stays empty when there is no wrapper or recommendation.
     */
    public String getPriority() {
        String priority = "";
        if (wrapper != null) {
            cr = wrapper.getRecommendation();
            if (cr != null) {
                Integer intPriority = cr.priority();

                if (intPriority != null) {
                    priority = super.getLocalizedResource(ContentRecommendation.resourceForPriorityInt(intPriority));

                } else {

                    priority = super.noneText();
                }

            }
        }

        return priority;
    }

    public String getCaseNumber() {
        String caseNumber = "";
        if (wrapper != null) {
            caseNumber = wrapper.getCaseNumber();

        }
        return caseNumber;
    }

    /**
     * The status comes from the wrapper, but a label is produced only when the wrapper also holds
     * a recommendation; an unset status yields the none text.
     */
    public String getStatus() {
        String status = "";

        if (wrapper != null) {
            Integer intStatus = wrapper.getStatus();

            cr = wrapper.getRecommendation();
            if (cr != null) {
                if (intStatus != null) {
           
                    status = super.getLocalizedResource(ContentRecommendation.resourceForStatusInt(intStatus));
                } else {
            
                    status = super.noneText();
                }
            }
        }
        return status;
    }

    public String categoryName() {
        return category.displayName(super.activeLocale());
    }

    public NSArray getSelectedCategories() {
        return categoryList;
    }

    public void setSelectedCategories(NSArray categories) {
        if (wrapper != null && categories != null) {
            // The cast requires the bound array to be mutable, otherwise a ClassCastException is
            // thrown; the local list below is updated even when the wrapper is null.
            wrapper.setSelectedCategories((NSMutableArray) categories);
        }
        categoryList = categories;
    }

    /**
     * Refreshes categoryList from the wrapper; an empty but non-null list still counts as having
     * categories.
     */
    public boolean hasCategories() {
        if (wrapper != null) {
            categoryList = wrapper.getSelectedCategories();
        }

        return categoryList != null;
    }

    /**
     * True only when a wrapper exists and reports a non-empty requesting user name.
     */
    public boolean WrapperNotNull() {

        String name = getRequestedBy();

        return wrapper != null && name != null && name.length() > 0;
    }

    /**
     * Builds a fresh wrapper around an existing recommendation; the wrapper's stored locale wins,
     * otherwise setSelectedLocale picks one, and stored sites replace selectedSites only when
     * present.
     */
    public void useRecommendation(ContentRecommendation recommendation) {
        wrapper = new ContentRecommendationWrapper();
        wrapper.useRecommendation(recommendation);
        
        if (wrapper.getLocale() != null) {
            selectedLocale = wrapper.getLocale();
        } else {
            setSelectedLocale();
        }
        
        if (wrapper.getSelectedViews() != null){
            selectedSites = wrapper.getSelectedViews();
        }
    }

    /**
     * Starts a blank recommendation and marks it new so the locale drop-down is enabled.
     */
    public void addRecommendation() {
        wrapper = new ContentRecommendationWrapper();
        setSelectedLocale();
        isNew = true;
    }
    
    /**
     * Tries the user's own locale, then the repository locale, then the active locale, taking the
     * first found in the user's locale list; if none match, selectedLocale keeps its value and
     * saveAction fills it later.
     */
    private void setSelectedLocale(){
        if(locales != null){
            if(locales.containsObject(super.activeUser().locale())){
                selectedLocale = super.activeUser().locale();                
            }
            else if(locales.containsObject(super.repositoryLocale())){
                selectedLocale = super.repositoryLocale();                
            }
            else if(locales.containsObject(super.activeLocale())){
                selectedLocale = super.activeLocale();
            }
        }
    }
    
    /**
     * Same locale and site setup as useRecommendation, but adopts a wrapper supplied by the caller
     * instead of building one.
     */
    public void useWraper(ContentRecommendationWrapper recommendationWrapper) {
        wrapper = recommendationWrapper;
        
        if (wrapper.getLocale() != null) {
            selectedLocale = wrapper.getLocale();
        } else {
            setSelectedLocale();
        }
        
        if (wrapper.getSelectedViews() != null){
            selectedSites = wrapper.getSelectedViews();
        }
    }

    /**
     * Lazily built list of the priority values 0, 1 and 2, each labelled through priorityName
     * while the priority field holds the current item.
     */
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
     * Cached after the first successful load; on a database error it is logged and null is
     * returned, so the next call tries again.
     */
    public NSArray contentChannels() {
        if (_contenChannels == null) {
            try {
                _contenChannels = ContentChannel.contentChannelForRecommendations(super.defaultEditingContext(), super.activeSite(), super.activeLocale());
            } catch (CVDatabaseException e) {
                e.appendLogInfo("RecommendedEdit.contentChannels()");
                super.logException(e);
            }
        }
        return _contenChannels;
    }
    
    public String contentChannelName(){
        return channel.name(super.activeLocale());
    }
    
    /**
     * Finds the parent tags of the selected channel's tags and sorts them by name in the active
     * locale; any exception, including one from having no channel selected, is logged and leaves
     * the cache null so a later call retries.
     */
    public NSArray parentCategoriesForAllowedOnes(){
        if (_parentCategories == null){
            try{
                _parentCategories = Tag.parentTagsForAllowedTags(wrapper.getSelectedChannel().tags());
                if (_parentCategories != null){
                    _parentCategories=Tag.sortListByName(_parentCategories, super.activeLocale());
                }
            }catch(Exception e){
                super.logException(e, "");
            }
        }
        return _parentCategories;
    }

    /**
     * Builds the tag selector once, limited to the selected channel's tags, grouped under
     * parentCategoriesForAllowedOnes and pre-filled with the wrapper's categories.
     */
    public WOComponent categoryComponent(){
        if (catPage == null){
            catPage=(ParentChildSelector)pageWithName("ParentChildSelector");
            
            catPage.setAllowedObjects(wrapper.getSelectedChannel().tags());
            catPage.setClassNameToUse("Tag");
            catPage.setParents(parentCategoriesForAllowedOnes());
            catPage.setSelectedObjects(wrapper.getSelectedCategories());
            catPage.setAvailableObjectsLabel("CONTENTATTRIBUTE_SELECTTAGOBJECTS_LABEL");
            catPage.setSelectedObjectsLabel("CONTENTATTRIBUTE_SELECTEDTAGOBJECTS_LABEL");
            catPage.setHeading(getLocalizedResource("CONTENTREVIEW_CATEGORIES"));

        }
        return  catPage;
    }
    
    /**
     * Queries the session for the active user's allowed sites on each call; a failure is logged
     * and yields null.
     */
    public NSArray allowedSitesForActiveUser() {
        _siteArray = null;
        if (_siteArray == null) {
            try {
                _siteArray = super.cvSession().allowedSitesForActiveUserFull();
            } catch (Throwable exception) {
                ExceptionLogWriter.logException(exception, "ContentFind.allowedSitesForActiveUser()");
            }
        }
        return _siteArray;
    }
    
    public void setSiteSelectionError(boolean error){
        siteSelectionError = error;
    }
    
    public boolean getSiteSelectionError(){
        return siteSelectionError;
    }

    /**
     * Recomputes every error flag from scratch so errors from an earlier submit do not linger;
     * valid only when at least one site is chosen, the title is non-empty and passed the name
     * check, a channel is chosen and the case number check passed.
     */
    public boolean isValid() {
        pageError = false;
        caseNumFail=fail4CaseNum;
        siteSelectionError = false;
        
        if(selectedSites == null || selectedSites.count() == 0){
            siteSelectionError = true;
        }
        
        titleError = wrapper.getTitle() == null || wrapper.getTitle().length() == 0 || eoNameFieldFailed;
        channelError = wrapper.getSelectedChannel() == null;
        
        pageError = siteSelectionError || titleError || channelError || caseNumFail;
        
        return !pageError;
    }

    /**
     * A ContentReview page is returned only when channel and locale selection is disabled and a
     * content wrapper was given; otherwise the list page reopens, with the saved search results
     * when there are any.
     */
    public WOComponent returnPage() {
        RecommendedList nextPage = (RecommendedList) pageWithName("RecommendedList");
        
        if (_disableChannelAndLocaleSelection && _contentWrapper != null){
            WOComponent cr = pageWithName("ContentReview");                
            ((ContentReview)cr).useWrapper(_contentWrapper);                
            return cr;
        }
        
        if (savedSearchResults != null){
            nextPage.init(savedSearchResults);
        }
        else{
            nextPage.init();
        }
        return nextPage;
    }
    
    public void setReturnPage(WOComponent page){
        returnPage = page;
    }
    
    public WOComponent cancelAction() {
        return returnPage();
    }

    /**
     * Cached lookup of the HTML editor level; on a database error it stays null and is looked up
     * again on the next call.
     */
    public LookupCode htmlAreaType() {
        if (_htmlAreaType == null) {
            try {
                _htmlAreaType = LookupCode.lookupCodeForSystemValue(super.defaultEditingContext(), "HTMLAREA_LEVEL", HTMLLEVEL);
            } catch (CVDatabaseException e) {
                super.logException(e);
            }
        }
        return _htmlAreaType;
    }

    /**
     * Returns null when validation fails, which keeps the user on this page with the error flags
     * set.
     */
    public WOComponent saveAction() {
        WOComponent nextPage = null;

        if (isValid()) {
            try {
                // A missing locale is filled from the only available locale, or else from the
                // active locale, before saving.
                if (selectedLocale == null){
                    if (locales != null && locales.count() == 1){
                        selectedLocale = (Locale)locales.objectAtIndex(0);
                    }
                    else{
                        selectedLocale = super.activeLocale();
                    }
                }
                
                wrapper.setLocale(selectedLocale);
                wrapper.setSelectedViews(selectedSites);
                wrapper.doSave(super.defaultEditingContext(), super.activeUser(), super.activeSite(), super.cvSession().mailInfo());
                nextPage = returnPage();
            } catch (CVDatabaseException e) {
                super.logException(e);
                // Reverting discards the unsaved changes in the shared editing context before the
                // error page is shown.
                super.defaultEditingContext().revert();
                nextPage = super.genericErrorPage("RecommendationList", super.getLocalizedResource("RECOMMENDATIONEDIT_RETURN_TO_LIST_LABEL"));
            }
        }
        return nextPage;
    }
    
    public boolean disableLocaleDropDown(){
        return !isNew;
    }
    
    /**
     * When the user can reach exactly one site, that site is selected automatically and the site
     * tree is hidden; the selection happens as a side effect of this check.
     */
    public boolean showSiteTree(){
        boolean result = true;
        if (this.allowedSitesForActiveUser() != null && this.allowedSitesForActiveUser().count()==1){            
            selectedSites= new NSArray(this.allowedSitesForActiveUser().objectAtIndex(0));
            result = false;
        }
        return result;
    }   
    
    /**
     * After a channel change, drops the cached parent tags, the selector and the chosen
     * categories, since they belong to the old channel; returning null keeps the user on this
     * page.
     */
    public WOComponent resetChannelAction(){
        _parentCategories = null;
        catPage = null;
        wrapper.setSelectedCategories(new NSMutableArray());
        return null;
    }
    
    /**
     * URL-encodes the title with the active locale's character encoding; on any failure, such as a
     * null title, it logs and returns the empty string.
     */
    public String encodeMasterIdentifier(){
        String encoded = "";
        if (wrapper != null){
            try{
                encoded = URLEncoder.encode(wrapper.getTitle(), cvSession().activeLocale().encoding());    
            }catch(Exception e){
                logger.error(e,e);
            }
        }
        
        return encoded;
    }
    
    /**
     * Joins the selected tags' reference keys with hyphens, for example keys a, b and c give
     * a-b-c; empty when none are selected.
     */
    public String encodeCategories(){
        String categories = "";
        NSArray cats = getSelectedCategories();
        if (cats != null && cats.count() > 0){
            categories += ((Tag)cats.objectAtIndex(0)).referenceKey();
            
            for (int i=1;i<cats.count();i++){
                categories += ("-" + ((Tag)cats.objectAtIndex(i)).referenceKey());
            }
        }
        return categories;
    }
    
    
    public boolean hasUrl(){
        String url = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH");
        return (url != null && url.length() > 0);
    }
    
    /**
     * Fills the configured search URL template by replacing every <MI> with the encoded title and
     * every <CAT> with the encoded categories; an unset or empty setting is returned unchanged.
     */
    public String urlForSearch(){
        String url = "";
        String encodedMasterIdentifier = encodeMasterIdentifier();
        String encodedCategories = encodeCategories();
        try{
            url = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH");
            
            if (url != null && url.length() > 0){
                url = url.replace("<MI>", encodedMasterIdentifier);
                url = url.replace("<CAT>", encodedCategories);
                
            }
        }catch(Exception e){
            logger.error(e,e);
        }
        
        return url;
    }
    
    /**
     * Opens the search results page with a back reference to this editor and the recommendation
     * title as the search text.
     */
    public WOComponent renreviaRelatedContentSearch(){      
        WOComponent nextPage = pageWithName("RenreviaSearchResults");  
        ((RenreviaSearchResults)nextPage).setRecEdit(this);
        ((RenreviaSearchResults)nextPage).setSearchString(wrapper.getTitle(), "", "", context().request(), true, false, false);
        return nextPage;
    }    

    /**
     * Null or unrecognised action names return null, leaving the page as it is.
     */
    public WOComponent processForm(String actionChoice){
        if (actionChoice != null){
            if (actionChoice.equals("saveAction"))
                return saveAction();
            else if (actionChoice.equals("cancelAction"))
                return cancelAction();
            else if (actionChoice.equals("resetChannelAction"))
                return resetChannelAction();
        }
        return null;
    }
}
