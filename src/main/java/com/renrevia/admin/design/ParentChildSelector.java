/*
 * Backs a web component that lets a user pick categories, user groups or teams (chosen by tagtype)
 * from a list they can browse or search, and holds the picks either in a list or in a dictionary
 * of wrappers. Setters supply the starting parents and the allowed and required sets. setParents
 * keeps one working copy of the parents and one copy that is never changed. Each form submit goes
 * through processForm, which uses the action name to add items (process, or a bare guid), remove
 * them (processRemove), show a parent's children (goToChild) or reset the view (switchMode). Name
 * searches run inside getXml when a new rand value arrives: it builds highlighted HTML rows and
 * replaces the working list and the display group, while deletion notifications prune the deleted
 * item from every held collection.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.DisplayBatchSubmitBase;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.IParentChild;
import com.renrevia.model.Locale;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkTeam;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.CVChildSelector;
import com.renrevia.services.wrappers.AttributeSecurityWrapper;
import com.renrevia.services.wrappers.SiteXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSSelector;

import er.extensions.foundation.ERXSelectorUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * ParentChildSelector allows categories, user groups or teams to be selected
 * and associated with a parent object.
 * 
 * The allowed items can be passed in, and the available objects can be
 * browsed by parent or searched by name.
 */

public class ParentChildSelector extends DisplayBatchSubmitBase implements INavigationForm {

    public SiteXMLWrapper swrap = null;
    // These are just for the type int in tagtype
    // which is really just getting the tag type
    public static final int CATEGORIES = 0, USERGROUPS = 1, TEAMS = 3;
    /**
     * Upper limit on the rows each name search fetches; it starts at 100 and the constructor
     * replaces it with the SELECT_LIST_MAX_COUNT setting when that setting reads without error.
     */
    private int MAX_COUNT = 100;
    /**
     * Delay handed out through getMillisDelay; it defaults to 500 and is replaced from
     * SELECT_LIST_MILLIS_DELAY when that setting reads without error.
     */
    private int MILLIS_DELAY = 500;

    /**
     * Chooses which count setParents and getXml compute and which query a name search runs; only
     * CATEGORIES, USERGROUPS and TEAMS have branches, and TEAMS also skips the ancestor walk in
     * buildDisplayNames.
     */
    private int tagtype = CATEGORIES;
    /**
     * Total number of items of the current kind, refreshed in setParents and on every name search;
     * it does not depend on how many rows the search returned.
     */
    private int cntTotal = 0; // for sizing
    /**
     * Replaced with a new empty array at the end of each process call.
     */
    public NSMutableArray tempArray = new NSMutableArray();
    /**
     * When set, user-group searches are narrowed: to this user, or, when a channel is also set, to
     * the session's active user and that channel.
     */
    private UserInformation user = null; // so we can get domains usergroups
    // for that user.
    private ContentChannel channel = null; // channel for this user. will pass
    // channel to rules check
    private DiscussionBoard discussion = null; // discussion board to get
    // selected categories
    private boolean fromDiscussionBoard = false;
    /**
     * Filled from the discussion board's guid during the first effective setParents call and stays
     * empty otherwise.
     */
    public String dboardGuid = ""; // same as discussion just needed guid
    /**
     * The item whose children are currently shown: goToChild sets it, and switchMode and every
     * search clear it.
     */
    public Object parentObject = null;
    /**
     * Raised only by the SUBMIT action and consumed once by submitouter; processForm lowers it at
     * the start of every submit.
     */
    public boolean submitouterform = false;

