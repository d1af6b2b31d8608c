package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Event;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.util.Hashtable;

/**
 * This page displays the list of e-mails (i.e. events).
 * From an e-mail listed on this page, the EmailEdit page for the e-mail
 * may be accessed and modified. A new e-mail may also be created
 * through the EmailEdit page.
 */
public class EmailManagement  extends AdminHoverListPage implements INavigationForm,
    IDeletableContentContainer
{

	/**
	 * The event object is used in a componentized <webobject name="WebObjectRepeatObject"/>.
	 * This object holds information about the name of the event (email)
	 * object.
	 */
	public LookupCode event = null;

    /**
     * Holds the event that the user has selected.
     */
    public LookupCode selectedEvent = null;

    /**
     * Holds an NSArray of all of the events (emails)
     */
    private NSArray _eventList = null;

    /**
     * Caches localized names per lookup code for the life of this page.
     */
    private Hashtable _nameTable = null;

    /**
     * The code chosen for deletion, set when confirmation is requested.
     */
    private LookupCode emailToDelete = null;

	/**
	 * Constructor for the EmailManagement page.
	 * @param context The WOContext object.
	 */
	public EmailManagement(WOContext context)
	{
		super(context);
		_nameTable = new Hashtable();
    // The list is fetched once here; eventList caches it, so later calls return the same array.
    dataDisplayGroup.setObjectArray(eventList());
	}

  public String sectionHeadingTitle()
  {
    // The heading count uses the same cached list as the display group.
    return super.sectionHeadingTitleWithCount("EMAILMANAGEMENT_EMAIL_SECTIONHEADING", eventList());
  }
  
	/**
	 * Method which returns the specific name of the event (email). Different than fetching the name of
   * an lookup code. In this case this method fetches the name for the code which also is an event
   * and reachable from an event.
   * @return String which contains the localized event name
	 */
	public String eventName()
	{

		// A null name is never cached, so a code with no name in the active locale is fetched
		// again on every render.
		String eventLocalizedName = (String)_nameTable.get(event);
		if (eventLocalizedName == null)
		{
			try
			{
				// With no current repetition item the method returns null.
				if (event != null)
				{
					eventLocalizedName = event.name(((CVSession) session()).activeLocale());
					_nameTable.put(event, eventLocalizedName);
				}
			}
			catch (Throwable throwCondition)
			{
				CVDatabaseException exception = new CVDatabaseException(throwCondition);
				exception.appendLogInfo("EmailManagement.eventName()"
					+ ". Problem fetching the name for lookup code: " + event);

				ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
	            exceptionHandler.logException(cvSession().defaultEditingContext());
			}
		}
		return eventLocalizedName;
	}

	/**
	 * An NSArray which holds all of the events (emails)
     * @return NSArray of all events for lookUpCodes associated with Category E-mail
	 */
	public NSArray eventList()
	{
		// On failure the field stays null and the next call retries; haveEvents reads the field
		// directly and then reports no events.
		if (_eventList == null)
		{
			try
			{
				_eventList = LookupCode.allEventEmailCodes(cvSession().defaultEditingContext(),
					((CVSession) session()).activeLocale());
			}
			catch (CVDatabaseException dbException)
			{
				dbException.appendLogInfo("EmailManagement.eventList()"
					+ ". Problem fetching the list of all lookup code events");

				ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
	            exceptionHandler.logException(cvSession().defaultEditingContext());
			}
			catch (Throwable throwCondition)
			{
				CVDatabaseException exception = new CVDatabaseException(throwCondition);
				exception.appendLogInfo("EmailManagement.eventList()"
					+ ". Problem fetching the list of all lookup code events");
				ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
	            exceptionHandler.logException(cvSession().defaultEditingContext());
			}
		}
		return _eventList;
	}

    /**
     * Action Method which pushes the EmailEdit page onto the stack and configures
     * it with the event that has been chosen from the current list of events
     * shown on this page.
     * @return The WOComponent navigated to, which is the EmailEdit page.
     */
    public WOComponent editEvent()
    {
    	final String _methodName = "editEvent";

    	WOComponent nextPage = null;
		try
		{
			// If useEvent fails, the Message page is returned in place of EmailEdit.
			nextPage = (EmailEdit) pageWithName("EmailEdit");
        	((EmailEdit) nextPage).useEvent(event);
		}
		catch (CVDatabaseException dbException)
		{
			dbException.appendLogInfo("EmailManagement." + _methodName + "(). Problem getting the event for lookupCode " +
				event + " in site :" + ((CVSession) session()).activeSite());
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
            exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(
                exceptionHandler.resourceForKey("EMAILMANAGEMENT_EDIT_TITLE",
                ((CVSession) session()).activeLocale()));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(
            ((CVSession) session()).activeLocale()));

            ((Message) nextPage).useHyperlinkData(
                exceptionHandler.resourceForKey("EMAILMANAGEMENT_SAVEACTION_BACKTEXT",
                    ((CVSession) session()).activeLocale()), "EmailManagement");
        }
		catch (Throwable throwCondition)
		{
			CVDatabaseException exception = new CVDatabaseException(throwCondition);
			exception.appendLogInfo("EmailManagement." + _methodName + "(). Problem getting the event for lookupCode " +
				event + " in site :" + ((CVSession) session()).activeSite());
			ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
            exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(
                exceptionHandler.resourceForKey("EMAILMANAGEMENT_EDIT_TITLE",
                ((CVSession) session()).activeLocale()));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(
            ((CVSession) session()).activeLocale()));
            ((Message) nextPage).useHyperlinkData(
                exceptionHandler.resourceForKey("EMAILMANAGEMENT_SAVEACTION_BACKTEXT",
                    ((CVSession) session()).activeLocale()), "EmailManagement");

        }
        return nextPage;
    }

    // *** confirmDeletion ***
    /**
     * This method pushes the DeleteConfirmationPage onto the stack to confirm the
     * action of deleting the Event corresponding to that lookup code selected from the list
     * of e-mails. The Event delete action is confirmed in the <varname>deleteAction</varname>
     * method.
     * @return The WOComponent navigated to, which is the DeleteConfirmationPage.
     */
    public WOComponent confirmDeletion()
    {
        // DeleteConfirmationPage gets this page as its container and calls back into deleteAction
        // once the user confirms.
        emailToDelete = event;

        DeleteConfirmationPage nextPage = null;
        nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
        nextPage.useDeletableContentPage(this);
        nextPage.useDeleteConfirmationMessage(
            ((CVSession)session()).getLocalizedResource("EMAILMANAGEMENT_DELETE_MSG"));

        return nextPage;
    }

    // *** deleteAction ***
	/**
      * Action method that is invoked from <varname>DeleteConfirmationPage</varname>
      * to delete a Event.
      * @return The WOComponent navigated to, which is the EmailManagement page.
      */
    public WOComponent deleteAction()
    {
    	final String _methodName = "deleteAction";
		WOComponent nextPage = null;
		try
		{
            // Every event for the code, in any site, is deleted before the code itself, so no
            // event is left pointing at a deleted code.
            NSArray availableEvents = Event.allEventsForLookupCode(
                cvSession().defaultEditingContext(), emailToDelete); // Get all the events associated with the LookUpCode

            // Walks the events from last to first, and each one is prepared for deletion before it
            // is removed.
            for (int i=availableEvents.count();i>0;) {
				Event eventToDelete = (Event) availableEvents.objectAtIndex(--i);
                eventToDelete.prepareForDeletion();
                cvSession().defaultEditingContext().deleteObject(eventToDelete);
            }

            // When everything is deleted, get rid of the code
            emailToDelete.prepareForDeletion();
			cvSession().defaultEditingContext().deleteObject(emailToDelete);
			// One commit applies all the event deletions and the code deletion together.
			cvSession().defaultEditingContext().saveChanges();
			nextPage = pageWithName("EmailManagement");
		}
		catch (CVDatabaseException dbException)
		{
			dbException.appendLogInfo("EmailManagement." + _methodName + "(). Problem deleting the event for lookupCode " +
				event + " in site :" + ((CVSession) session()).activeSite());
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
            exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(
                exceptionHandler.resourceForKey("EMAILMANAGEMENT_DELETEACTION_TITLE",
					((CVSession) session()).activeLocale()));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(
				((CVSession) session()).activeLocale()));
			((Message) nextPage).useHyperlinkData(
                exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT",
					((CVSession) session()).activeLocale()),
					"EmailManagement");
			cvSession().defaultEditingContext().revert();
			cvSession().defaultEditingContext().invalidateAllObjects();
        }
		catch (Throwable thrownCondition)
		{
			CVSystemException exception = new CVSystemException(thrownCondition);
	        exception.appendLogInfo("EmailManagement." + _methodName
	                + "() Problem deleting event for lookupCode: "
	                + event);
			ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
            exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useHyperlinkData(
                exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT",
					((CVSession) session()).activeLocale()),
					"EmailManagement");
			((Message) nextPage).useTitle(
                exceptionHandler.resourceForKey("EMAILMANAGEMENT_DELETEACTION_TITLE",
                ((CVSession) session()).activeLocale()));
            ((Message) nextPage).useMessage(exceptionHandler.userMessage(
        		((CVSession) session()).activeLocale()));
			// Drops the pending deletions from the shared editing context and invalidates its
			// objects so they are fetched again.
			cvSession().defaultEditingContext().revert();
			cvSession().defaultEditingContext().invalidateAllObjects();
		}

        return nextPage;
    }

    /**
     * Action Method which pushes the EmailEdit page onto the stack and configures
     * it for the creation of a new event.
     * @return The WOComponent navigated to, which is the EmailEdit page.
     */
    public WOComponent createEvent()
	{
		// newEvent must run before the page renders so its event and code are not null.
		EmailEdit nextPage = (EmailEdit) pageWithName("EmailEdit");
        // Prepare the page for creating a new event.
        nextPage .newEvent();
        return nextPage;
    }

    /**
     * Action Method that will navigate back to the DesignHome page.
     * No changes are considered or saved.
     * @return The WOComponent navigated to, which is the DesignHome page.
     */
    public WOComponent cancelChanges()
	{
		WOComponent nextPage = pageWithName("DesignHome");
		return nextPage;
	}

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

		if(actionChoice != null)
		{
            // Button names are trimmed and compared without regard to case; a null or unknown
            // choice returns null.
            if (actionChoice.trim().toUpperCase().equals("CREATEEVENT"))
            nextPage = createEvent();
			else if (actionChoice.trim().toUpperCase().equals("CANCELCHANGES"))
			nextPage = cancelChanges();
		}

		return nextPage;
	}


  /**
   * Determine if there are Events to be listed
   * @return <code>True</code> if the list of lookup codes is not null and has a count
   * greater than 0. Otherwise <code>False</code>.
   */
  public boolean haveEvents()
  {
    boolean haveEvents = true;
    // Reads the cached field without fetching, so a list that was never loaded or failed to load
    // counts as empty.
    if ( (_eventList == null) || (_eventList.count() == 0) ) {
      haveEvents = false;
      }
    return haveEvents;
  } //method

} //class
