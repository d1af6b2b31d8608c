/*
 * Serves the admin page that lists either newsletters or channel alerts and lets the user add,
 * edit, send, delete and view logs for them. initValues picks the mode, the resource keys and the
 * permission flags, then loads the list into the inherited display group. The list and its heading
 * are cached in fields and cleared after a successful delete so the next render queries and counts
 * again. Row actions work on currentNewsLetter, the row being acted on, while checked rows gather
 * in _selectedObjects until deleteAction removes them. Sending builds a NewsLetterEmailThread and
 * hands it to ThreadPool, so the mail goes out after the page has returned.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.ThreadPool;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.NewsLetter;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.NewsLetterWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Serves as the container that DeleteConfirmationPage calls back, and as a form that processForm
 * can drive by an action name.
 */
public class NewsLetterManagement extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm {

    private static final String         _className           = "NewsLetterManagement";
    /**
     * Cached heading text built from the section key and the list count; it is null until
     * sectionTitle() first runs, and deleteAction resets it so the count is recomputed.
     */
    private String                      _sectionTitle        = null;

    /**
     * These three flags stay false until initValues runs CVSecurityProvider.authorize for the
     * chosen mode.
     */
    private boolean                     canEdit              = false;
    private boolean                     canDelete            = false;
    private boolean                     canSend              = false;

    /**
     * Cached query result. It stays null when the allowed sites are null or the query fails, so
     * each later call to newsLetterList() tries the query again.
     */
    private NSArray                     _newsLetterList      = null;
    /**
     * Row that editNewsLetter, sendAction, newsLetterName and the delete checkbox accessors act
     * on.
     */
    public NewsLetter                   currentNewsLetter    = null;

    /**
     * Set by sendAction and validateDeletion; when it is true, detailErrorMessage holds a resource
     * key and not localized text.
     */
    public boolean    			        pageError            = false;
    public String     			        detailErrorMessage   = "";
    public boolean                      isChannelAlert       = false;

    /**
     * Rows checked for deletion, with no duplicates; it is emptied only after a delete that saves.
     */
    private NSMutableArray              _selectedObjects     = new NSMutableArray();

    /**
     * These fields hold resource keys, not display text; initValues fills them for the chosen
     * mode, and they are localized where they are used.
     */
    public String pageTitle;
    public String deleteLabel;
    public String noNewsLetterLabel;
    public String addLabel;
    public String viewLogsLabel;
    public String emailConfiramtionPageTitle;
    public String emailConfirmationMessage;
    public String emailConfirmationLinkText;
    public String noDataFoundInUrl;
    public String incompleteNewsLetterInfo;
    public String errorSendActionTitle;
    public String errorSendActionBackText;
    public String deleteConfirmationMessage;



    public String noDeleteSelectionLabel;
    public String deleteErrorTitle;
    public String deleteErrorBackText;

    /**
     * Section heading key passed to sectionHeadingTitleWithCount; the sectionTitle() method
     * returns the built heading.
     */
    public String sectionTitle;