    @Override
    public WOComponent processForm(String actionChoice) {
        WOComponent ret = super.processForm(actionChoice);

        // Reset here so that submitouter emits its script only in the response to the request that
        // carried SUBMIT.
        submitouterform = false;
        if (logger.isDebugEnabled()) {
            logger.debug("The ret = " + ret);
            logger.debug("ActionChoice = " + actionChoice);
        }
        // The form values are read here only for debug logging; each action reads them again
        // itself.
        NSDictionary nas = this.context().request().formValues();

        if (logger.isDebugEnabled()) {
            logger.debug("\n\n\n +++++++++++++++++++++++++++ \n Submitted Form Values"
                    + nas + "\n++++++++++++++++++++++++++++++");
        }
        if ((actionChoice != null) && (actionChoice.equals("process"))) {
            ret = this.process();

        } else if ((actionChoice != null)
                && (actionChoice.equals("processRemove"))) {
            ret = this.processRemove();

        } else if ((actionChoice != null)
                && (actionChoice.startsWith("goToChild"))) {
            // Skips the nine letters of goToChild plus one separator character; if the rest is not
            // numeric, parseInt throws.
            String chk = actionChoice.substring(10, actionChoice.length());
            int c = Integer.parseInt(chk);
            ret = this.goToChild(c);

        } else if ((actionChoice != null) && (actionChoice.equals("SUBMIT"))) {
            // last button in form submitting. push values, and pull values for
            // those buttons.
            super.pushValuesToParent();
            super.pullValuesFromParent();
            // Makes the next submitouter call return the script that submits the outer form with
            // saveAction.
            submitouterform = true;

        } else if ((actionChoice != null) && (actionChoice.equals("switchMode"))) {
            ret = this.switchMode();

        } else if (ret == null) {
            // search the list of parents, iterate and see if this was an id of
            // a known object.

            if ((actionChoice != null) && (!actionChoice.equals("")) && (parents != null)) {
                // Every entry whose guid matches is handled, and the containment check and the
                // dictionary lookup skip items already selected, so duplicates in parents add
                // nothing twice.
                for (int i = 0; i < parents.count(); i++) {
                    Tag t = (Tag) parents.objectAtIndex(i);
                    if (logger.isDebugEnabled()) {
                        logger.debug("tag guid: " + t.guid() + " == "
                                + actionChoice);
                    }
                    if ((t != null) && t.guid().equalsIgnoreCase(actionChoice)) {
                        // In dictionary mode each item is keyed by itself with an
                        // AttributeSecurityWrapper as its value; an existing entry is left alone
                        // so its wrapper is not replaced.
                        if (useDictionary) {
                            if (selectedDictionary.objectForKey(t) == null) {
                                AttributeSecurityWrapper wrapper = new AttributeSecurityWrapper(
                                        t);
                                selectedDictionary.setObjectForKey(wrapper, t);
                            }
                        } else {
                            if (!selectedObjects.contains(t)) {
                                selectedObjects.addObject(t);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("ADDED tag: " + t);
                                }
                            }
                        }
                    }
                }
            }
            // This branch always returns this page in multi-select mode, whether or not a guid
            // matched.
            singleSelect = false;
            ret = this;
        }
        return ret;
    }

    /*
     * processRemove is called when a selected user group, category, team, etc,
     * should be removed from the list of selected objects.
     */
    public WOComponent processRemove() {
        // Removal takes two passes. First, every form key containing REM_ anywhere in it is
        // resolved to the selected item it names; then the collected items are removed from the
        // selection and from requiredTags. Example: key REM_2 with value g loads the object of
        // classNameToUse with id g and removes the equal instance already held in the selection.
        WOComponent ret = this;
        NSDictionary nas = this.context().request().formValues();
        if (logger.isDebugEnabled()) {
            logger.debug("\n\n\n +++++++++++++++++++++++++++ \n processRemove form values: "
                    + nas + "\n++++++++++++++++++++++++++++++");
        }
        NSArray allkeys = nas.allKeys();
        NSMutableArray holdme = new NSMutableArray();

        for (int u = 0; u < allkeys.count(); u++) {
            String key = (String) allkeys.objectAtIndex(u);
            if (logger.isDebugEnabled()) {
                logger.debug("key  " + key);
            }
            if ((key != null) && (key.indexOf("REM_") > -1)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Starts With" + key);
                }
                // Only the first value submitted under the key is used.
                String val = (String) ((NSArray) nas.objectForKey(key))
                        .objectAtIndex(0);
                if (logger.isDebugEnabled()) {
                    logger.debug(" value " + val);
                }
                if (val != null) {

                    Object tag = null;
                    try {
                        // The object is fetched fresh, and the equal instance already held in the
                        // selection is then looked up, so removal works on the held reference; an
                        // id that is not in the selection is ignored.
                        Object objectFromDB = AbstractEO.objectForID(
                                super.defaultEditingContext(), classNameToUse,
                                val);
                        if (objectFromDB != null) {
                            // The choice here depends on whether selectedDictionary is set, not on
                            // useDictionary.
                            if (selectedDictionary != null) {
                                int index = this.selectedDictionary.allKeys()
                                        .indexOf(objectFromDB);
                                if (index > -1) {
                                    tag = this.selectedDictionary
                                            .allKeys().objectAtIndex(index);
                                }
                            } else {
                                int index = ((NSMutableArray) this.selectedObjects)
                                        .indexOf(objectFromDB);
                                if (index > -1) {
                                    tag = this.selectedObjects
                                            .objectAtIndex(index);
                                }
                            }
                        }
                    } catch (CVDatabaseException e) {
                        // A failed lookup is logged and that key is skipped; the remaining keys
                        // are still handled.
                        logger.error("This tag was not found on the system: " + val);
                    }
                    if (tag != null) {
                        holdme.addObject(tag);
                    }

                }

            }
        }
        // Removing only after the scan means every key is resolved against the selection as it was
        // submitted.
        for (int i = 0; i < holdme.count(); i++) {
            Object unwanted = holdme.objectAtIndex(i);

            if (this.selectedDictionary != null) {
                ((NSMutableDictionary) this.selectedDictionary)
                        .remove(unwanted);
            } else {
                ((NSMutableArray) this.selectedObjects).remove(unwanted);
            }

            // A removed item also stops being required, so it does not stay in requiredTags after
            // leaving the selection.
            if ((this.requiredTags != null)
                    && ((NSMutableArray) this.requiredTags).contains(unwanted)) {
                ((NSMutableArray) this.requiredTags).remove(unwanted);
            }
        }
        return ret;
    }

    /*
     * goToChild is called when a user clicks on a parent to see its children
     * objects. It sets the dataDisplayGroup to the children of that parent.
     */
    public WOComponent goToChild(int pos) {
        // Looks up the parent by its position in the working parents list, and a position out of
        // range throws. Only Tag entries get their children shown, but parentObject is set for any
        // entry.
        WOComponent ret = this;
        Object o = (Object) parents.objectAtIndex(pos);
        if (o instanceof Tag) {
            NSArray marr = ((Tag) o).children();
            // Without a display group no children are shown, but parentObject still changes.
            if (dataDisplayGroup != null) {
                dataDisplayGroup.setObjectArray(marr);
            }
        }
        parentObject = o;

        return ret;
    }

    /*
     * process is called from the submit buttons. It reads the submitted SEL_
     * form values and adds the matching displayed objects to the selection.
     */
    public WOComponent process() {
        // Each id is first resolved through the database and then matched against the display
        // group's displayed objects. Ids that are not on screen are ignored without a log entry.
        // In dictionary mode the item is cast to Tag so it can be wrapped.
        WOComponent ret = this;
        NSDictionary nas = this.context().request().formValues();
        if (logger.isDebugEnabled()) {
            logger.debug("\n\n\n +++++++++++++++++++++++++++ \n process form values"
                    + nas + "\n++++++++++++++++++++++++++++++");
        }
        NSArray allkeys = nas.allKeys();
        for (int u = 0; u < allkeys.count(); u++) {
            String key = (String) allkeys.objectAtIndex(u);
            if (logger.isDebugEnabled()) {
                logger.debug("key  " + key);
            }
            if ((key != null) && (key.indexOf("SEL_") > -1)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Starts With" + key);
                }
                String val = (String) ((NSArray) nas.objectForKey(key))
                        .objectAtIndex(0);
                if (logger.isDebugEnabled()) {
                    logger.debug(" value " + val);
                }
                if (val != null) {

                    IParentChild tag = null;
                    try {
                        Object objectFromDB = AbstractEO.objectForID(
                                super.defaultEditingContext(), classNameToUse,
                                val);
                        if (objectFromDB != null) {
                            int index = this.dataDisplayGroup
                                    .displayedObjects().indexOf(objectFromDB);
                            if (index > -1) {
                                tag = (IParentChild) this.dataDisplayGroup
                                        .displayedObjects()
                                        .objectAtIndex(index);
                            }
                        }
                    } catch (CVDatabaseException e) {
                        logger.error("This tag was not found on the system: " + val);
                    }

                    // Duplicates are skipped in both modes, so submitting the same id twice leaves
                    // one entry.
                    if (tag != null) {
                        if (useDictionary) {
                            if (selectedDictionary.objectForKey(tag) == null) {
                                AttributeSecurityWrapper wrapper = new AttributeSecurityWrapper(
                                        (Tag) tag);
                                selectedDictionary.setObjectForKey(wrapper, tag);
                            }
                        } else {
                            if (!selectedObjects.contains(tag)) {
                                selectedObjects.addObject(tag);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Tag added: " + tag);
                                }
                            }
                        }

                    }

                }

            }
        }
        tempArray = new NSMutableArray();
        return ret;
    }

    public WOComponent switchMode() {
        // When currentMode is NAVIGATE the search box is emptied; otherwise the localized
        // placeholder goes back into both tbox and finalSearchString, so getSearchString reports
        // no search. In both cases the view returns to the full starting list.
        if (this.currentMode.equals(CVChildSelector.Mode.NAVIGATE)) {
            tbox = new String();
        } else {
            tbox = ((CVSession) this.session()).getLocalizedResource("SELECTOR_SEARCH");
            finalSearchString = ((CVSession) this.session()).getLocalizedResource("SELECTOR_SEARCH");
        }
        // After this, parents and parentsToHold refer to the same array, so a removal from one
        // shows in the other.
        this.parents = parentsToHold;
        this.parentObject = null;
        if (dataDisplayGroup != null) {
            dataDisplayGroup.setObjectArray(parents);
        }
        return this;
    }

    public ParentChildSelector(WOContext context) {
        super(context);
        this.setJqueryPath(CVResourcePathHelper.jqueryLibraryPath(context));
        this.setQtipPath(CVResourcePathHelper.qtipLibraryPath(context));
        // Both search fields start as the localized placeholder, so the first search request whose
        // text differs from it rebuilds the pattern.
        tbox = ((CVSession) this.session()).getLocalizedResource("SELECTOR_SEARCH");
        finalSearchString = ((CVSession) this.session()).getLocalizedResource("SELECTOR_SEARCH");
        // A missing or bad setting keeps the default and only logs an error.
        try {
            MAX_COUNT = this.cvSession().getConfigParameterAsInt(
                    "SELECT_LIST_MAX_COUNT");
        } catch (CVException cve) {
            logger.error("Config parameter SELECT_LIST_MAX_COUNT not set properly");
        }
        try {
            MILLIS_DELAY = this.cvSession().getConfigParameterAsInt(
                    "SELECT_LIST_MILLIS_DELAY");
        } catch (CVException cve) {
            logger.error("Config parameter SELECT_LIST_MILLI_DELAY not set properly");
        }
        
        // Registered for these two notifications from any sender; removeObject receives the
        // deleted item as the notification object.
        NSSelector removeObjectSelector = ERXSelectorUtilities.notificationSelector("removeObject");
        NSNotificationCenter.defaultCenter().addObserver(this, removeObjectSelector, "TAG_DELETED_NOTIFICATION", null);        
        NSNotificationCenter.defaultCenter().addObserver(this, removeObjectSelector, "WORKTEAM_DELETED_NOTIFICATION", null);
    }

    /**
     * Working list the user sees; search results replace it and switchMode restores it from
     * parentsToHold.
     */
    private NSMutableArray<IParentChild> parents = null;
    /**
     * Copied on set and pruned by removeObject when an item is deleted.
     */
    private NSMutableArray<IParentChild> unallowedCategories = null;
    /**
     * Selection in list mode, held by reference, so changes made here are visible through the
     * array that was passed to the setter.
     */
    private NSMutableArray<IParentChild> selectedObjects = null;
    /**
     * Copied on set; for categories, whether it is empty decides hasAvailableTags.
     */
    private NSMutableArray<IParentChild> allowedObjects = null;
    private String classNameToUse = null;
    private String heading = null;
    private String selectedObjectsLabel = null;
    private String availableObjectsLabel = null;
    /**
     * When true, display names and tooltips show every ancestor; when false, they show only
     * ancestors matched against parentsToHold.
     */
    private boolean adminComponent = true;
    private boolean singleSelect = false;
    private boolean enableRequired = false;
    /**
     * Same reference as the one given to setRequiredTags; processRemove and removeObject remove
     * entries from it.
     */
    private NSMutableArray<IParentChild> requiredTags = null;
    private boolean useRequiredHeading = false;
    private Tag requiredCategory = null;
    private Locale contentLocale;

    /**
     * Last response returned by getXml; it holds only the XML declaration until the first new
     * search request.
     */
    private String xml = "<?xml version=\"1.0\" ?>";
    /**
     * Current search text; it holds the localized placeholder until a search request arrives.
     */
    private String tbox = "";
    /**
     * Localized placeholder text; getSearchString treats a tbox equal to it as no search.
     */
    private String finalSearchString = "";

    /**
     * Holds the value of useDictionary.
     */
    private boolean useDictionary = false;

    /**
     * Holds the value of selectedDictionary.
     */
    public NSMutableDictionary<IParentChild, AttributeSecurityWrapper> selectedDictionary = null;

    /**
     * Pattern built from the current search text that matches regardless of case; replaceAll uses
     * it for highlighting, and it is null when there is no text.
     */
    private Pattern searchPattern = null;

    /**
     * Unchanged copy of the starting parents. It is the source for empty searches and switchMode,
     * the scope of category searches, and the allow list for ancestors when adminComponent is
     * false.
     */
    public NSMutableArray parentsToHold = null;
    /**
     * Last rand value accepted by isNewAjaxRequest.
     */
    private long ajaxID = 0l;
    private CVChildSelector.Mode currentMode = CVChildSelector.Mode.NAVIGATE;
    private String jqueryPath = null;
    private String qtipPath = null;

    public Locale getContentLocale() {
        return this.contentLocale;
    }

    public void setContentLocale(Locale contentLocale) {
        this.contentLocale = contentLocale;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public boolean useHeading() {
        return (heading != null && heading.length() > 0);
    }

    /** The name of the listed object (a category, user group or team) in the active locale. */
    public String parentObjectName() {
        // Requires goToChild to have set parentObject to an IParentChild; a null parentObject
        // throws here.
        return ((IParentChild) parentObject).displayName(activeLocale());
    }

    public NSArray getParents() {
        return parents;
    }

    public void setParents(NSArray parents) {
        // Only the first call, made while parents is still null, takes effect; later calls are
        // ignored even with a different array. The input is copied twice so that searches can
        // replace parents while parentsToHold keeps the original set.
        if (this.parents == null) {
            this.parents = new NSMutableArray(parents);

            this.parentsToHold = new NSMutableArray(parents);

            // cntTotal is computed from tagtype and discussion as they stand at this call; a
            // database failure leaves it at its previous value.
            try {
                if ((this.tagtype == USERGROUPS)) {
                    this.cntTotal = Tag.numberOfUserGroups(
                            this.defaultEditingContext(), this.activeSite());
                } else if (this.tagtype == CATEGORIES) {
                    if (this.discussion != null) {
                        this.cntTotal = discussion
                                .numberOfCategoriesForDiscussion(this
                                        .defaultEditingContext());
                        this.dboardGuid = this.discussion.guid();
                    } else {
                        this.cntTotal = Tag.numberOfCategories(
                                this.defaultEditingContext(), this.activeSite());
                    }
                } else if (this.tagtype == TEAMS) {
                    this.cntTotal = WorkTeam.numberOfWorkTeams(
                            this.defaultEditingContext(), this.activeSite());
                }
            } catch (CVDatabaseException e) {
            }
        }
    }

    public NSArray getUnallowedCategories() {
        return unallowedCategories;
    }

    public void setUnallowedCategories(NSArray unallowedCategories) {
        this.unallowedCategories = new NSMutableArray(unallowedCategories);
    }

    public NSMutableArray getSelectedObjects() {
        return selectedObjects;
    }

    public void setSelectedObjects(NSMutableArray selectedObjects) {
        this.selectedObjects = selectedObjects;
    }

    public NSMutableArray getRequiredTags() {
        return requiredTags;
    }

    public void setRequiredTags(NSMutableArray requiredCategories) {
        this.requiredTags = requiredCategories;
    }

    public NSArray getAllowedObjects() {
        return allowedObjects;
    }

    public void setAllowedObjects(NSArray allowedObjects) {
        this.allowedObjects = new NSMutableArray(allowedObjects);
    }

    public String getClassNameToUse() {
        return classNameToUse;
    }

    public void setClassNameToUse(String classNameToUse) {
        this.classNameToUse = classNameToUse;
    }

    public String getAvailableObjectsLabel() {
        return availableObjectsLabel;
    }

    public void setAvailableObjectsLabel(String availableObjectsLabel) {
        this.availableObjectsLabel = availableObjectsLabel;
    }

    public String getSelectedObjectsLabel() {
        return selectedObjectsLabel;
    }

    public void setSelectedObjectsLabel(String selectedObjectsLabel) {
        this.selectedObjectsLabel = selectedObjectsLabel;
    }

    public boolean getAdminComponent() {
        return adminComponent;
    }

    public void setAdminComponent(boolean adminComponent) {
        this.adminComponent = adminComponent;
    }

    public boolean singleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public boolean enableRequired() {
        return enableRequired;
    }

    public void setEnableRequired(boolean enableRequired) {
        this.enableRequired = enableRequired;
    }

    public boolean hasAvailableTags() {
        // Categories count allowedObjects, while every other tag type counts the starting parents
        // instead.
        boolean ret = (allowedObjects != null && allowedObjects.count() > 0);
        // if we are not a category
        if ((tagtype != ParentChildSelector.CATEGORIES)) {
            ret = (parentsToHold != null && parentsToHold.count() > 0);
        }
        return ret;
    }

    public boolean getUseRequiredHeading() {
        return useRequiredHeading;
    }

    public void setUseRequiredHeading(boolean useRequiredHeading) {
        this.useRequiredHeading = useRequiredHeading;
    }

    public void setRequiredCategory(Tag required) {
        this.requiredCategory = required;
    }

    public Tag getRequiredCategory() {
        return requiredCategory;
    }

    public void setJqueryPath(String jqueryPath) {
        this.jqueryPath = jqueryPath;
    }

    public String getJqueryPath() {
        return this.jqueryPath;
    }

    public void setQtipPath(String qtipPath) {
        this.qtipPath = qtipPath;
    }

    public String getQtipPath() {
        return this.qtipPath;
    }

    /**
     * HTML-escapes <code>target</code> and wraps all the occurrences of
     * <code>searchPattern</code> found in it in <code>&lt;strong&gt;</code> tags.
     * 
     * @param target
     *            The string in which the matches should be emphasized.
     * @return An HTML-escaped version of <code>target</code> with all the
     *         occurrences of <code>searchPattern</code> emphasized, or
     *         <code>target</code> HTML-escaped if there is no search pattern.
     */
    private String replaceAll(String target) {
        // The matcher runs on the raw text and each slice is escaped on its own. Match offsets
        // then line up with the unescaped string, and the added <strong> tags stay unescaped.
        // Example: "a<b" with pattern [bB] becomes "a&lt;<strong>b</strong>".
        String result = StringEscapeUtils.escapeHtml(target);
        if (searchPattern != null) {
            Matcher matcher = searchPattern.matcher(target);
            StringBuffer htmlEmphasizedTarget = new StringBuffer();
            int lastEnd = 0;
            while (matcher.find()) {
                htmlEmphasizedTarget.append(StringEscapeUtils.escapeHtml(
                        target.substring(lastEnd, matcher.start())));
                htmlEmphasizedTarget.append("<strong>")
                        .append(StringEscapeUtils.escapeHtml(matcher.group()))
                        .append("</strong>");
                lastEnd = matcher.end();
            }
            htmlEmphasizedTarget.append(StringEscapeUtils.escapeHtml(target
                    .substring(lastEnd)));
            result = htmlEmphasizedTarget.toString();
        }
        return result;
    }

    /**
     * Produces a plain-text path from the topmost shown ancestor down to the item, joined by " >
     * "; getNewHtml escapes it for the title attribute. For an admin component every ancestor is
     * shown. Otherwise the walk stops at the first ancestor that no entry of parentsToHold equals
     * or reports through isChild.
     */
    private String buildToolTip(IParentChild selectedTag) {
        String nameSeparator = " > ";
        StringBuffer toolTip = new StringBuffer();

        // Fills contentLocale from the session the first time, and the value then stays for later
        // calls.
        if (contentLocale == null) {
            contentLocale = super.cvSession().activeLocale();
        }

        ArrayList<String> tagNameHierarchy = new ArrayList<String>();
        tagNameHierarchy.add(selectedTag.displayName(contentLocale));
        IParentChild parent = selectedTag.getParent();
        boolean isParentAllowed = true;
        while (parent != null && isParentAllowed) {
            // In non-admin mode this starts false, and only a match in parentsToHold adds this
            // ancestor and lets the walk continue upward.
            isParentAllowed = adminComponent;
            if (!adminComponent) {
                Iterator<IParentChild> it = parentsToHold.iterator();
                while (it.hasNext()) {
                    IParentChild allowedParent = it.next();
                    if (allowedParent.isEqual(parent)
                            || allowedParent.isChild(parent)) {
                        tagNameHierarchy.add(parent.displayName(contentLocale));
                        isParentAllowed = true;
                        break;
                    }
                }
            } else {
                tagNameHierarchy.add(parent.displayName(contentLocale));
            }
            parent = parent.getParent();
        }

        // Names are collected leaf first and each is prepended. Example: [Leaf, Mid, Root] ends as
        // "Root > Mid > Leaf".
        for (String currentTagName : tagNameHierarchy) {
            StringBuffer partialFullName = (toolTip.length() > 0) ? new StringBuffer(
                    nameSeparator) : new StringBuffer();

            partialFullName.insert(0, currentTagName);
            toolTip.insert(0, partialFullName);
        }
        return toolTip.toString();
    }

    /**
     * Returns one or two HTML strings. The first is the full path, escaped and highlighted, joined
     * by " &gt; ". The second appears only when the path would exceed 38 visible characters: it
     * keeps the names nearest the item, cuts the first name that does not fit from its left side
     * and starts with "... ". Teams show only their own name.
     */
    private List<String> buildDisplayNames(IParentChild selectedTag) {
        int fieldWidth = 38;
        String nameSeparator = " &gt; ";
        StringBuffer fullName = new StringBuffer();
        StringBuffer shortName = new StringBuffer();
        boolean shortNameMaxLengthReached = false;
        int shortNameDisplayCharacterCount = 0;
        Locale activeLocale = super.cvSession().activeLocale();

        ArrayList<String> tagNameHierarchy = new ArrayList<String>();
        ArrayList<String> displayNames = new ArrayList<String>();

        if (this.tagtype != ParentChildSelector.TEAMS) {
            tagNameHierarchy.add(selectedTag.displayName(activeLocale));
            IParentChild parent = selectedTag.getParent();
            boolean isParentAllowed = true;
            while (parent != null && isParentAllowed) {

                isParentAllowed = adminComponent;
                if (!adminComponent) {
                    Iterator<IParentChild> it = parentsToHold.iterator();
                    while (it.hasNext()) {
                        IParentChild allowedParent = it.next();
                        if (allowedParent.isEqual(parent)
                                || allowedParent.isChild(parent)) {
                            tagNameHierarchy.add(parent
                                    .displayName(activeLocale));
                            isParentAllowed = true;
                            break;
                        }
                    }
                } else {
                    tagNameHierarchy.add(parent.displayName(activeLocale));
                }
                parent = parent.getParent();
            }
        } else {
            tagNameHierarchy.add(selectedTag.displayName(activeLocale));
        }

        for (String currentTagName : tagNameHierarchy) {
            StringBuffer partialFullName = (fullName.length() > 0) ? new StringBuffer(
                    nameSeparator) : new StringBuffer();

            partialFullName.insert(0, replaceAll(currentTagName));
            fullName.insert(0, partialFullName);

            if (!shortNameMaxLengthReached) {
                // Each kept name counts its length plus 3 for the separator as rendered. Example:
                // leaf "Alpha" fits (5 < 38) and the count becomes 8; a 40-character parent then
                // fails (48 >= 38), so only its last 30 characters are kept, giving "... <last 30>
                // &gt; Alpha".
                if (((currentTagName.length()) + shortNameDisplayCharacterCount) < fieldWidth) {
                    shortName.insert(0, partialFullName);
                    shortNameDisplayCharacterCount += (currentTagName.length() + 3);
                } else {
                    if (shortName.length() > 0) {
                        shortName.insert(0, nameSeparator);
                    }
                    // The name did not fit, so its length is at least the space left and the
                    // substring start is never negative.
                    if (shortNameDisplayCharacterCount < fieldWidth) {
                        String currentTagNameShortVersion = currentTagName
                                .substring(currentTagName.length()
                                        - (fieldWidth - shortNameDisplayCharacterCount));
                        shortName.insert(0,
                                replaceAll(currentTagNameShortVersion));
                    }
                    // Once a name is cut, no further ancestors are added to the short form.
                    shortName.insert(0, "... ");
                    shortNameMaxLengthReached = true;
                }
            }
        }
        displayNames.add(fullName.toString());
        // Callers can tell from the list size whether a shortened form exists.
        if (shortNameMaxLengthReached) {
            displayNames.add(shortName.toString());
        }
        return displayNames;
    }

    public boolean isAjaxRequest() {
        // Checks for a rand request header, whereas isNewAjaxRequest reads rand as a form value.
        return (context().request().headerForKey("rand") != null);
    }

    private boolean isNewAjaxRequest() {
        // True only when the rand form value parses as a long and differs from the last value
        // seen, which it then stores. Repeated reads of xml within one request therefore reuse the
        // cached response. A rand of 0 on the first request, or any non-numeric value, does not
        // count as new.
        boolean isAjaxRequest = false;
        String newAjaxIDAsString = context().request().stringFormValueForKey(
                "rand");
        if (newAjaxIDAsString != null) {
            try {
                long newAjaxID = Long.parseLong(newAjaxIDAsString);
                if (ajaxID != newAjaxID) {
                    ajaxID = newAjaxID;
                    isAjaxRequest = true;
                }
            } catch (NumberFormatException nfe) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Ajax ID '" + newAjaxIDAsString
                            + "' is not valid");
                }
            }
        }
        return isAjaxRequest;
    }

    /**
     * Builds a table with one row per tag, in iteration order. Each row has three spacer cells, a
     * cell with the highlighted name and its escaped path as tooltip, and a hidden disabled input
     * whose id is SEL_ plus the row index from 0 and whose value is the tag's guid. A null array
     * gives an empty table, and every tag must be an AbstractEO for the guid cast.
     */
    private String getNewHtml(NSArray<IParentChild> tags) {
        int index = 0;

        if (contentLocale == null) {
            contentLocale = super.cvSession().activeLocale();
        }
        String imageResourceURL = cvSession().applicationResourcePath_ImageURL();
        StringBuffer tagsHTML = new StringBuffer();
        tagsHTML.append("<TABLE CELLSPACING=\"0\" CELLPADDING=\"0\" WIDTH=\"100%\" BORDER=\"0\"><TBODY>");
        if (tags != null) {
            Iterator<IParentChild> it = tags.iterator();
            // Every row uses this same class.
            String csscl = "tdnormal";
            while (it.hasNext()) {
                IParentChild aTag = it.next();
                tagsHTML.append("<tr height=\"20\" class=\"" + csscl
                        + "\" onMouseDown=\"javascript:checkRow(this);\">");
                tagsHTML.append("<TD VALIGN=\"TOP\" WIDTH=\"5\"><img alt=\"\" border=\"0\" width=\"5\" src=\""
                        + imageResourceURL + "spacer.gif\"/></TD>");
                tagsHTML.append("<TD ALIGN=\"CENTER\" VALIGN=\"MIDDLE\" WIDTH=\"15\"><img alt=\"\" border=\"0\" width=\"5\" src=\""
                        + imageResourceURL + "spacer.gif\"/></TD>");
                tagsHTML.append("<TD VALIGN=\"TOP\" WIDTH=\"5\"><img alt=\"\" border=\"0\" width=\"5\" src=\""
                        + imageResourceURL + "spacer.gif\"/></TD>");
                tagsHTML.append("<TD>");
                tagsHTML.append("<span class=\"tooltip\" title=\""
                        + StringEscapeUtils.escapeHtml(buildToolTip(aTag))
                        + "\">"
                        + replaceAll(aTag.displayName(contentLocale))
                        + "</span>");
                tagsHTML.append("</TD>");

                tagsHTML.append("<TD><input id=\"SEL_" + index
                        + "\" type=\"hidden\" disabled=\"disabled\" value=\""
                        + ((AbstractEO) aTag).guid() + "\" name=\" \" /></TD>");
                tagsHTML.append("</tr>");
                index++;
            }
        }
        tagsHTML.append("</TBODY></TABLE>");
        return tagsHTML.toString();
    }

    public String getXml() {

        // Does the search work only on a new rand value; otherwise it returns the last response
        // unchanged.
        if (this.isNewAjaxRequest()) {
            StringBuffer newXML = new StringBuffer();
            try {
                String text = "";
                if (context().request().stringFormValueForKey("text") != null) {
                    // The text arrives in the text form value and is re-encoded through
                    // StringUtils before use; a missing value means an empty search.
                    text = StringUtils.stringToUTF8("UTF-8",
                            context().request().stringFormValueForKey("text"));
                }
                NSArray<IParentChild> tags = null;
                // Only create search pattern if text has changed
                if (!tbox.equals(text)) {
                    tbox = text;
                    if ((tbox != null) && (tbox.length() > 0)) {
                        String searchTextInLowerCase = tbox.toLowerCase();
                        String searchTextInUpperCase = tbox.toUpperCase();
                        StringBuffer searchRegExp = new StringBuffer();
                        // Builds one character class per input character, holding both its lower
                        // and upper case so matching ignores case. Example: "a.1" becomes
                        // [aA][\.][1], where the non-letter is escaped.
                        for (int i = 0; i < tbox.length(); i++) {
                            searchRegExp.append('[');
                            // escape characters that have a meaning inside a character class
                            if (!Character.isLetterOrDigit(searchTextInLowerCase.charAt(i))) {
                                searchRegExp.append('\\');
                            }
                            searchRegExp.append(searchTextInLowerCase
                                    .charAt(i));
                            if (searchTextInLowerCase.charAt(i) != searchTextInUpperCase
                                    .charAt(i)) {
                                searchRegExp.append(searchTextInUpperCase
                                        .charAt(i));
                            }
                            searchRegExp.append(']');
                        }
                        searchPattern = Pattern
                                .compile(searchRegExp.toString());
                    } else {
                        searchPattern = null;
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Tag Type: " + this.tagtype);
                }
                // Empty text shows the full starting list without querying.
                if ((tbox == null) || (tbox.length() == 0)) {
                    tags = parentsToHold;
                } // If there is a string to lookup

                else {
                    // The raw text is wrapped in asterisks so the fetch can match it anywhere in
                    // the name. Each query is capped at MAX_COUNT rows, and cntTotal is refreshed
                    // alongside.
                    String nameToMatch = "*" + text + "*";
                    switch (this.tagtype) {
                    case CATEGORIES:
                        // Category search is limited to children of the starting parents.
                        tags = Tag.allChildrenTagsForArrayOfParentTagsMatchingName(
                                this.defaultEditingContext(), parentsToHold,
                                nameToMatch, this.activeLocale(), this.MAX_COUNT);
                        if (discussion != null) {
                            this.cntTotal = discussion
                                    .numberOfCategoriesForDiscussion(this
                                            .defaultEditingContext());
                        } else {
                            this.cntTotal = Tag.numberOfCategories(
                                    this.defaultEditingContext(),
                                    this.activeSite());
                        }
                        break;
                    case TEAMS:
                        tags = WorkTeam.fetchTeamsForRepositoryMatchingName(
                                this.defaultEditingContext(),
                                this.activeSite(), nameToMatch,
                                this.activeLocale(), this.MAX_COUNT);

                        this.cntTotal = WorkTeam.numberOfWorkTeams(
                                this.defaultEditingContext(), this.activeSite());
                        break;
                    case USERGROUPS:
                        // With a user and a channel, the query uses the session's active user and
                        // the channel; with only a user, it uses that user; with neither, it
                        // searches all user groups of the site.
                        if (this.user != null) {
                            // if a channel is received
                            if (this.channel != null) {
                                tags = Tag
                                        .userGroupsForSiteAndContentChannelAndUserByLocalizedName(
                                                this.defaultEditingContext(),
                                                this.activeSite(),
                                                this.channel,
                                                this.activeUser(), nameToMatch,
                                                this.activeLocale(),
                                                this.MAX_COUNT);
                            } else {
                                tags = Tag.userGroupsForSiteAndUserByLocalizedName(
                                        this.defaultEditingContext(),
                                        this.activeSite(), this.user,
                                        nameToMatch, this.activeLocale(),
                                        this.MAX_COUNT);
                            }

                        } else {
                            tags = Tag.userGroupsForSiteAndLocalizedName(
                                    this.defaultEditingContext(),
                                    this.activeSite(), nameToMatch,
                                    this.activeLocale(), this.MAX_COUNT);
                        }

                        this.cntTotal = Tag.numberOfUserGroups(this
                                .defaultEditingContext(), this.activeSite());
                        break;
                    }
                }
                // The HTML is wrapped in CDATA so its markup passes through the XML response
                // without being parsed.
                newXML.append("<XML><RESPONSE><![CDATA[");
                newXML.append(getNewHtml(tags));
                newXML.append("]]></RESPONSE></XML>");

                // The results become the working list and the display group, so process can add
                // only what this search showed.
                this.parents = new NSMutableArray(tags);
                this.parentObject = null;
                if (dataDisplayGroup != null) {
                    dataDisplayGroup.setObjectArray(this.parents);
                }
            } catch (Exception e) {
                // Any failure is logged with the partial response, and that partial text becomes
                // the new xml.
                logger.error(newXML.toString(), e);
            }
            xml = newXML.toString();
            if (logger.isDebugEnabled()) {
                logger.debug("XML: " + xml);
            }
        }
        return xml;
    }

    /**
     * Discards the value; xml changes only inside getXml.
     */
    public void setXml(String xml) {
    }

    public String getSearchString() {
        // Returns tbox unless it still holds the placeholder, so the placeholder is never reported
        // as search text; the result is empty when either value is null.
        String searchString = "";
        if ((this.tbox != null) && (finalSearchString != null)) {
            if (!tbox.equals(finalSearchString)) {
                searchString = tbox;
            }
        }

        return searchString;
    }

    public String getTbox() {
        return tbox;
    }

    /**
     * Ignores the value; tbox changes only through getXml, switchMode and the constructor.
     */
    public void setTbox(String tbox) {
    }

    public int getTagtype() {
        return tagtype;
    }

    public void setTagtype(int tagtype) {
        this.tagtype = tagtype;
    }

    public String getFinalSearchString() {
        return this.finalSearchString;
    }

    /**
     * Ignores the value; the placeholder is set only by the constructor and switchMode.
     */
    public void setFinalSearchString(String finalSearchString) {
    }

    public UserInformation getUser() {
        return user;
    }

    public void setUser(UserInformation user) {
        this.user = user;
    }

    public ContentChannel getChannel() {
        return channel;
    }

    public void setChannel(ContentChannel channel) {
        this.channel = channel;
    }

    public DiscussionBoard getDiscussion() {
        return discussion;
    }

    public void setDiscussion(DiscussionBoard discussion) {
        // Marks the component as coming from a discussion board even when the board passed is
        // null.
        this.fromDiscussionBoard = true;
        this.discussion = discussion;
    }

    /**
     * Getter for property selectedDictionary.
     * 
     * @return Value of property selectedDictionary.
     */
    public NSMutableDictionary getSelectedDictionary() {
        return this.selectedDictionary;
    }

    /**
     * Setter for property selectedDictionary.
     * 
     * @param selectedDictionary
     *            New value of property selectedDictionary.
     */
    public void setSelectedDictionary(NSMutableDictionary selectedDictionary) {
        this.selectedDictionary = selectedDictionary;
        // Passing any dictionary, even null, switches process and processForm to dictionary mode.
        this.useDictionary = true;
    }

    public boolean isFromDiscussionBoard() {
        return this.fromDiscussionBoard;
    }

    public void setFromDiscussionBoard(boolean fromDiscussionBoard) {
        this.fromDiscussionBoard = fromDiscussionBoard;
    }

    public String submitouter() {
        // Returns the script that submits the outer form once after a SUBMIT action and then
        // lowers the flag, so a second call in the same response returns an empty string.
        String ret = "";
        if (submitouterform == true) {
            ret = "parent.SubmitForm('saveAction');";
            submitouterform = false;
        }
        return ret;
    }

    /**
     * Discards the value; the script is derived from submitouterform.
     */
    public void setSubmitouter(String it) {
    }

    public int getMillisDelay() {
        return MILLIS_DELAY;
    }

    public int getCntTotal() {
        return this.cntTotal;
    }

    public CVChildSelector.Mode getCurrentMode() {
        return this.currentMode;
    }
    public void setCurrentMode(CVChildSelector.Mode newCurrentMode){
        this.currentMode = newCurrentMode;
    }
    
    public void removeObject(NSNotification notification) {
        // Removes the first entry that isEqual to the deleted item from each collection that is
        // set. Each loop breaks right after removing, so iteration never continues over a list it
        // has just changed, and at most one match per collection is removed. When switchMode has
        // made parents and parentsToHold the same array, the later loop finds nothing left.
        IParentChild objectToRemove = (IParentChild) notification.object();
        
        if (this.allowedObjects != null) {
            for (IParentChild object : this.allowedObjects) {
                if (object.isEqual(objectToRemove)) {
                    this.allowedObjects.remove(object);
                    break;
                }
            }
        }
        
        if (this.parents != null) {
            for (IParentChild object : this.parents) {
                if (object.isEqual(objectToRemove)) {
                    this.parents.remove(object);
                    break;
                }
            }
        }

        if (this.parentsToHold != null) {
            for (Object element : this.parentsToHold) {
                IParentChild object = (IParentChild) element;
                if (object.isEqual(objectToRemove)) {
                    this.parentsToHold.remove(object);
                    break;
                }
            }
        }

        if (this.selectedObjects != null) {
            for (IParentChild object : this.selectedObjects) {
                if (object.isEqual(objectToRemove)) {
                    this.selectedObjects.remove(object);
                    break;
                }
            }
        }

        if (this.selectedDictionary != null) {
            // Keys are read from allKeys, and the matching key is then removed from the dictionary
            // itself.
            for (IParentChild object : this.selectedDictionary.allKeys()) {
                if (object.isEqual(objectToRemove)) {
                    this.selectedDictionary.remove(object);
                    break;
                }
            }
        }
        
        if (this.requiredTags != null) {
            for (IParentChild object : this.requiredTags) {
                if (object.isEqual(objectToRemove)) {
                    this.requiredTags.remove(object);
                    break;
                }
            }
        }
        
        if (this.unallowedCategories != null) {
            for (IParentChild object : this.unallowedCategories) {
                if (object.isEqual(objectToRemove)) {
                    this.unallowedCategories.remove(object);
                    break;
                }
            }
        }
    }

}
