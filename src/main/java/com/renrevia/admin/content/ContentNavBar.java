/*
 * Serves the content channel navigation bar in the admin area: for the channel in aContentChannel
 * it decides which buttons show and builds the next page for the add, find, tasks and list
 * actions. Permission checks pass super users, admins, support and site admins at once; other
 * users are checked against the channel's view or modify rights for the active user. The actions
 * create or reuse a ContentWrapper tied to the channel and hand it to the next page through
 * useWrapper. Most methods dereference aContentChannel, so it must be set before they run.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVCachedLookupCodes;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentNavBar extends AdminListPage {

	/**
	 * Wrapper handed to the find, tasks and list pages, created lazily by those actions or by
	 * initWrapper and then reused, so settings made by one action stay on it for the next.
	 */
	protected ContentWrapper contentWrapper;
	/**
	 * Channel every button and action works on; it must be set before the permission checks or
	 * actions are called.
	 */
	public ContentChannel aContentChannel;
	private NSArray _contentChannelArray = null;
	protected NSArray contentChannels = null;
	protected boolean restrictLocale = true;
	/**
	 * Filled on the first successful call of responseSchemaCode and kept for the life of the
	 * component.
	 */
	private LookupCode _responseSchemaCode = null;
	/**
	 * Holds only the latest fetch, because workflowStepsForActiveUser clears it on every call.
	 */
	private NSArray _workflowSteps = null;

	public ContentNavBar(WOContext context) {
		super(context);
	}

	/**
	 * Clears the channel list stored in the session before asking for the allowed channels, so the
	 * answer is not read from an earlier stored list.
	 */
	public NSArray contentChannelList() {
		super.cvSession().clearContentChannelListInSession();

		return super.cvSession().allowedToViewContentChannelsForActiveUser();
	}

	/**
	 * Any failure is logged and an empty string returned, so the bar still renders without the
	 * name.
	 */
	public String contentChannelName() {
		String localizedContentChannelName = "";
		try {
			localizedContentChannelName = aContentChannel.name(super
					.activeLocale());
		} catch (Throwable exception) {
			ExceptionLogWriter
					.logException(
							exception,
							"ContentNavBar.contentChannelName() problem fetching contentchannel name for  object: "
									+ aContentChannel);
		}
		return localizedContentChannelName;
	}

	/**
	 * Privileged session roles pass without asking the channel; otherwise the channel decides
	 * whether the active user may modify it. Database and other errors are logged and give false.
	 */
	public boolean canEditContent() {
		boolean result = false;
		try {
			result = super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()
					|| aContentChannel.userCanModify(super.activeUser());
		} catch (CVDatabaseException dbException) {
			dbException.appendLogInfo("ContentNavBar.canDeleteContent()");
			ExceptionLogWriter.logException(dbException, dbException
					.loggedInfo());
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "ContentNavBar.canDeleteContent()");
		}
		return result;
	}

	/**
	 * Caches the lookup code after the first successful fetch; on a database error the field stays
	 * null, the message is annotated and the exception rethrown, so the next call tries again.
	 */
	private LookupCode responseSchemaCode() throws CVDatabaseException {
		if (_responseSchemaCode == null) {
			try {
				_responseSchemaCode = CVCachedLookupCodes
						.responseSchemaCode(super.cvSession());
			} catch (CVDatabaseException dbException) {
				dbException
						.appendLogInfo("ContentNavBar.responseSchemaCode() unable to fetch: RESPONSE SCHEMA LOOKUP CODE");
				throw dbException;
			}
		}
		return _responseSchemaCode;
	}

	/**
	 * Points contentWrapper at the channel's RESPONSE root schema and the active locale. Any
	 * failure, including a channel with no root attribute, is wrapped in a CVSystemException and
	 * thrown to the caller.
	 */
	public void initWrapper() throws CVSystemException {
		try {
			contentWrapper = new ContentWrapper();
			contentWrapper.setSchemaOwner(aContentChannel);

			XMLSchemaAttribute rootSA = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(), "RESPONSE", aContentChannel);
			contentWrapper.setXMLSchema(rootSA.schema());
			contentWrapper.setLocale(super.activeLocale());
		} catch (Throwable thrownCondition) {
			CVSystemException exception = new CVSystemException(thrownCondition);
			exception.appendLogInfo("ContentNavBar.initWrapper() unable to set default values to contentWrapper fofr contentchannel " + aContentChannel);
			throw exception;
		}
	}

	/**
	 * Privileged roles always see the search button; other users need view rights on the channel,
	 * and a failed check counts as no rights.
	 */
	public boolean showSearchButton() {
		return ((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin()
				|| hasViewPrivilege();
	}

	/**
	 * Same rule as the search button, but with modify rights instead of view rights.
	 */
	public boolean showCreateButton() {
		boolean result = false;
		result = ((CVSession) session()).isSuperUserOrAdminOrSupportOrSiteAdmin()
				|| hasModifyPrivilege();
		return result;
	}

	/**
	 * Exceptions from the channel check are logged and read as false.
	 */
	private boolean hasViewPrivilege() {
		boolean value = false;
		try {
			value = aContentChannel.userCanView(((CVSession) session()).activeUser());
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "ContentNavBar.hasViewPrivilege()");
		}
		return value;
	}

	private boolean hasModifyPrivilege() {
		boolean value = false;
		try {
			value = aContentChannel.userCanModify(((CVSession) session()).activeUser());
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "ContentNavBar.hasModifyPrivilege()");
		}
		return value;
	}

	/**
	 * Builds a new XML document for the channel's RESPONSE schema and opens it in XMLForm. With no
	 * root attribute the form receives a bare wrapper; if an exception is thrown first, it is
	 * logged and the form is returned without a wrapper.
	 */
	public WOComponent addAction() {
		WOComponent nextPage = pageWithName("XMLForm");

		try {
			ContentWrapper wrapperToUse = new ContentWrapper();

			XMLSchemaAttribute rootSA = XMLSchemaAttribute
					.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(), "RESPONSE", aContentChannel);
			if (rootSA != null) {
				// The root element is named by the attribute's system value, and that element goes
				// to initXmlForAttribute before the wrapper gets the schema, document, owner and
				// the channel's workflow.
				Document doc = DOMHelper.createDocumentWithRoot(rootSA.systemValue(), true);
				Element rootElement = doc.getDocumentElement();
				wrapperToUse.initXmlForAttribute(rootSA, rootElement);
				wrapperToUse.setXMLSchema(rootSA.schema());
				wrapperToUse.setDocument(doc);
				wrapperToUse.setSchemaOwner(aContentChannel);
				wrapperToUse.setWorkflow(aContentChannel.workflow());
			}

			((XMLForm) nextPage).useWrapper(wrapperToUse);
			// Records in the session under AddContentClicked that the form was opened by this add
			// action.
			cvSession().setObjectForKey(new Boolean(true),
					"AddContentClicked");
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "ContentNavBar.composeAction()");
		}
		return nextPage;
	}

	/**
	 * Reuses contentWrapper when one exists, so earlier settings carry over, and only repoints its
	 * owner at the current channel.
	 */
	public WOComponent findAction() {
		WOComponent nextPage = pageWithName("ContentFind");

		if (contentWrapper == null) {
			contentWrapper = new ContentWrapper();
		}

		contentWrapper.setSchemaOwner(aContentChannel);

		((ContentFind) nextPage).useWrapper(contentWrapper);

		return nextPage;
	}

	// Utility methods for tasks
	private NSArray allowedSitesForActiveUser() {
		// Null on any failure; tasksRecords treats null the same as an empty list.
		NSArray _siteArray = null;
		try {
			_siteArray = super.cvSession().allowedSitesForActiveUser();
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception,
					"ContentNavBar.allowedSitesForActiveUser()");
		}
		return _siteArray;
	}

	public NSArray workflowStepsForActiveUser() {
		// Clearing the field first means the check below always passes, so the user's workflow
		// steps are fetched anew on every call; a failure is logged and gives null.
		_workflowSteps = null;
		if (_workflowSteps == null) {
			try {
				_workflowSteps = super.activeUser().workflowStepsForUser();
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception,
						"ContentNavBar.workflowStepsForActiveUser()");
			}
		}
		return _workflowSteps;
	}

	/**
	 * Task list: content texts of this channel in the active locale, limited to the active user's
	 * sites and workflow steps. Returns null, not an empty array, when the user has no sites or no
	 * steps.
	 */
	public NSArray tasksRecords() throws CVDatabaseException {
		NSArray results = null;
		try {
			NSArray allowedSites = allowedSitesForActiveUser();
			if (allowedSites != null && allowedSites.count() > 0) {
				// Each call of workflowStepsForActiveUser fetches again, so this condition and the
				// query can fetch up to three times.
				if ((workflowStepsForActiveUser() != null)
						&& (workflowStepsForActiveUser().count() > 0)) {
					results = ContentText
							.contentTextsForContentChannelAndSitesAndLocale(
									aContentChannel, allowedSites,
									super.activeLocale(), super
											.defaultEditingContext(), false,
									true, workflowStepsForActiveUser(), true);
				}
			}
		} catch (CVDatabaseException dbException) {
			dbException
					.appendLogInfo("ContentNavBar.tasksRecords() unable to fetch content for"
							+ aContentChannel);
			// Logs through ExceptionHandler with the session's editing context, then rethrows so
			// tasksAction can show its own error page.
			ExceptionHandler exceptionHandler = new ExceptionHandler(
					dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			throw dbException;
		}
		return results;
	}

	/**
	 * Shows the user's tasks in ContentSearchResults under the tasks title key, with days in queue
	 * shown. A database failure gives a Message page with a localized title and message and a link
	 * back to ApplicationHome.
	 */
	public WOComponent tasksAction() {
		WOComponent nextPage = null;
		try {
			NSArray results = tasksRecords();
			if (contentWrapper == null)
				contentWrapper = new ContentWrapper();
			contentWrapper.setSchemaOwner(aContentChannel);
			// Results may be null here when the user has no sites or no workflow steps.
			contentWrapper.setContentSearchResults(results, false);
			contentWrapper
					.setPageResourceSelectorTitle("CONTENTSEARCHRESULTS_TASKS_LABEL");
			contentWrapper.setShowDaysInQueue(true);
			nextPage = pageWithName("ContentSearchResults");
			((ContentSearchResults) nextPage).useWrapper(contentWrapper);
		} catch (CVDatabaseException dbException) {
			dbException
					.appendLogInfo("ContentNavBar.tasksAction() unable to fetch content for"
							+ aContentChannel);
			ExceptionHandler exceptionHandler = new ExceptionHandler(
					dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
					"GENERAL_ERROR_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler
					.userMessage(super.activeLocale()));
			((Message) nextPage).useHyperlinkData(exceptionHandler
					.resourceForKey("BACK_TO_ADMIN_HOME", super
							.activeLocale()), "ApplicationHome");
		}
		return nextPage;
	}

	/**
	 * Opens ContentSearchResults for the channel with no preset results; the page's document
	 * filter then decides what is shown and which page is finally returned.
	 */
	public WOComponent listAction() {
		WOComponent nextPage = null;

		try {
			Locale localeToUse = super.activeLocale();
			// A locale stored in the session under CONTENT_DISPLAY_LOCALE overrides the active
			// locale for this list.
			if(super.cvSession().objectForKey("CONTENT_DISPLAY_LOCALE") != null) {
				localeToUse = (Locale) super.cvSession().objectForKey("CONTENT_DISPLAY_LOCALE");
			}
			if (super.cvSession().objectForKey("LAST_FILTER_APPLIED") != null) {
				Integer selectedDocFilter = (Integer) super.cvSession().objectForKey("LAST_FILTER_APPLIED");
				// A stored filter value of 100 or more is reset to 0 before the results page
				// applies its filter; for example 150 becomes 0 while 7 is kept.
				if(selectedDocFilter.intValue() >= 100) {
					super.cvSession().setObjectForKey(new Integer(0),"LAST_FILTER_APPLIED");
				}
			}
			NSArray results = null;

			if (contentWrapper == null) {
				contentWrapper = new ContentWrapper();
			}

			nextPage = pageWithName("ContentSearchResults");
			contentWrapper.setSchemaOwner(aContentChannel);
			contentWrapper.setContentSearchResults(results, false);

			((ContentSearchResults) nextPage).selectedLocale = localeToUse;
			((ContentSearchResults) nextPage).useWrapper(contentWrapper);
			// give the filter a chance to do things before displaying the page
			nextPage = ((ContentSearchResults) nextPage).applyDocumentFilter();
		} catch (Exception e) {
			// Any failure, including a failed cast of a session value, is logged and the generic
			// error page shown.
			logger.error(e, e);
			return super.genericErrorPage(this);
		}
		return nextPage;
	}
}
