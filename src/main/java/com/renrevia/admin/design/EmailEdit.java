package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.AbstractLocaleResource;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Event;
import com.renrevia.model.EventResource;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCategory;
import com.renrevia.model.LookupCode;
import com.renrevia.model.LookupCodeResource;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.util.Hashtable;

import org.w3c.dom.Document;

/**
 *
 * This page is used for editing and creating a new event.  On the EmailManagement page
 * when createEvent is pressed, this page appears.  On EmailManagement when a link to
 * an existing event is pressed, this page will appear in an editing mode.
 */
public class EmailEdit extends AdminBasePage implements INavigationForm
{
	/**
	 * Used as the prefix of every log message from this page and as the resource name checked by
	 * canEditEvent, so renaming it changes the security lookup.
	 */
	private static final String _className =  "EmailEdit";
	/**
	 * Stays null until useEvent or newEvent runs, and every locale accessor dereferences it, so
	 * one of those must be called before the page renders.
	 */
	private Event _event = null;	//this event is the one currently being acted on by this page.
	//Either created or set via the useEvent method which is executed ahead of this page being pushed.
	public LookupCode _code = null;
	/**
	 * Set when no stored event exists for the code in the active site, or by newEvent; saveAction
	 * then inserts _event and links it to _code and the active site.
	 */
	private boolean _isNew = false; // boolean used to determine if we're editing or creating a new event.
	/**
	 * Only newEvent sets this; saveAction then also inserts _code and attaches it to the event
	 * email category. Editing an existing code leaves it false, so the code is never inserted a
	 * second time.
	 */
	public boolean isCreateEvent = false;
    /**
     * Set only after a commit succeeds; later calls to saveAction skip all database work and just
     * return the EmailManagement page.
     */
    private boolean _alreadySaved = false;

	//this represents the root content element
	public XMLSchemaAttribute rootSchemaAttribute = null;
	/**
	 * Copied from _code in useEvent and written back to _code on save only when the user is a
	 * super user.
	 */
	public String systemValue = null;


	/**
	 * Filled on the first successful fetch; if the fetch fails it stays null and the next call
	 * tries again.
	 */
	private NSArray _availableLocales = null;       //The locales that the site defines.
	public Locale locale;   								// current locale being displayed during selection repetition.

    // These hashtables cache the Document objects, the EventResources and the LookupCodeResources by Locale
    // They are used for accessing information for the event for all the locales avaialable on the site
    private Hashtable _docTable = new Hashtable();
    /**
     * Both tables are keyed by Locale. saveAction reads the entry for every available locale, so
     * each locale must have been visited through the accessors below before saving.
     */
    private Hashtable _resourceTable = new Hashtable();
    private Hashtable _lookupCodeTable = new Hashtable();

    /**
     * EmailEdit Constructor.
     * @param ctx The WOContext object.
     */
    public EmailEdit(WOContext ctx)
	{
		super(ctx);
	}

    /**
     * The key component method that configures the EmailEdit page for
     * editing one specific event. The event for the given lookup code and the
     * active site is fetched; if none exists a new event is prepared.
     *
     * The preceeding page sets the event in this page.
     * @param value An LookupCode object.
     * @throws CVDatabaseException
     */
    public void useEvent(LookupCode value) throws CVDatabaseException
	{
		_code = value;
		final String _methodName = "useEvent";
		try
		{
			// The event is looked up for this code and the active site together; the same code can
			// also have events in other sites.
			_event = Event.eventWithLookupCode(cvSession().defaultEditingContext(), _code,
					((CVSession) session()).activeSite());		//get the event with the lookupCode and the site.
			systemValue = _code.systemValue();
			//if the event is not in the database nothing will be found. Create a new event and setup the bookkeeping info.
			if (_event == null)
			{
				// The code already exists, so only the event is new; isCreateEvent stays false and
				// saveAction inserts just the event.
				_isNew = true;
				//create an event
				_event = new Event();
			}
		}
		catch (CVDatabaseException dbException)
		{
			// Database exceptions keep their type and gain context; anything else is wrapped, so
			// callers only ever see CVDatabaseException.
			dbException.appendLogInfo(_className + "." + _methodName + "(). Problem getting the event for lookupCode " + _code
						+ " in site :" + ((CVSession) session()).activeSite());
			throw dbException;
        }
        catch (Throwable throwCondition)
		{
			CVDatabaseException exception = new CVDatabaseException(throwCondition);
			exception.appendLogInfo(_className + "." + _methodName
							+ "().  Problem getting the event for lookupCode " + _code
							 + " in site :" + ((CVSession) session()).activeSite());
			throw exception;
		}
	}