    public NewsLetterManagement(WOContext context) {
        super(context);
    }






	
	 /**
	  * Must run before the list is first read: newsLetterList() picks its query from
	  * isChannelAlert and caches the result. If the list were read first, the newsletter query
	  * would be cached even for alert mode. Each back page in this file is built with pageWithName
	  * and has initValues called right away with the same mode.
	  */
	 public void initValues(boolean isAlert)
	 {
	   this.isChannelAlert = isAlert;

	   if (isChannelAlert)
		 {
		 pageTitle = "CHANNELALERT_PAGE_TITLE";
		 sectionTitle = "CHANNELALERTS_SECTION_TITLE";
		 deleteLabel = "CHANNELALERTS_DELETE_LABEL";
		 noNewsLetterLabel = "NEWSLETTERMANAGEMENT_NO_NEWSLETTERS_LABEL";
		 addLabel = "CHANNELALERTS_ADD_NEWSLETTER_LABEL";
		 viewLogsLabel = "CHANNELALERTS_VIEWLOGS_LABEL";
		 emailConfiramtionPageTitle = "NEWSLETTERMANAGEMENT_EMAILCONFIRMATION_PAGE_TITLE";
		 emailConfirmationMessage = "CHANNELALERTS_EMAILCONFIRMATION_MESSAGE";
		 emailConfirmationLinkText = "CHANNELALERTS_EMAILCONFIRMATION_LINK_TEXT";
		 noDataFoundInUrl = "NEWSLETTERMANAGEMENT_NO_DATA_FOUND_IN_URL_ERROR";
		 incompleteNewsLetterInfo = "NEWSLETTERMANAGEMENT_SENDEMAIL_INCOMPLETE_NEWSLETTER_INFORMATION";
		 errorSendActionTitle = "CHANNELALERTS_SENDACTION_TITLE";
		 errorSendActionBackText = "CHANNELALERTS_SENDACTION_BACKTEXT";
		 deleteConfirmationMessage = "CHANNELALERTS_DELETE_MESSAGE";
		 noDeleteSelectionLabel = "CHANNELALERTS_NODELETESELECTION_LABEL";
		 deleteErrorTitle = "CHANNELALERTS_DELETEACTION_TITLE";
		 deleteErrorBackText = "CHANNELALERTS_DELETEACTION_BACKTEXT";
		 // Channel alerts and newsletters check different permission names, so a user may be able
		 // to send alerts but not newsletters.
		 canEdit = CVSecurityProvider.authorize(
		     (CVSession)session(),
		     "NewsLetterManagement",
		     "canEditChannelAlerts");
		 canDelete = CVSecurityProvider.authorize(
		     (CVSession)session(),
		     "NewsLetterManagement",
		     "canDeleteChannelAlerts");
		 canSend = CVSecurityProvider.authorize(
		     (CVSession)session(),
		     "NewsLetterManagement",
		     "canSendChannelAlerts");
		 }
		 else
		 {
		 pageTitle = "NEWSLETTERMANAGEMENT_PAGE_TITLE";
		 sectionTitle = "NEWSLETTERMANAGEMENT_SECTION_TITLE";
		 deleteLabel = "NEWSLETTERMANAGEMENT_DELETE_LABEL";
		 noNewsLetterLabel = "NEWSLETTERMANAGEMENT_NO_NEWSLETTERS_LABEL";
		 addLabel = "NEWSLETTERMANAGEMENT_ADD_NEWSLETTER_LABEL";
		 viewLogsLabel = "NEWSLETTERMANAGEMENT_VIEWLOGS_LABEL";
		 emailConfiramtionPageTitle = "NEWSLETTERMANAGEMENT_EMAILCONFIRMATION_PAGE_TITLE";
		 emailConfirmationMessage = "NEWSLETTERMANAGEMENT_EMAILCONFIRMATION_MESSAGE";
		 emailConfirmationLinkText = "NEWSLETTERMANAGEMENT_EMAILCONFIRMATION_LINK_TEXT";
		 noDataFoundInUrl = "NEWSLETTERMANAGEMENT_NO_DATA_FOUND_IN_URL_ERROR";
		 incompleteNewsLetterInfo = "NEWSLETTERMANAGEMENT_SENDEMAIL_INCOMPLETE_NEWSLETTER_INFORMATION";
		 errorSendActionTitle = "NEWSLETTER_SENDACTION_TITLE";
		 errorSendActionBackText = "NEWSLETTER_SENDACTION_BACKTEXT";
		 deleteConfirmationMessage = "NEWSLETTERMANAGEMENT_DELETE_MESSAGE";
		 noDeleteSelectionLabel = "NEWSLETTERMANAGEMENT_NODELETESELECTION_LABEL";
		 deleteErrorTitle = "NEWSLETTER_DELETEACTION_TITLE";
		 deleteErrorBackText = "NEWSLETTER_DELETEACTION_BACKTEXT";
		 canEdit = CVSecurityProvider.authorize(
		     (CVSession)session(),
		     "NewsLetterManagement",
		     "canEditNewsletter");
		 canDelete = CVSecurityProvider.authorize(
		     (CVSession)session(),
		     "NewsLetterManagement",
		     "canDeleteNewsLetters");
		 canSend = CVSecurityProvider.authorize(
		     (CVSession)session(),
		     "NewsLetterManagement",
		     "canSendNewsLetters");
		 }

	   // The second call returns the cached array; if the lookup gave null, the display group
	   // keeps whatever objects it already had.
	   if (newsLetterList() != null)
	   {
		   dataDisplayGroup.setObjectArray(newsLetterList());
	   }

	    }
	   	  
	  
	

        /**
         * Read by the page template to show or hide the edit, delete and send controls.
         */
        public boolean canEditNewsletter()
        {
          return canEdit;
        }

        public boolean canDeleteNewsLetters()
        {
          return canDelete;
        }

        public boolean canSendNewsLetters()
        {
          return canSend;
        }



