/*
 * Lists the content channels of the active site for one usage lookup code and drives the actions a
 * user can take on them. setLookupCode, useLookupCode and useWrapper store the code and derive the
 * system, external and repository flags, which choose the resource keys for titles and links. The
 * list is fetched lazily and cached. Each action builds its next page with pageWithName,
 * configures it from currentContentChannel, and returns it. Deletion runs in two steps,
 * confirmDeletion then deleteAction. Failures are logged and turned into a Message page or a
 * generic error page that links back.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.IWrappedBasePage;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.XMLSchema;
import com.renrevia.model.utilities.logs.audit.ChannelActivityLog;
import com.renrevia.services.application.CVCachedLookupCodes;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.contentchannel.ContentChannelService;
import com.renrevia.services.wrappers.ContentChannelWrapper;
import com.renrevia.services.wrappers.EOBaseWrapper;
import com.renrevia.services.wrappers.XMLSchemaWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * Acts as the navigation form, the delete-confirmation container and the wrapped page for channel
 * lists.
 */
public class ContentChannelList extends AdminHoverListPage implements
		INavigationForm, IDeletableContentContainer, IWrappedBasePage {
	/**
	 * Stays null until the first successful fetch; after a failed fetch it stays null, so the next
	 * call tries again.
	 */
	private NSArray _channelList = null;
	private static final String _className = "ContentChannelList";

	/**
	 * Usage lookup code that filters the list; null until one of the setters runs.
	 */
	private LookupCode _code = null;

	public ContentChannelList(WOContext context) {
		super(context);
	}

	/**
	 * The wrapper is given a null owner, which prepares it for a new channel. Any exception is
	 * logged and replaced by a generic error page that links back to this list.
	 */
	public WOComponent addAction(ContentChannelWrapper wrapper) {
		WOComponent nextPage = null;

		try {
			nextPage = pageWithName("ContentChannelProperty");
			wrapper.wrapSchemaOwner(cvSession().defaultEditingContext(),
					super.activeLocale(), null);
			((ContentChannelProperty) nextPage).useWrapper(wrapper);
		} catch (Exception e) {
			ExceptionLogWriter.logException(e,
					"ContentChannelProperty.addAction()");
			nextPage = super
					.genericErrorPage(
							this,
							super
									.getLocalizedResource("CONTENTCHANNELLIST_RETURN_LINK_ERROR"));
		}
		return nextPage;
	}

	public WOComponent addChannel() {
		// The usage context carries this list's code to the property page, so the new channel gets
		// the same usage as the list it was added from.
		ContentChannelWrapper wrapper = new ContentChannelWrapper();
		wrapper.setUsageContext(_code);
		return addAction(wrapper);
	}

	/**
	 * Returns a resource key, not display text. Repository wins over external, and external over
	 * system; the result is the empty string when no flag is set.
	 */
	public String addLinkTitle() {
		String result = "";
		if (isRepository)
			result = "CONTENTCHANNELLIST_ADD_REPOSITORY_LINK";
		else if (isExternal)
			result = "CONTENTCHANNELLIST_ADD_EXTERNAL_LINK";
		else if (isSystem)
			result = "CONTENTCHANNELLIST_ADD_SYSTEM_LINK";
		return result;
	}

	/**
	 * Each permission check passes this component's name and a permission key to the security
	 * provider for the current session.
	 */
	public boolean canDeleteContentChannels() {
		return CVSecurityProvider.authorize((CVSession) session(),
				"ContentChannelList", "canDeleteContentChannels");
	}

	public boolean canManageQueries() {
		return CVSecurityProvider.authorize((CVSession) session(),
				"ContentChannelList", "canModifyContentChannelQueries");
	}

	public boolean canManageSchemas() {
		return CVSecurityProvider.authorize((CVSession) session(),
				"ContentChannelList", "canModifyContentChannelSchema");
	}

	public boolean canManageTemplates() {
		return CVSecurityProvider.authorize((CVSession) session(),
				"ContentChannelList", "canModifyContentChannelTemplates");
	}

	public boolean canModifyContentChannels() {
		return CVSecurityProvider.authorize((CVSession) session(),
				"ContentChannelList", "canModifyContentChannels");
	}

	// INavigationForm
	public WOComponent cancelAction() {
		return pageWithName("DesignHome");
	}

	/**
	 * Sorted by the active locale. A database error or any other throwable is logged and leaves
	 * the result null, so callers must handle null.
	 */
	public NSArray channelList() {
		if (_channelList == null) {
			try {
				_channelList = ContentChannel
						.sortedContentChannelForSiteAndLookupCodeByLocale(
								cvSession().defaultEditingContext(),
								super.activeSite(), _code, super.activeLocale());
			} catch (CVDatabaseException exception) {
				exception
						.appendLogInfo("ContentChannelList.channelList() Unable to fetch list of contentChannels for code: "
								+ _code);
				ExceptionLogWriter.logException(exception, exception
						.loggedInfo());
			} catch (Throwable exception) {
				ExceptionLogWriter
						.logException(
								exception,
								"ContentChannelList.channelList() Unable to fetch list of contentChannels for code: "
										+ _code);
			}
		}
		return _channelList;
	}

	// IDeletableContentContainer
	public WOComponent confirmDeletion() {
		// Keeps the channel chosen now, so the later delete acts on it even if
		// currentContentChannel is moved in the meantime.
		this.contentChannelToDelete = currentContentChannel;
		DeleteConfirmationPage nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
		// Hands this page to the confirmation page as the container to call back for the delete.
		nextPage.useDeletableContentPage(this);
		nextPage
				.useDeleteConfirmationMessage(
						super
								.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENTCHANNEL_DELETE_MSG"),
						contentChannelToDelete);
		return nextPage;
	}

	public String contentChannelName() {
		String name = null;
		if (currentContentChannel != null)
			name = currentContentChannel.name(super.activeLocale());
		return name;
	}

	/**
	 * Set only by confirmDeletion and read by deleteAction.
	 */
	public ContentChannel contentChannelToDelete = null;
	public ContentChannel currentContentChannel = null;

	/**
	 * Runs once per page instance. After the first call the guard leaves nextPage null. The list
	 * page to return to is built, and given the deleted channel's lookup code, before the delete
	 * happens. The activity log is written before the delete, and the session's cached channel
	 * list is cleared afterwards so later lists fetch again.
	 */
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		EOEditingContext ec = cvSession().defaultEditingContext();
		if (!deleteHasOccurred) {
			try {
				deleteHasOccurred = true;
				nextPage = (ContentChannelList) pageWithName("ContentChannelList");
				((ContentChannelList) nextPage)
						.setLookupCode(contentChannelToDelete.lookupCode());
				ChannelActivityLog.logDeleteChannel(contentChannelToDelete);
				ContentChannelService.deleteContentChannel(ec, super
						.activeSite(), contentChannelToDelete);
				super.cvSession().clearContentChannelListInSession();
			}// end try
			catch (Throwable thrownCondition) {
				// Discards any partial changes to the shared editing context before the error is
				// recorded, so they are not saved later by other work.
				cvSession().defaultEditingContext().revert();
				// Every failure is wrapped as a database exception with code 3003, whatever the
				// real cause.
				CVDatabaseException exception = new CVDatabaseException(
						thrownCondition, 3003);
				exception
						.appendLogInfo("ContentChannelList.deleteAction(). Failed to delete the selected ContentChannel. Values:\n"
								+ "ContentChannel: "
								+ contentChannelToDelete
								+ "\n"
								+ "Site: " + super.activeSite());
				ExceptionHandler exceptionHandler = new ExceptionHandler(
						exception);
				// Write the exception to the log file
				exceptionHandler.logException(cvSession()
						.defaultEditingContext());
				// Use the full update exception page
				nextPage = pageWithName("Message");
				// A fresh list page for the same code is the return link, so the user comes back
				// to the list the channel belonged to.
				WOComponent returnPage = (ContentChannelList) pageWithName("ContentChannelList");
				((ContentChannelList) returnPage)
						.setLookupCode(contentChannelToDelete.lookupCode());
				((Message) nextPage)
						.useHyperlinkData(
								exceptionHandler.resourceForKey(
										"PREVIOUS_PAGE_RETURNTEXT", super
												.activeLocale()), returnPage);
				((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
						"CONTENT_TYPE_DELETE_TITLE", super.activeLocale()));
				((Message) nextPage).useMessage(exceptionHandler
						.userMessage(super.activeLocale()));
			} // end catch
		} // end deleteHasOccurred
		return nextPage;
	}

	/**
	 * Set before the delete is attempted, so a failed delete also blocks a retry from this page
	 * instance.
	 */
	private boolean deleteHasOccurred = false;

	public WOComponent editAction() {
		// Created outside the try, so a failure to make the page itself is not caught here.
		WOComponent nextPage = pageWithName("ContentChannelProperty");
		try {
			ContentChannelWrapper wrapper = new ContentChannelWrapper();
			wrapper.wrapSchemaOwner(cvSession().defaultEditingContext(), super
					.activeLocale(), currentContentChannel);
			((ContentChannelProperty) nextPage).useWrapper(wrapper);
		} catch (Exception e) {
			ExceptionLogWriter.logException(e,
					"ContentChannelProperty.editAction()");
			nextPage = super
					.genericErrorPage(
							this,
							super
									.getLocalizedResource("CONTENTCHANNELLIST_RETURN_LINK_ERROR"));
		}
		return nextPage;
	}

	public WOComponent editQueries() {
		QueryList nextPage = (QueryList) pageWithName("QueryList");
		nextPage.useContentChannel(currentContentChannel);
		return nextPage;
	}

	/**
	 * The channel wrapper remembers this page as the page to return to. The response schema owned
	 * by the channel is loaded into an XML schema wrapper, and its root attribute wrapper is
	 * shared by the channel wrapper and the attribute list page.
	 */
	public WOComponent editSchemaAction() {
		WOComponent nextPage = null;

		try {
			nextPage = pageWithName("SchemaAttributeList");
			ContentChannelWrapper wrapper = new ContentChannelWrapper();
			wrapper.wrapSchemaOwner(super.defaultEditingContext(), super
					.activeLocale(), currentContentChannel);
			wrapper.setPreviousPageName("ContentChannelList");
			XMLSchemaWrapper selectedSchemaWrapper = new XMLSchemaWrapper();
			selectedSchemaWrapper.setSchemaOwnerWrapper(wrapper);
			
			selectedSchemaWrapper.setSchemaType(selectedSchemaWrapper
					.schemaType());

			// Finds the schema whose type is the cached response-schema code and whose owner is
			// the current channel.
			XMLSchema schema = XMLSchema.schemaWithTypeAndOwner(super
					.defaultEditingContext(), CVCachedLookupCodes
					.responseSchemaCode(super.cvSession()),
					currentContentChannel);

			selectedSchemaWrapper.useSchemaForAttributes(super
					.defaultEditingContext(), super.activeLocale(), schema);

			wrapper.setRootAttributeWrapper(selectedSchemaWrapper
					.rootSchemaWrapper());

			((SchemaAttributeList) nextPage)
					.useRootWrapper(selectedSchemaWrapper.rootSchemaWrapper());
			((SchemaAttributeList) nextPage)
					.useContentChannelWrapper(wrapper);
		} catch (CVDatabaseException exception) {
			exception
					.appendLogInfo("ContentChannelList.editSchemaAction(). Failed to generate Wrappers for editing Schema attributes");
			ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
			exceptionHandler.logException(super.defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useHyperlinkData(exceptionHandler
					.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super
							.activeLocale()), this);
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
					"CONTENT_TYPE_ISSUE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super
					.activeLocale()));
			// The revert comes after logging, so the failed wrapper work does not stay in the
			// editing context.
			super.defaultEditingContext().revert();
		} catch (Throwable thrownCondition) {
			// Any other throwable is wrapped as a database exception, so it goes through the same
			// logging and message path.
			CVDatabaseException exception = new CVDatabaseException(
					thrownCondition);
			exception
					.appendLogInfo("ContentChannelList.editSchemaAction(). Failed to generate Wrappers for editing Schema attributes");
			ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
			exceptionHandler.logException(super.defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message) nextPage).useHyperlinkData(exceptionHandler
					.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super
							.activeLocale()), this);
			((Message) nextPage).useTitle(exceptionHandler.resourceForKey(
					"CONTENT_TYPE_ISSUE_TITLE", super.activeLocale()));
			((Message) nextPage).useMessage(exceptionHandler.userMessage(super
					.activeLocale()));
			super.defaultEditingContext().revert();
		}
		return nextPage;
	}

	public WOComponent editTemplates() {
		WOComponent nextPage = pageWithName("StylesheetList");
		// set contentChannel on StylesheetList page
		((StylesheetList) nextPage)
				.useSelectedContentChannel(currentContentChannel);
		return nextPage;
	}

	public WOComponent editWorkflowAction() {
		WOComponent nextPage = pageWithName("ChannelWorkflowList");
		((ChannelWorkflowList) nextPage).useWorkflow(currentContentChannel
				.workflow());
		return nextPage;
	}

	/**
	 * These three flags are derived only in setLookupCode; at most one is set unless the
	 * application codes are the same object.
	 */
	public boolean isExternal = false;
	public boolean isRepository = false;
	public boolean isSystem = false;
	/**
	 * Set by launchPageRefPage and presumably read by the page template to open the page list
	 * window.
	 */
	public boolean launchPageListWindow = false;

	public void launchPageRefPage() {
		launchPageListWindow = true;
	}

	private NSArray pagesForPopup = null;

	// INavigationForm
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
				nextPage = cancelAction();
			} else if (actionChoice.trim().toUpperCase().equals("ADDCHANNEL")) {
				nextPage = addChannel();
			} else if (actionChoice.trim().toUpperCase().equals("DELETEACTION")) {
				nextPage = deleteAction();
			}
			else if (actionChoice.trim().toUpperCase().equalsIgnoreCase("generateChannelTemplate")) {
				nextPage=generateChannelTemplate();
			}
		}
		return nextPage;
	}

	public String sectionHeader() {
		// Calls channelList, so showing the header also triggers the lazy fetch.
		return super.sectionHeadingTitleWithCount(sectionTitle(), channelList());
	}

	public String sectionTitle() {
		String result = "";
		if (isRepository)
			result = "CONTENTCHANNELLIST_REPOSITORY_CHANNELS";
		else if (isExternal)
			result = "CONTENTCHANNELLIST_EXTERNAL_SECTION";
		else if (isSystem)
			result = "CONTENTCHANNELLIST_SYSTEM_CHANNEL_LABEL";
		return result;
	}

	public void setLookupCode(LookupCode value) {
		_code = value;
		// Codes are compared by reference to those fetched in the session's default editing
		// context. The cached list is not cleared here, so set the code before channelList is
		// first called.
		isSystem = (_code == LookupCode.applicationSystemCode(cvSession()
				.defaultEditingContext()));
		isExternal = (_code == LookupCode.applicationExternalCode(cvSession()
				.defaultEditingContext()));
		isRepository = (_code == LookupCode.applicationSiteCode(cvSession()
				.defaultEditingContext()));
	}

	public void usePagesForPopup(NSArray pageList) {
		pagesForPopup = pageList;
	}
	/**
	 * Creates destination files for each channel, then a menu over the whole list, then copies the
	 * template files to the destination server. Returns null when the list could not be fetched.
	 * Each failure type is logged and shown with its own message key.
	 */
	public WOComponent generateChannelTemplate()
	{
		WOComponent nextPage=null;
		try
		{
			NSArray<ContentChannel> channelList=channelList();
			if(channelList!=null)
			{	
				// A single template object, built from the session, gathers output for all
				// channels before the menu and copy steps.
				ExampleTemplate template=new ExampleTemplate((CVSession)session());
				int channelListCount=channelList.count();
			
				for(int i=0;i<channelListCount;i++)
				{
					ContentChannel channel=channelList.objectAtIndex(i);
					template.createDestinationFiles(channel);
				}
				template.generateMenu(channelList);
				template.copyCASTemplateFilesToDestinationServer();
				nextPage=pageWithName("Message");
				((Message)nextPage).useHyperlinkData(super.getLocalizedResource("CONTENTCHANNELLIST_GENERATETEMPLATE_RETURN_TO_LIST"), this);
				((Message)nextPage).useTitle(super.getLocalizedResource("CONTENTCHANNELLIST_GENERATETEMPLATE_TITLE"));
				((Message)nextPage).useMessage(super.getLocalizedResource("CONTENTCHANNELLIST_GENERATETEMPLATE_MESSAGE"));
			}
		}
		catch(CVSystemException sysException)
		{
			// A system exception is treated here as the site having no destination path set up.
			sysException.appendLogInfo("ContentChannelList.generateChannelTemplate(). There is no destination path set up for site: "+super.activeSite());
			ExceptionHandler exceptionHandler=new ExceptionHandler(sysException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage=pageWithName("Message");
			((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_CHANNEL_TEMPLATE_GENERATION", super.activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.resourceForKey("CONTENT_CHANNEL_NO_DESTINATION_SERVER", super.activeLocale()));
		}
		catch(CVFTPException ftpException)
		{
			// A failure while copying to the destination server shows the FTP error message.
			ftpException.appendLogInfo("ContentChannelList.generateChannelTemplate(). ftp server failed for site"+super.activeSite());
			ExceptionHandler exceptionHandler=new ExceptionHandler(ftpException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage=pageWithName("Message");
			((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_CHANNEL_TEMPLATE_GENERATION", super.activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.resourceForKey("CONTENT_CHANNEL_FTP_ERROR", super.activeLocale()));
		}
		catch(CVIOException ioException)
		{
			ioException.appendLogInfo("ContentChannelList.generateChannelTemplate(). There was an io problem tying to read files from the server fro site"+super.activeSite());
			ExceptionHandler exceptionHandler=new ExceptionHandler(ioException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage=pageWithName("Message");
			((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_CHANNEL_TEMPLATE_GENERATION", super.activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.resourceForKey("CONTENT_CHANNEL_IO_ERROR", super.activeLocale()));
		}
		catch(Throwable exception)
		{
			// Any other throwable is wrapped so it gets logged and shown through the same handler
			// path with the general error message.
			CVException ex=new CVException(exception);
			ex.appendLogInfo("ContentChannelList.generateChannelTemplate(). An exception occurred while trying to generate example templates for site"+super.activeSite());
			ExceptionHandler exceptionHandler=new ExceptionHandler(ex);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage=pageWithName("Message");
			((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT", super.activeLocale()), this);
			((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_CHANNEL_TEMPLATE_GENERATION", super.activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.resourceForKey("CONTENT_CHANNEL_TEMPLATE_GENERAL_ERROR", super.activeLocale()));
		}
		return nextPage;
	}
	public boolean showGenerateTemplateLink()
	{
		return false;
	}

	// For IWrappedBasePage
	@Override
	public void useWrapper(EOBaseWrapper value) {
		// Only a content channel wrapper supplies a code; any other wrapper is ignored and the
		// current code stays.
		if (value instanceof com.renrevia.services.wrappers.ContentChannelWrapper) {
			_code = ((ContentChannelWrapper) value).usageContext();
			setLookupCode(_code);
		}
	}

	/**
	 * Same effect as setLookupCode; the field is also assigned directly before that call.
	 */
	public void useLookupCode(LookupCode code) {
		_code = code;
		setLookupCode(code);
	}
	
	public WOComponent goToPreviewUrls() 
    {
    	ChannelPreviewUrl nextPage = (ChannelPreviewUrl) pageWithName("ChannelPreviewUrl");
    	nextPage.useChannel( this.currentContentChannel );    	
    	nextPage.useLookupCode(_code);
        return nextPage;
    }
	
	// Regenerates the channel's content XML files in a background thread and shows its progress
	public WOComponent regenerateContentXmlFiles() 
	{
		ProgressComponent nextPage = (ProgressComponent) pageWithName("ProgressComponent");
		Message donePage = (Message) pageWithName("Message");	
		// The thread gets the channel and locale guids rather than the objects, together with the
		// staging and live connection info.
		ChannelXmlCreationThread thread = new ChannelXmlCreationThread(this.currentContentChannel.guid(), super.activeLocale().guid());	
		thread.setServerConnectionInfo(cvSession().stagingConnectionInfo(), cvSession().liveConnectionInfo()); 
		thread.setSuccessPage(this);
		thread.setProgressComponent(nextPage);
		thread.setNextPageComponent(donePage);
		// The error page is built now, on the request thread, with a link back to this list.
		thread.setErrorPage(super.genericErrorPage(this, super.getLocalizedResource("CONTENTCHANNELLIST_GENERATE_XML_ERROR_MESSAGE")));
		nextPage.useThread(thread);
		nextPage.setWrapperPage ( "ClearWrapper");
		nextPage.setPageTitle ( super.getLocalizedResource("CHANNELXMLCREATIONTHREAD_PAGE_TITLE") );		
		// Starts only after the thread and progress page are fully configured; the progress page
		// is returned at once while the work runs.
		ThreadPool.execute(thread);
		return nextPage;
	}
}