	// *** eventName *** LookupCode name for a given locale.
	public void setEventName(String value)
    {
    	// The getter and setter share one cached resource per locale, so a name typed for one
    	// locale is shown again on the next render and is the object saved later.
    	LookupCodeResource localizedResource = (LookupCodeResource)_lookupCodeTable.get(locale);
    	if (localizedResource == null) {
            localizedResource = (LookupCodeResource)_code.resourceInstanceForLocale(locale);
            _lookupCodeTable.put(locale, localizedResource);
    	}
    	localizedResource.setName(value);
    } //method

	public String eventName()
    {

    	String localizedName = null;
        LookupCodeResource localizedResource = (LookupCodeResource)_lookupCodeTable.get(locale);
		if (localizedResource == null) {
            localizedResource = (LookupCodeResource)_code.resourceInstanceForLocale(locale);
            _lookupCodeTable.put(locale, localizedResource);
		}
		localizedName = localizedResource.name();
		return localizedName;
	}

	/**
	 * True only when the stored flag is exactly "Y"; a null flag or any other value reads as
	 * false.
	 */
	public boolean requiresTranslation()
    {
        boolean result = false;
    	EventResource eventResource = (EventResource)_resourceTable.get(locale);
        if (eventResource == null) {
            eventResource = (EventResource)_event.resourceInstanceForLocale(locale);
            _resourceTable.put(locale, eventResource);
        }
        if (eventResource != null && eventResource.needsTranslation() != null && eventResource.needsTranslation().equals("Y")) {
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    // *** event.needsTranslation *** (Y= event needs translation; N = Event doesn't need translaiton.
    /**
     * This method sets the needs translation flag of the event resource
     * for the current locale.
     * @param val A boolean value which (true) indicates that the event needs translation and (false) does not.
     */
    public void setRequiresTranslation(boolean val)
    {
        // find the event resource for the current locale
        EventResource eventResource = (EventResource)_resourceTable.get(locale);
        // get the event resource related to the current locale
        if (eventResource == null) {
            eventResource = (EventResource)_event.resourceInstanceForLocale(locale);
            _resourceTable.put(locale, eventResource);
        }

        // The flag is stored as the string "Y" or "N", which requiresTranslation compares against.
        if (val == true)
        	eventResource.setNeedsTranslation("Y");
        else
        	eventResource.setNeedsTranslation("N");
   	}

    // *** availableLocales ***
    /**
     * Make the NSArray of locales that the site defines
     * and expose it in a backtrackable fashion.
     * @return The NSArray of locales.
     */
	public NSArray availableLocales()
	{
		if (_availableLocales == null)
		{
			try
			{
				_availableLocales = ((CVSession) session()).activeSite().availableLocales();
			}
			catch (Throwable exception)
			{
				ExceptionLogWriter.logException(exception,
					_className + ".availableLocales()"
					+ " unable to fetch availableLocales for Site: "
					+ ((CVSession) session()).activeSite());
			}
		}
		return _availableLocales;
	}

	public boolean canEditEvent()
	{
		// Permission is checked by this page's class name together with the action name.
		return CVSecurityProvider.authorize((CVSession)session(), _className, "canEditEvent");
	}

    /**
     * This method is setup for creating a new event.
     * The EmailEdit page is pushed and the info needed to create a new event
     * is setup.
     *
     * Set the values for _code and _event, _isNew and isCreateEvent
     */
    public void newEvent()
	{
		// _isNew makes saveAction insert the event; isCreateEvent makes it insert the lookup code
		// and attach it to its category as well.
		_isNew = true;
		isCreateEvent = true;
		//create the new lookup code.
		_code = new LookupCode();
		//create the new event.
		_event = new Event();
	}

    /**
     * Main method which populates the <docTable>. This based on the resources
     * set with the relationship from the <event> and based on the <locale>
     * @return The Document object associated with the <event> for the specified <locale>
     */
    public Document localizedDoc()
	{
		// the document is built on demand, either empty or from the stored xml of the resource
		Document doc = (Document) _docTable.get(locale);
		// Built once per locale and cached; edits are made to this cached Document, which
		// saveAction serializes back into the resource.
		if (doc == null) {
			try {
				EventResource eventResource = (EventResource) _event.resourceInstanceForLocale(locale);
				// Replaces any resource stored earlier for this locale, so the resource that
				// saveAction writes is the one this document was read from.
				_resourceTable.put(locale, eventResource);

				// A resource with no stored xml gets a new document whose root element is named by
				// the schema root's system value.
				if (eventResource.xml() == null) // No data has been previously set.
					doc = DOMHelper.createDocumentWithRoot(root().systemValue(), true);
				else
					doc = DOMHelper.stringToDocument(eventResource.xml(), true);
				_docTable.put(locale, doc);
			}
			catch (Throwable exception) {
				// On failure the error is logged and null is returned; nothing is cached for the
				// locale, so the next call tries again.
				ExceptionLogWriter.logException(exception,
					_className + ".localizedDoc()"
					+ " unable to set document for site : "
					+ ((CVSession) session()).activeSite() + " and locale: " + locale);
			}
		}
		return doc;
	}

	// *** schema root ***
    /**
     * Gets the rootSchemaAttribute from which the code can pull schema properties
     *
     * @return The root XMLSchemaAttribute for this page
     */
    public XMLSchemaAttribute root()
	{
		// The root of the RESPONSE schema owned by the email content channel, fetched once. On
		// failure it is logged and null is returned, and the next call retries.
		if (rootSchemaAttribute == null) {
			try {
                rootSchemaAttribute = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(),
                    "RESPONSE", ContentChannel.email(cvSession().defaultEditingContext()));
			}
			catch (Throwable thrownCondition) {
				CVXMLException exception = new CVXMLException(thrownCondition);
				exception.appendLogInfo(_className + ".root()"
					+ " Failed to fetch the root XMLSchemaAttribute for contentChannel:");
				thrownCondition.printStackTrace();
				ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
	            exceptionHandler.logException(cvSession().defaultEditingContext());
			}
		}
		return rootSchemaAttribute;
	}

    // *** saveAction ***
    /**
     * Saves all of the editing changes that were made to the event into the db. This is
     * used for both createEvent and edit actions.
     * @return The WOComponent navigated to, which is the EmailManagement page.
     */
    public WOComponent saveAction()
    {
    	final String _methodName = "saveAction";
    	WOComponent nextPage = null;

        // A second submit after a successful save does no database work.
        if (_alreadySaved) {
            nextPage = pageWithName("EmailManagement");
        }
        else {
            // update the <event> and the <eventResources>

            try {
                // A new code must be inserted and linked to the event email category before the
                // event is linked to it below.
                if (isCreateEvent) {
                    // Set up all appropriate bookkeeping info.

                    cvSession().defaultEditingContext().insertObject(_code);
                    // Add the new lookupCode to the Event Category

                    _code.addObjectToBothSidesOfRelationshipWithKey(
                        LookupCategory.eventEmailCategory(cvSession().defaultEditingContext()),
                        "lookupCategory");
                }

                // Only super users may change the system value; the lookup code resources are
                // likewise persisted only for them.
                if (((CVSession)session()).isSuperUser())
                   	_code.setSystemValue(systemValue);

                if (_isNew || _event == null) {
                    // If we are creating a brand new event
                    cvSession().defaultEditingContext().insertObject(_event);
                    _event.addObjectToBothSidesOfRelationshipWithKey(_code, "eventType");
                    _event.addObjectToBothSidesOfRelationshipWithKey(((CVSession)session()).activeSite(), "site");
                }

                // Make sure that each resource corresponding to the currently available locales for the site is transfered to the
                // document .xml attribute, set in the EventResource record, and persisted to the database.
				for (int i=availableLocales().count();i>0;) {
					// Walks the locales from last to first; with 3 locales the indexes are 2, 1,
					// 0. Each locale is expected to have an entry in both _resourceTable and
					// _docTable.
					Locale localeForSave = (Locale) availableLocales().objectAtIndex(--i);
			    	EventResource eventResource = (EventResource) _resourceTable.get(localeForSave);

                    // A resource with no event has not been inserted yet. It is inserted, linked
                    // to its locale and the event, and named from the code's name in that locale.
                    if (eventResource.event() == null) {
                        // This is a new record, or one that has not yet been added to the ec
                        cvSession().defaultEditingContext().insertObject(eventResource);
                        eventResource.addObjectToBothSidesOfRelationshipWithKey(localeForSave, AbstractLocaleResource.localeKey());
                        eventResource.addObjectToBothSidesOfRelationshipWithKey(_event, EventResource.eventKey());
                        eventResource.setName(_code.name(localeForSave));
                    }
                    // Every locale's cached document is written back, even if it was not edited,
                    // without an XML declaration.
                    eventResource.setXml(DOMHelper.printOmitXMLDeclaration((Document)_docTable.get(localeForSave)));

                    if (((CVSession)session()).isSuperUser()) {
                    	// Persist resource data if the existing user is a super user.
                    	LookupCodeResource lookupCodeResource = (LookupCodeResource) _lookupCodeTable.get(localeForSave);

                    	// A code resource with no lookup code is new and is inserted and linked
                    	// the same way as event resources.
                    	if (lookupCodeResource.lookupCode() == null) {
                    		cvSession().defaultEditingContext().insertObject(lookupCodeResource);
                    		lookupCodeResource.addObjectToBothSidesOfRelationshipWithKey(localeForSave, AbstractLocaleResource.localeKey());
                    		lookupCodeResource.addObjectToBothSidesOfRelationshipWithKey(_code, LookupCodeResource.lookupCodeKey());
                    	}
                    }
                }

                // Commit the changes.
                cvSession().defaultEditingContext().saveChanges();
                // Set only after the commit succeeds, so a failed save can be submitted again.
                _alreadySaved = true;
                nextPage = pageWithName("EmailManagement");
            }
            catch (CVDatabaseException dbException) {
                dbException.appendLogInfo(_className + "." + _methodName
                    + "(). Problem saving event " + _event + " in locale "
                    + ((CVSession) session()).activeLocale());
                ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
                exceptionHandler.logException(cvSession().defaultEditingContext());
                // Discards every uncommitted change in the shared default editing context,
                // including the inserts made above.
                cvSession().defaultEditingContext().revert();
                nextPage = pageWithName("Message");
                ((Message) nextPage).useTitle(
                    exceptionHandler.resourceForKey("EMAILEDIT_SAVEACTION_TITLE",
                        ((CVSession) session()).activeLocale()));
                ((Message) nextPage).useMessage(exceptionHandler.userMessage(
                    ((CVSession) session()).activeLocale()));
                ((Message) nextPage).useHyperlinkData(
                    exceptionHandler.resourceForKey("EMAILEDIT_SAVEACTION_BACKTEXT",
                        ((CVSession) session()).activeLocale()),
                        "EmailManagement");
            }
            catch (Throwable thrownCondition) {
                // Any other failure is wrapped so it gets the same logging, rollback and message
                // page as a database error.
                CVDatabaseException exception = new CVDatabaseException(
                    thrownCondition);
                exception.appendLogInfo(_className + "." + _methodName
                    + "(). Problem saving the event  " + _event
                    + " in locale "
                    + ((CVSession) session()).activeLocale());
                ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
                exceptionHandler.logException(cvSession().defaultEditingContext());
                cvSession().defaultEditingContext().revert();
                nextPage = pageWithName("Message");
                ((Message) nextPage).useTitle(
                    exceptionHandler.resourceForKey("EMAILEDIT_SAVEACTION_TITLE",
                        ((CVSession) session()).activeLocale()));
                ((Message) nextPage).useMessage(exceptionHandler.userMessage(
                    ((CVSession) session()).activeLocale()));
                ((Message) nextPage).useHyperlinkData(
                    exceptionHandler.resourceForKey("EMAILEDIT_SAVEACTION_BACKTEXT",
                        ((CVSession) session()).activeLocale()),
                        "EmailManagement");
            }
        }

        return nextPage;
    }

    // *** cancelChanges ***
    /**
     * Will not save any of the current editing changes made to the event and
     * will navigate to the EmailManagement page.
     * @return The WOComponent navigated to, which is the EmailManagement page.
     */
    public WOComponent cancelChanges()
	{
		WOComponent nextPage = pageWithName("EmailManagement");
		return nextPage;
	}

    // *** processForm ***
    /**
     * Processes the submit buttons on the page and
     * hands the action off to the appropriate
     * method.
     * @param actionChoice A String identifying which button was pressed.
     * @return The WOComponent navigated to.
     */
    public WOComponent processForm(String actionChoice)
	{
		WOComponent nextPage = null;
		if (actionChoice != null) {
			// Button names are trimmed and compared without regard to case; a null or unknown
			// choice returns null.
			if (actionChoice.trim().toUpperCase().equals("SAVEACTION")) {
                nextPage = saveAction();
			}
			else if (actionChoice.trim().toUpperCase().equals("CANCELCHANGES")) {
				nextPage = cancelChanges();
			}
		}

		return nextPage;
	}
}