        /**
         * A wrapper built on a null newsletter gives the edit page a new record to fill in; the
         * mode flag is passed on so the new record becomes an alert or a newsletter to match this
         * page.
         */
        public WOComponent addNewsLetter() {
            NewsLetterWrapper wrapper = new NewsLetterWrapper(null, super.activeLocale(), super.activeSite());
						wrapper.setIsChannelAlert(this.isChannelAlert);
            NewsLetterEdit nextPage = (NewsLetterEdit)pageWithName("NewsLetterEdit");
            nextPage.useWrapper(wrapper);
            return nextPage;
        }

        /**
         * Same path as addNewsLetter, but the wrapper starts from the chosen row.
         */
        public WOComponent editNewsLetter() {

			NewsLetterWrapper wrapper = new NewsLetterWrapper(currentNewsLetter, super.activeLocale(), super.activeSite());
			wrapper.setIsChannelAlert(this.isChannelAlert);
            NewsLetterEdit nextPage = (NewsLetterEdit)pageWithName("NewsLetterEdit");
            nextPage.useWrapper(wrapper);

            return nextPage;
        }


        /**
         * Checks that four header fields are set, then resolves both bodies from their URLs and
         * only then starts the send. On a validation failure nextPage stays null, and a null
         * action result in WebObjects shows the current page again with pageError set. On success
         * a Message page confirms that the send has started, not that the mail was delivered.
         */
        public WOComponent sendAction()
        {
          String textUrl = currentNewsLetter.textUrl();
          String htmlUrl = currentNewsLetter.htmlUrl();
          String fromAddress = currentNewsLetter.fromEmail();
          String subject = currentNewsLetter.subject();

          String htmlMessage = "";
          String plainTextMessage = "";

          WOComponent nextPage = null;

          // Cleared first so an error from an earlier attempt does not carry over.
          pageError = false;

          try
          {
            // A field counts as missing when it is null or only whitespace, so a subject of "  "
            // fails here and the content URLs are never fetched.
            if ((textUrl == null ||
                 textUrl.trim().equals("")) ||
                (htmlUrl == null ||
                 htmlUrl.trim().equals("")) ||
                (fromAddress == null ||
                 fromAddress.trim().equals("")) ||
                (subject == null ||
                 subject.trim().equals("")))
            {
              detailErrorMessage = incompleteNewsLetterInfo;
              pageError = true;
            }
            else
            {
              plainTextMessage = currentNewsLetter.resolvePlainTextMessage();
              htmlMessage = currentNewsLetter.resolveHtmlMessage();

              // The plain text is trimmed before the test but the HTML is not, so an HTML body of
              // " " passes while a plain text body of " " fails.
              if ((plainTextMessage == null ||
                   plainTextMessage.trim().equals("")) ||
                  (htmlMessage == null ||
                   htmlMessage.equals("")))
              {
                detailErrorMessage = noDataFoundInUrl;
                pageError = true;
              }
              else
              {
                // The thread gets the session's SMTP settings, the user, the resolved bodies, the
                // bulk email setting and the site key; it runs after this method has returned.
                NewsLetterEmailThread newsLetterThread = new NewsLetterEmailThread();

                newsLetterThread.setInitValues(super.cvSession().smtpServer(),
                                               super.cvSession().useSmtpAuthentication(),
                                               super.cvSession().smtpUserName(),
                                               super.cvSession().smtpPassword(),
                                               currentNewsLetter,
                                               super.activeUser(),
                                               fromAddress,
                                               subject,
                                               htmlMessage,
                                               plainTextMessage,
                                               super.getConfigParameter("NEWSLETTER_BULK_EMAIL"),
                                               activeSite().referenceKey());

                ThreadPool.execute(newsLetterThread);
                nextPage = pageWithName("Message");
                ((Message)nextPage).setWrapperName("CollaborationWrapper");
                ((Message)nextPage).useTitle(super.getLocalizedResource(emailConfiramtionPageTitle));
                ((Message)nextPage).useMessage(super.getLocalizedResource(emailConfirmationMessage));

                // A new list page with the same mode, so the link on the message page returns to
                // the same kind of list.
                WOComponent backPage = pageWithName("NewsLetterManagement");
                ((NewsLetterManagement)backPage).initValues(this.isChannelAlert);
                ((Message)nextPage).useHyperlinkData(super.getLocalizedResource(emailConfirmationLinkText),
                                                     backPage);
              }
            }
          }
          catch (CVSystemException sysException)
          {
            // The error is logged and shown on a Message page whose title and back link text come
            // from this mode's keys.
            ExceptionHandler exceptionHandler = new ExceptionHandler(sysException);
            exceptionHandler.logException(super.defaultEditingContext());

            nextPage = pageWithName("Message");
            ((Message)nextPage).useTitle(exceptionHandler.resourceForKey(errorSendActionTitle, super.activeLocale()));
            ((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
            WOComponent backPage = pageWithName("NewsLetterManagement");
            ((NewsLetterManagement)backPage).initValues(this.isChannelAlert);
            ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey(errorSendActionBackText, super.activeLocale()),
                                                 backPage);
          }
          catch (Throwable e)
          {
            // Any other failure is wrapped in a CVSystemException with the newsletter added to the
            // log text, then handled the same way as above.
            CVSystemException sysException = new CVSystemException(e);
            sysException.appendLogInfo("NewsLetterManagement.sendAction() -- an exception has occured trying to send newsLEtter : " + currentNewsLetter);
            ExceptionHandler exceptionHandler = new ExceptionHandler(sysException);
            exceptionHandler.logException(super.defaultEditingContext());

            nextPage = pageWithName("Message");
            ((Message)nextPage).useTitle(exceptionHandler.resourceForKey(errorSendActionTitle, super.activeLocale()));
            ((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
            WOComponent backPage = pageWithName("NewsLetterManagement");
            ((NewsLetterManagement)backPage).initValues(this.isChannelAlert);
            ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey(errorSendActionBackText, super.activeLocale()),
                                                 backPage);
          }

          return nextPage;
        }



        /**
         * Checkbox getter for the current row; it is true only if the row is in _selectedObjects.
         */
        public boolean deleteNewsLetter() {
            return (_selectedObjects.containsObject(currentNewsLetter));
        }

        /**
         * Checkbox setter: it adds or removes the current row and checks first, so a repeated true
         * or false changes nothing.
         */
        public void setDeleteNewsLetter(boolean val) {
            if (val) {
                if (!_selectedObjects.containsObject(currentNewsLetter))
                  _selectedObjects.addObject(currentNewsLetter);
            }
            else {
                if (_selectedObjects.containsObject(currentNewsLetter))
                  _selectedObjects.removeObject(currentNewsLetter);
            }
        }

        /**
         * With nothing selected it returns null, which shows this page again with the no-selection
         * error. Otherwise it opens DeleteConfirmationPage with this page as the container to call
         * back.
         */
        public WOComponent confirmDeletion() {
            WOComponent nextPage = null;
            if (validateDeletion()) {
                try
                {
                  nextPage  = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
                  ((DeleteConfirmationPage)nextPage).useDeletableContentPage(this);
                  ((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(super.getLocalizedResource(deleteConfirmationMessage));
                }
                catch (Throwable e)
                {
                  // nothing to do here
                }
            }
            return nextPage;
        }

	   /**
	    * Only checks for a selection; rows are not checked for delete permission here.
	    */
	   private boolean validateDeletion() {
	      pageError   = false;

	      if (_selectedObjects == null || _selectedObjects.count() == 0) {
		    detailErrorMessage = noDeleteSelectionLabel;
		    pageError = true;
	      }

	      return (!pageError) ;
	   }

        /**
         * Marks each selected row for deletion in the session's editing context and saves once. On
         * success it clears the cached heading, list and selection and returns this page, which
         * then queries again. On any failure it logs, reverts the editing context so no
         * half-marked deletions remain, and returns a Message page; the selection and caches are
         * left as they were.
         */
        public WOComponent deleteAction() {
	    WOComponent nextPage = this;
	    EOEditingContext ec  = cvSession().defaultEditingContext();
	    try {

		if (_selectedObjects.count() > 0) {

                   // Counting down with a pre-decrement reads the indices count-1 to 0; with 3
                   // rows the loop reads 2, 1 and 0, then stops at 0.
                   int i = _selectedObjects.count();

                    while(i > 0)
                    {
                   		NewsLetter newsLetterToDelete = (NewsLetter)_selectedObjects.objectAtIndex(--i);
                   		// prepareForDeletion runs on each row before it is marked deleted.
                   		newsLetterToDelete.prepareForDeletion();
                   		ec.deleteObject(newsLetterToDelete);
                    }
                    // selected objects have been deleted, will reset the newsLetterList
                }
		// Runs even with an empty selection, in which case the save has only the context's other
		// pending changes.
		ec.saveChanges();
                _sectionTitle = null;
                _newsLetterList = null;
                _selectedObjects.removeAllObjects();
	     } catch (CVDatabaseException dbException) {
		dbException.appendLogInfo(_className +".deleteAction(). Problem deleting News Letter records for site " + super.activeSite());
		ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
		exceptionHandler.logException(cvSession().defaultEditingContext());
		cvSession().defaultEditingContext().revert();
		nextPage = pageWithName("Message");
		((Message)nextPage).useTitle(exceptionHandler.resourceForKey(deleteErrorTitle, super.activeLocale()));
		((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
		WOComponent backPage = pageWithName("NewsLetterManagement");
        ((NewsLetterManagement)backPage).initValues(this.isChannelAlert);
		((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey(deleteErrorBackText, super.activeLocale()),
											  backPage);


	     } catch (Throwable exception) {
		// Other errors are wrapped as CVDatabaseException so they share the log text, revert and
		// message page of the branch above.
		CVDatabaseException dbException = new CVDatabaseException(exception);
		dbException.appendLogInfo(_className +".deleteAction(). Problem deleting News Letter records for site " + super.activeSite());
		ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
		exceptionHandler.logException(cvSession().defaultEditingContext());
		cvSession().defaultEditingContext().revert();
		nextPage = pageWithName("Message");
		((Message)nextPage).useTitle(exceptionHandler.resourceForKey(deleteErrorTitle, super.activeLocale()));
		((Message)nextPage).useMessage(exceptionHandler.userMessage(super.activeLocale()));
		WOComponent backPage = pageWithName("NewsLetterManagement");
        ((NewsLetterManagement)backPage).initValues(this.isChannelAlert);
		((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey(deleteErrorBackText, super.activeLocale()),
											  backPage);

	     }


	     return nextPage;
        }

        /**
         * The choice is trimmed and upper-cased before comparing, so " addNewsLetter " matches
         * ADDNEWSLETTER. A null or unknown choice returns null.
         */
        public WOComponent processForm(String actionChoice)
        {
          WOComponent nextPage = null;

          if (actionChoice != null)
          {
            if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION"))
            {
              nextPage = confirmDeletion();
            }
            else if (actionChoice.trim().toUpperCase().equals("ADDNEWSLETTER"))
            {
              nextPage = addNewsLetter();
            }
          }

          return nextPage;
        }

        /**
         * Loads lazily from the session's default editing context for the active locale and the
         * user's allowed sites. A database error is logged and null is returned, so callers must
         * accept a null list.
         */
        public NSArray newsLetterList()
        {
          NSArray sitesToUse = null;

          if (_newsLetterList == null)
          {
            try
            {
			  sitesToUse = super.cvSession().allowedSitesForActiveUser();

              if (sitesToUse != null) {

		         // isChannelAlert picks which NewsLetter query runs; it is read only when the
		         // cache is empty, so changing the mode later does not change an already cached
		         // list.
		         if (isChannelAlert)
					_newsLetterList = NewsLetter.channelAlertsAssignedToSitesInLocale(cvSession().defaultEditingContext(),
                                                                                    super.activeLocale(),
                                                                                    sitesToUse,
                                                                                    true);
				 else
					_newsLetterList = NewsLetter.newsLettersAssignedToSitesInLocale(cvSession().defaultEditingContext(),
                                                                                    super.activeLocale(),
                                                                                    sitesToUse,
                                                                                    true);
              }

            }
            catch (CVDatabaseException exception)
            {
              ExceptionLogWriter.logException(exception,
                                              _className + ".newsLetterList()." +
                                              " Unable to generate NewsLetter list");
            }
          }

          return _newsLetterList;
        }

        /**
         * Display name of the current row in the active locale.
         */
        public String newsLetterName() {
            return currentNewsLetter.displayName(super.activeLocale());
        }

        /**
         * Built from the sectionTitle key and the list on the first call and kept until
         * deleteAction clears it.
         */
        public String sectionTitle() {
			if (_sectionTitle == null)
                _sectionTitle = super.sectionHeadingTitleWithCount(sectionTitle, newsLetterList());
            return _sectionTitle;
        }

        /**
         * The logs page gets this page instance as its return page, so going back keeps this
         * page's mode and selection.
         */
        public WOComponent logsAction() {
		WOComponent nextPage = pageWithName("NewsLetterLogs");
		((NewsLetterLogs)nextPage).retPage = this;
	return nextPage;
	}

}
