package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Content;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.ContentHelper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORedirect;

/**
 * Deletes a single Content after confirmation. The destination pages come from the session keys
 * "successurl" and "errorurl".
 */
public class ContentDeleteSingle extends AdminBasePage implements IDeletableContentContainer {

	private Content content  = null;

	public ContentDeleteSingle(WOContext context)
	{
		super(context);
	}

	/**
	 * Sets the content to be deleted.
	 * @param value the 'Content' object to delete.
	 */
	public void setContentToDelete(Content value) {
		content = value;
	}

	/**
	 * Gets the 'successurl' key from the session, and if it exists and is not
	 * blank, it then creates and returns a WORedirect pointing to this url.
	 * If the url does not exist or is blank, it returns null.
	 * @return <b>null</b> if no url exists, or a WORedirect component setup
	 *         to redirect to the successurl value.
	 */
	public WOComponent successPageFromUrl() {
		WOComponent nextPage = null;
		String successUrl = (String)((CVSession)session()).objectForKey("successurl");
		if (successUrl != null && ! successUrl.trim().equals("")) {
			WORedirect redirect = new WORedirect(context());
			redirect.setUrl(successUrl);
			nextPage = redirect;
		}
		return nextPage;
	}

	/**
	 * Gets the 'errorurl' key from the session, and if it exists and is not
	 * blank, it then creates and returns a WORedirect pointing to this url.
	 * If the url does not exist or is blank, it returns null.
	 * @return <b>null</b> if no url exists, or a WORedirect component setup
	 *         to redirect to the errorurl value.
	 */
	public WOComponent errorPageFromUrl() {
		WOComponent nextPage = null;
		String errorUrl = (String)((CVSession)session()).objectForKey("errorurl");
		if (errorUrl != null && ! errorUrl.trim().equals("")) {
			WORedirect redirect = new WORedirect(context());
			redirect.setUrl(errorUrl);
			nextPage = redirect;
		}
		return nextPage;
	}

	/**
	 * Initialize, then return the delete confirmation page.
	 * @return the 'DeleteConfirmationPage' component.
	 */
	public WOComponent confirmDeletion() {
		DeleteConfirmationPage nextPage = null;

		try {
			nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
			nextPage.useDeletableContentPage(this);
			nextPage.useWrapperPage("ClearWrapper");
			// Aborting the deletion goes to the success URL, or gets no redirect when none is set.
			nextPage.useAbortDeleteRedirect(successPageFromUrl());
			nextPage.useDeleteConfirmationMessage(((CVSession)session()).getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));
		}
		catch (Throwable e) {
			// On failure the error is logged and nextPage is returned as it stands, which is null
			// if the page could not be created.
			ExceptionLogWriter.logException(e, "ContentDeleteSingle.confirmDeletion()");
		}
		return nextPage;
	}

	/**
	 * Go to the success page on success, or an error message on failure.
	 * @return the success page on success or a 'Message' component on failure.
	 */
	public WOComponent deleteAction() {
		// The default is this page. On success it is replaced by the success redirect, which is
		// null when no success URL is set.
		WOComponent nextPage = this;

		try {
			ContentHelper.deleteContentAction(this.cvSession().defaultEditingContext(), content);
			this.cvSession().defaultEditingContext().saveChanges();
			nextPage = successPageFromUrl();
		} 
        catch (CVFTPException ftpException) {
            ftpException.appendLogInfo("ContentDeleteSingle.deleteAction()." +
                                    " FTP Issue Failed to delete the resources for a content. ");
            // FTP failures are tagged with error number 7006 before logging, which sets them apart
            // from database failures.
            ftpException.setErrorNumber(7006);
			ExceptionHandler exceptionHandler = new ExceptionHandler(ftpException);
			exceptionHandler.logException(this.cvSession().defaultEditingContext());
			// A Message page is built only when no error URL is set. Its link leads to the success
			// URL. Otherwise the error URL's redirect is returned.
			nextPage = errorPageFromUrl();
			if (nextPage == null) {
				nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", ((CVSession)session()).activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("CONTENT_HOME_RETURNTEXT", ((CVSession)session()).activeLocale()), successPageFromUrl());
			}
			// The revert runs after the message is built and drops the pending deletion, so the
			// session's editing context is usable again.
			this.cvSession().defaultEditingContext().revert();
        }
		catch (CVDatabaseException dbException) {
			dbException.appendLogInfo("ContentDeleteSingle.deleteAction()");
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(this.cvSession().defaultEditingContext());
			nextPage = errorPageFromUrl();
			if (nextPage == null) {
				nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", ((CVSession)session()).activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("CONTENT_HOME_RETURNTEXT", ((CVSession)session()).activeLocale()), successPageFromUrl());
			}
			this.cvSession().defaultEditingContext().revert();
		}
		catch (Exception e) {
			CVDatabaseException dbException = new CVDatabaseException(e);
			dbException.appendLogInfo("ContentDeleteSingle.deleteAction()");
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(this.cvSession().defaultEditingContext());
			nextPage = errorPageFromUrl();
			if (nextPage == null) {
				nextPage = pageWithName("Message");
				((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONTENT_SAVE_TITLE", ((CVSession)session()).activeLocale()));
				((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
				((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("CONTENT_HOME_RETURNTEXT", ((CVSession)session()).activeLocale()), successPageFromUrl());
			}
			this.cvSession().defaultEditingContext().revert();
		}
		return nextPage;
	}
	
}
