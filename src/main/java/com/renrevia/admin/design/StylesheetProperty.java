/*
 * Lets an admin edit the properties of one stylesheet in a content channel, and create a new one.
 * useStylesheetWithContentChannel prepares the page: it sets the stylesheet and channel, the super
 * type code, the channel's first schema and the schema attribute list. When no stylesheet is given
 * it creates an unsaved Stylesheet and sets isNew. For a stylesheet with no resources,
 * localizedResources builds one unsaved StylesheetResource per available site locale and also keys
 * each one by locale in _newResourceDict. processForm routes to saveAction, which validates,
 * inserts the new objects when isNew, normalises the reference key and saves, or on any thrown
 * error logs it, reverts and returns a Message page.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Stylesheet;
import com.renrevia.model.StylesheetResource;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.delegate.StylesheetDelegate;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

public class StylesheetProperty extends AdminListPage implements INavigationForm
{
    /**
     * Serves both as the class name for the security check in canModifyStylesheet and as the
     * prefix of log labels.
     */
    private static final String _className = "StylesheetProperty";
    public ContentChannel      channel;
    /**
     * Nothing in this class assigns it; stylesheetTypeDisplayName reads it and yields an empty
     * string while it is null.
     */
    public LookupCode          currentStylesheetType = null;
    /**
     * Fetched from StylesheetDelegate when the page is prepared, then set as the stylesheet's
     * super type on every save.
     */
    public LookupCode          currentSuperTypeCode  = null;
    public XMLSchemaAttribute  aSchemaAttribute;

    /**
     * Set by validateData on any failure and reset at its start; the boolean validateData returns
     * does not read it.
     */
    public boolean             pageError             = false;
    public boolean             schemaError           = false;

    /**
     * The channel's first schema; setSchemaAttributeList reads its type, and saveAction links it
     * as xmlSchema for new stylesheets.
     */
    public XMLSchema           selectedSchema        = null;
    public Stylesheet          stylesheet;
    public String              stylesheetNameErrorMsgResource;
    public boolean             stylesheetNameHadError           = false;
    public String              stylesheetResourceNameErrMsg;
    public boolean             stylesheetResourceNameError      = false;
    public String              stylesheetResourceXslErrMsg;

    public boolean             stylesheetResourceXslError       = false;
    public String              refKeyErrorMsg;
    public boolean             refKeyNameHadError               = false;
    public StylesheetResource  resource;
    /**
     * Cache for localizedResources, where null means not loaded yet; once it is non-null, later
     * calls return it unchanged.
     */
    private NSArray            _resources                       = null;
    /**
     * Maps each Locale to the unsaved resource built for it, and is only created when the
     * stylesheet has no resources; saveAction inserts its values for new stylesheets.
     */
    private NSMutableDictionary _newResourceDict                 = null;
    /**
     * Edited reference key: copied from an existing stylesheet on setup, checked by validateData
     * and normalised in saveAction before it is stored.
     */
    public String              refKey                = null;

    /**
     * True only after a Stylesheet is created in useStylesheetWithContentChannel; it selects the
     * insert path in saveAction and the resource source in validateData.
     */
    private boolean           isNew                 = false;

    public StylesheetProperty(WOContext context) {
        super(context);
    }

    /**
     * Asks CVSecurityProvider whether the current session may perform "canModifyStylesheet" under
     * this class name.
     */
    public boolean canModifyStylesheet() {
        return CVSecurityProvider.authorize((CVSession) session(), _className, "canModifyStylesheet");
    }

    /**
     * Logic to handle cancel action. Returns user to the stylesheetList page.
     * 
     * @return com.webobjects.appserver.WOComponent
     */
    public com.webobjects.appserver.WOComponent cancelAction() {
        WOComponent nextPage = null;

        // Nothing is saved or reverted; the list page opens on this page's channel.
        nextPage = pageWithName("StylesheetList");
        ((StylesheetList) nextPage).useSelectedContentChannel(channel);
        return nextPage;
    }

    public String localeLabel() {
        // Builds the locale's description, a space and the localized label text; it is an empty
        // string when no resource is current.
        StringBuffer sb = new StringBuffer();

        if (resource != null) {
            sb.append(resource.locale().localeDesc());
            sb.append(" ");
            sb.append(((CVSession) session()).getLocalizedResource("STYLESHEETPROPERTY_LOCALE_LABEL"));
        }
        return sb.toString();
    }

    public NSArray localizedResources() {
        Locale locale = null;
        StylesheetResource ss = null;

        if (_resources == null) {
            try {
                if (stylesheet != null) {
                    _resources = stylesheet.stylesheetResources();
                    // A stylesheet without resources gets blank resources instead, one per
                    // available locale: with two locales, two StylesheetResources are made, each
                    // with its locale set, held both in the returned array and in
                    // _newResourceDict.
                    if (_resources == null || _resources.count() == 0) {
                        NSArray locales = ((CVSession) session()).activeSite().availableLocales();
                        NSMutableArray temp = new NSMutableArray();
                        if (locales != null) {
                            _newResourceDict = new NSMutableDictionary();
                            for (int i = 0; i < locales.count(); i++) {
                                locale = (Locale) locales.objectAtIndex(i);
                                // Null locales are skipped, so the dictionary never gets a null
                                // key.
                                if (locale != null) {
                                    ss = new StylesheetResource();
                                    ss.setLocale(locale);
                                    temp.addObject(ss);
                                    _newResourceDict.setObjectForKey(ss, locale);
                                }
                            }
                            _resources = temp;
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are only logged; the method then returns whatever _resources holds, which
                // may be null.
                ExceptionLogWriter.logException(e, _className + ".localizedResources()");
            }
        }
        return _resources;
    }

    /**
     * Processes the raw form from the end-user.
     *
     * @param actionChoice  A raw string representing a user-choice, such as a menu-item selected.
     * @return  a Component to be displayed in the web-browser.
     */
    public com.webobjects.appserver.WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;

        if (actionChoice != null) {
            // The match ignores case and surrounding whitespace, so " saveAction " selects save; a
            // null or unmatched choice returns null.
            if (actionChoice.trim().toUpperCase().equalsIgnoreCase("SAVEACTION")) {
                nextPage = saveAction();
            } else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("CANCELACTION")) {
                nextPage = cancelAction();
            }
        }
        return nextPage;
    }

    public boolean requiresTranslation() {
        boolean result = false;

        // Only the exact value "Y" counts as needing translation.
        if (resource.needsTranslation().equals("Y")) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * This method would be called from the UI to save the Stylesheet
     *
     * @return     the next page to display, or null if validation failed
     */
    public WOComponent saveAction() {
        WOComponent nextPage = null;
        EOEditingContext editingContext = cvSession().defaultEditingContext();
        Locale locale = ((CVSession) session()).activeLocale();

        try {
            // A failed validation returns null, which in WebObjects redisplays this page with the
            // error flags set.
            if (validateData()) {
                if (stylesheet != null) {
                    // Only a new stylesheet is inserted and linked to the session's active locale
                    // and site, the super type code and the selected schema.
                    if (isNew) {
                        cvSession().defaultEditingContext().insertObject(stylesheet);

                        stylesheet.addObjectToBothSidesOfRelationshipWithKey(((CVSession) session()).activeLocale(),
                                      "locale");

                        stylesheet.addObjectToBothSidesOfRelationshipWithKey(((CVSession) session()).activeSite(),
                                      "site");

                        stylesheet.addObjectToBothSidesOfRelationshipWithKey(currentSuperTypeCode, "superTypeCode");
                        stylesheet.addObjectToBothSidesOfRelationshipWithKey(selectedSchema, "xmlSchema");

                        // Walks the keys from last to first; each pending resource is inserted,
                        // flagged "Y" for translation and linked to its locale and, as owner, to
                        // the new stylesheet.
                        NSArray allKeys = this._newResourceDict.allKeys();
                        for (int i = allKeys.count(); i > 0;) {
                            Locale key = (Locale) allKeys.objectAtIndex(--i);
                            StylesheetResource newResource = (StylesheetResource) this._newResourceDict
                                .objectForKey(key);

                            this.cvSession().defaultEditingContext().insertObject(newResource);
                            newResource.setNeedsTranslation("Y");
                            newResource.addObjectToBothSidesOfRelationshipWithKey(key, "locale");
                            newResource.addObjectToBothSidesOfRelationshipWithKey(this.stylesheet, "ownerStylesheet");

                        }
                    }
                    // Applied on every save, new or existing, not just at creation.
                    stylesheet.setSuperTypeCode(currentSuperTypeCode);
                    if (refKey != null) {
                    	// Example: " my key " becomes "MY_KEY", which then passes through
                    	// stringWithOnlyLettersOrDigits with "_"; validateData checked the key
                    	// before this normalisation.
                    	refKey = refKey.trim().toUpperCase().replace(' ', '_');
                        refKey = StringUtils.stringWithOnlyLettersOrDigits(refKey, "_");
                    }                   
                    stylesheet.setReferenceKey(refKey);
                    // One saveChanges commits the stylesheet, its relationships and any new
                    // resources together.
                    editingContext.saveChanges();
                    // Cleared so that a later successful save does not insert the same objects
                    // again. A failed save is reverted and keeps it set.
                    isNew = false;
                    localizedResources();
                    // Now take the user back to the StylesheetList page.
                    nextPage = pageWithName("StylesheetList");
                    ((StylesheetList) nextPage).useSelectedContentChannel(channel);
                }
            } else {
                nextPage = null;
            }
        } catch (Throwable thrownCondition) {

            // Notify and log this error message.
            CVDatabaseException dbException = new CVDatabaseException(thrownCondition, 3100);
            // The log records error code 3100 with the stylesheet and the active locale.
            dbException.appendLogInfo(_className + ".saveChanges(). Error saving the stylesheet. "
                    + "\nValues: Stylesheet:" + this.stylesheet + "; Locale: " + locale);

            // The handler logs through the editing context and supplies the localized title and
            // user message; the Message page's link returns to this page.
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
            exceptionHandler.logException(editingContext);

            // Set up the next page...
            nextPage = pageWithName("Message");
            ((Message) nextPage).useTitle(exceptionHandler.resourceForKey("STYLESHEET_SAVE_TITLE", locale));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(locale));
            ((Message) nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", locale),
                                                  this);
            // Reverting discards the pending inserts and relationship changes, so the shared
            // session editing context does not carry the failed state into later saves.
            editingContext.revert();

        }
        return nextPage;
    }

    public String schemaAttributeName() {
        // The current attribute's name, localized for the session's active locale.
        return aSchemaAttribute.name(((CVSession) session()).activeLocale());
    }

    /**
     * Stores the boolean as "Y" or "N" on the current resource, the inverse of
     * requiresTranslation.
     */
    public void setRequiresTranslation(boolean val) {
        if (val) {
            resource.setNeedsTranslation("Y");
        } else {
            resource.setNeedsTranslation("N");
        }
    }

    public void setSchemaAttributeList() {
        try {
            // Fills the inherited display group with the channel's schema attributes in hierarchy
            // order, chosen by the selected schema's type system value; on an exception, such as a
            // null schema, the error is logged and the group is left unchanged.
            this.dataDisplayGroup.setObjectArray(XMLSchema.hierarchicallyOrderedSchemaAttributesForSchemaOwnerAndSchemaType(
                this.cvSession().defaultEditingContext(), this.channel, this.selectedSchema
                    .schemaType().systemValue()));
        } catch (Exception e) {
            ExceptionLogWriter.logException(e, _className + ".setSchemaAttributeList()");
        }
    }

    public String stylesheetTypeDisplayName() {
        String name = null;

        if (currentStylesheetType != null) {
            name = currentStylesheetType.name(((CVSession) session()).activeLocale());
        }
        // An empty string when there is no type or no localized name.
        return (name != null ? name : "");
    }

    /**
     * Obtain an array of different stylesheet types which are available.
     *
     * @return com.webobjects.foundation.NSArray
     */
    public NSArray stylesheetTypes() {
        NSArray types = null;

        try {
            // Superusers get all stylesheet codes and other users only the non-system ones; on a
            // database failure this logs and returns null.
            if (((CVSession) session()).isSuperUser()) {
                types = StylesheetDelegate.allStylesheetCodes(this.cvSession().defaultEditingContext(),
                        ((CVSession) session()).activeLocale());
            } else {
                types = StylesheetDelegate.nonSystemStylesheetCodes(this.cvSession().defaultEditingContext(),
                        ((CVSession) session()).activeLocale());
            }
        } catch (CVDatabaseException dbException) {
            dbException.appendLogInfo(_className + ".stylesheetTypes(). "
                    + "Lookup code fetch for stylesheet type drop menu failed.");
            ExceptionHandler.logException(dbException);
        }

        return types;
    }

    /**
     * Make the stylesheet and its content channel available to this page. A new stylesheet is created when none is
     * given.
     *
     * @param styleVal  The stylesheet for which specific properties are to be managed.
     */
    public void useStylesheetWithContentChannel(Stylesheet styleVal, ContentChannel channelVal) {
        try {

            this.stylesheet = styleVal;
            this.channel = channelVal;
            this.currentSuperTypeCode = StylesheetDelegate.heterogeneousStylesheetSuperTypeCode(this.cvSession()
                    .defaultEditingContext());
            // With a null channel, or one with no schemas, this throws; the catch logs it, and the
            // attribute list and new-stylesheet steps after it are skipped.
            this.selectedSchema = this.channel.xmlSchemas().objectAtIndex(0);
            this.setSchemaAttributeList();
            // A null stylesheet with a channel present leads to creation; otherwise the existing
            // reference key is loaded for editing.
            if (this.stylesheet == null && this.channel != null) {
                this.stylesheet = new Stylesheet();
                isNew = true;
            } else {
                refKey = stylesheet.referenceKey();
            }

        } catch (Exception e) {
            ExceptionLogWriter.logException(e, "Stylesheetproperty.useStylesheetWithContentChannel()");
        }
    }

    /**
     * Checks in order that the reference key is present, that no other stylesheet uses it, and
     * that every resource has a name and XSL content; it returns true only when all four flags are
     * false.
     */
    private boolean validateData() throws CVDatabaseException {
        EOEditingContext editingContext = cvSession().defaultEditingContext();

        // The flags are reset so that a failure from an earlier submit does not persist.
        stylesheetNameHadError = false;
        pageError = false;

        if ((refKey == null) || (refKey.equals(""))) {
            refKeyNameHadError = true;
            pageError = true;
            refKeyErrorMsg = "STYLESHEETPROPERTY_REFERENCEKEY_ERROR";
        } else {
            refKeyNameHadError = false;
        }

        // The duplicate lookup uses the edited refKey. It is scoped to channel, active locale and
        // active site, and any match other than this stylesheet counts as an error.
        Stylesheet existingSheet = Stylesheet
            .stylesheetWithNameAndContentChannel(editingContext, refKey, channel,
                                                 ((CVSession) session()).activeLocale(),
                                                 ((CVSession) session()).activeSite());

        // The comparison is by identity, so finding the stylesheet being edited is not a
        // duplicate.
        if (existingSheet != null && existingSheet != stylesheet) {
            stylesheetNameErrorMsgResource = "STYLESHEETPROPERTY_NAME_ERROR";
            stylesheetNameHadError = true;
            pageError = true;
        } else {
            stylesheetNameHadError = false;
        }

        // New stylesheets are checked through the pending per-locale resources, existing ones
        // through the stylesheet's stored resources rather than the cache.
        NSArray resources = isNew ? localizedResources() : stylesheet.stylesheetResources();
        StylesheetResource temp = null;

        // The two resource flags start false and are set when any non-null resource fails.
        stylesheetResourceNameError = false;
        stylesheetResourceXslError = false;
        if (resources != null) {
            for (int i = 0; i < resources.count(); i++) {
                temp = (StylesheetResource) resources.objectAtIndex(i);

                if (temp != null) {
                    // Example: with two resources where only the second has a blank name, the name
                    // flag is set and the XSL flag stays false unless some resource's xml is
                    // empty.
                    if ((temp.name() == null) || (temp.name().equals(""))) {
                        stylesheetResourceNameError = true;
                        pageError = true;
                        stylesheetResourceNameErrMsg = "STYLESHEETPROPERTY_RESOURCE_NAME_ERROR_MSG";
                    }

                    if ((temp.xml() == null) || (temp.xml().equals(""))) {
                        stylesheetResourceXslError = true;
                        pageError = true;
                        stylesheetResourceXslErrMsg = "STYLESHEETPROPERTY_RESOURCE_XSL_ERROR_MSG";
                    }
                }
            }
        }

        // pageError is not part of the result; only the four specific flags decide it.
        return ((stylesheetNameHadError == false && stylesheetResourceXslError == false && stylesheetResourceNameError == false && refKeyNameHadError == false));
    }
}
