/*
 * Creates or edits a discussion topic in a forum. useTopic loads an existing topic's title, body,
 * locale, type and first attachment name into the form fields; with a null topic the page starts
 * empty for a new topic. saveAction checks the fields with isValid and copies them into a
 * TopicWrapper, which saves the topic. The attachment is then stored and, if files were uploaded,
 * a security audit entry is written. Locale choices come from the forum's discussion board,
 * narrowed to the user's own locales unless the session has a superuser, admin, support or site
 * admin role. The forum must be set through useTopic before locales, forumName or categoryName
 * run, because they use it without a null check.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DBTopicFile;
import com.renrevia.model.Locale;
import com.renrevia.model.Task;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.discussion.AbstractDBMessageWrapper;
import com.renrevia.services.discussion.TopicServices;
import com.renrevia.services.discussion.TopicWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSet;

import java.io.File;
import java.util.Iterator;

public class IMDiscussionTopicEdit extends IMDiscussionBoardPage
	implements INavigationForm {
	
	public DBTopic topic = null;
	public DBForum forum = null;
	/**
	 * Created once in the constructor and handed to the base page through getWrapper; it gathers
	 * the form values and any uploaded or existing file names for saving.
	 */
	private TopicWrapper wrapper = null;
	public Locale selectedLocale = null;
	public String topicTitle = null;
	public String topicBody = null;

	public boolean pageError 	= false;
	public boolean titleError 	= false;
	public boolean bodyError 	= false;
	public boolean localeError 	= false;
	
	/**
	 * Cached on first call, so the locale list is built only once for each page instance.
	 */
	private NSArray _locales = null;
	public Locale locale = null;

	public Integer selectedType = null;
	public Integer nextType = null;
	
	public boolean returnToInbox = false;
	public Task attachedTask = null;
	
	public NSArray locales() {
		if (_locales == null) {
			// Privileged roles see every locale of the board, sorted; other users get only the
			// locales they share with the board.
			if (super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin()) {
				_locales = this.forum.discussionBoard().locales();
				_locales = Locale.sortLocaleArray(_locales);
			} else {
				_locales = availableLocales();
			}
		}
		return _locales;
	}
	
	private NSArray _availableLocales = null;
	
	public NSArray availableLocales() {
		// Starts from the board's locales and, when both lists are non-null, keeps only those also
		// in the user's locales, then sorts them. For example, board {en, fr, de} and user {fr,
		// es} give [fr]. If the user's locales are null, or the intersection throws, the full
		// board list is returned unsorted.
		if (_availableLocales == null) {
			_availableLocales = this.forum.discussionBoard().locales();
			NSSet resultingSet = null;
			NSMutableSet discussionSet = null;
			NSMutableSet userSet = null;
			try {
				if (_availableLocales != null && super.activeUserLocales() != null) {
					discussionSet = new NSMutableSet(_availableLocales);
					userSet = new NSMutableSet(super.activeUserLocales());
					resultingSet = discussionSet.setByIntersectingSet(userSet);
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
			if (resultingSet != null && resultingSet.allObjects() != null) {
				_availableLocales = Locale.sortLocaleArray(resultingSet.allObjects());
			}
		}
		return _availableLocales;
	}

	/**
	 * Default constructor for IMDiscussionTopicEdit
	 * @param aContext the component context
	 */
	public IMDiscussionTopicEdit(WOContext aContext) {
		super(aContext);
		
		// A locale stored in the session under this key is reused as the default; without one, the
		// active locale is used. useTopic later replaces it with the topic's own locale.
		if (super.cvSession().objectForKey("IMDISCUSSION_TOPIC_LOCALE") == null) {
			selectedLocale = super.activeLocale();
		} else {
			selectedLocale = (Locale)super.cvSession().objectForKey("IMDISCUSSION_TOPIC_LOCALE");
		}
		
		wrapper = new TopicWrapper();
	}

	@Override
	public AbstractDBMessageWrapper getWrapper() {
		return wrapper;
	}
	
	/**
	 * Sets the given topic, forum and attached Task.
	 * @param topic
	 * @param forum
	 * @param attachedTask
	 * @param returnToInbox
	 */
	public void useTopic(DBTopic topic, DBForum forum, Task attachedTask, boolean returnToInbox) {
		this.topic = topic;
		this.forum = forum;
		this.attachedTask = attachedTask;
		this.returnToInbox = returnToInbox;
		// A null topic means a new topic is being created, so the fields keep their initial
		// values.
		if (this.topic != null) {
			this.topicTitle = this.topic.title();
			this.topicBody = this.topic.body();
			this.selectedLocale = this.topic.locale();
			this.selectedType = this.topic.type();
			
			isNew = false;
			
			// Only the first attachment's name goes into the wrapper; getFile later resolves that
			// name to a file.
			if (topic.hasAttachments()) {
				wrapper.addToFileNameArray(((DBTopicFile)topic.attachments().get(0)).filename());
			}
		}
	}
	
	public boolean isNew() {
		return this.topic == null;
	}
	
	/**
	 * @return the name of the forum
	 */
	public String forumName() {
		return this.forum.name(super.activeLocale());
	}
	
	/**
	 * @return the name of the forum category, or none if does not exists
	 */
	public String categoryName() {
		if (this.forum.category() != null) {
			return this.forum.category().name(super.activeLocale());
		} else {
			return super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
		}
	}
	
	/**
	 * @return the topic type keys to be used by the type drop down
	 */
	public NSArray typeArray() {
		return DBTopic.typeDictionary().allKeys();
	}
	
	/**
	 * Gets the localizable type name from the current active locale
	 * @return the string type
	 */
	public String typeName() {
		// nextType is the key currently being rendered from typeArray; its dictionary value is a
		// resource key that is then localized.
		return super.getLocalizedResource((String)DBTopic.typeDictionary().objectForKey(this.nextType));
	}	
	
	
	public boolean isValid() {
		// All flags are cleared first so that errors from an earlier request do not carry over.
		this.pageError = false;
		this.titleError = false;
		this.bodyError = false;
		this.localeError = false;
		this.filenameError = false;
		
		// Whitespace-only input counts as empty: "  " trims to length 0 and sets titleError.
		this.titleError = (this.topicTitle == null || this.topicTitle.trim().length() == 0);
		this.bodyError = (this.topicBody == null || this.topicBody.trim().length() == 0);
		this.localeError = (this.selectedLocale == null);
		this.filenameError = !isValidFileAttachment();
		
		if (this.fail4Title)
			this.titleError = true;
		
		this.pageError = (this.titleError || this.bodyError || this.localeError || this.fail4Body || this.filenameError || this.filesizeError);
		
		return !this.pageError;
	}
	
	/**
	 * Creates the return page, IMDiscussionTopicPreview by default.
	 * If the topic was not loaded IMDiscussionTopicList is created instead.
	 * 
	 * @return the web component for processing to return page
	 */
	@Override
	public WOComponent returnPage() {
		if (this.topic != null) {
	        IMDiscussionTopicPreview nextPage = 
	        	(IMDiscussionTopicPreview) pageWithName("IMDiscussionTopicPreview");
	        nextPage.useTopic(this.topic, this.attachedTask, this.returnToInbox);
	        return nextPage;
		} else {
	    	IMDiscussionTopicList nextPage = 
	    		(IMDiscussionTopicList) pageWithName("IMDiscussionTopicList");
	        nextPage.useForum(this.forum);
	        return nextPage;
		}
	}
	
	@Override
	public WOComponent saveAction() {
		WOComponent nextPage = null;
		
		// After a failed upload the error page is shown only if the other fields are valid.
		// Otherwise nextPage stays null and the page is shown again with its field errors.
		if (wrapper.didUploadFail()) {
            // this isValid ensures that all the form fields
            // were properly filled before triggering
            // the upload failure.
            if (this.isValid()) {
		            nextPage = detailedErrorPage(this, 
		                    				super.getLocalizedResource("IMDISCUSSIONTOPICEDIT_BACK_LINK"),
		                    				super.getLocalizedResource("IMDISCUSSIONTOPICEDIT_UPLOAD_ERROR_TITLE"),
		                    				super.getLocalizedResource("IMDISCUSSIONTOPICEDIT_UPLOAD_ERROR"));
		        }
		} else {
			try {
	            if (this.isValid()) {
	            	// The wrapper must hold every value before doSave. The attachment save reads
	            	// the wrapper afterwards, so it has to follow doSave.
	            	wrapper.setTopic(topic);
	    			wrapper.setBody(topicBody);
	    			wrapper.setTitle(topicTitle);
	    			wrapper.setActiveUser(super.activeUser());
	    			wrapper.setForum(forum);
	    			wrapper.setIpAddress(super.clientIpAddress());
	    			wrapper.setSelectedLocale(selectedLocale);
	    			wrapper.setSelectedType(selectedType);
	    			wrapper.doSave(super.defaultEditingContext(), 
	    						   super.activeUser(), 
	    						   super.mailInfo(), super.activeSite(), 
	    						   super.activeLocale());
	    			
	    			CVFTPHelper.saveDBTopicAttachment(super.cvSession(), wrapper);
	    			if (wrapper.hasUploadedFiles()) {
						String comments = 
							"UPLOADED FILENAME " + 
							fileName + 
							" FROM IMCONSOLE FORUM SUCCESSFULLY ";
						SecurityAuditLog.info(
							SecurityAuditLog.SecurityAction.FILE_UPLOADED_SUCCESSFULLY,
							super.cvSession().activeLocale(),
							super.cvSession().activeSite(),
							super.cvSession().activeUser(),
							comments,
							super.cvSession().clientIpAddress());
				    }
	    			
	    			// The topic is read back from the wrapper, so a newly created topic makes
	    			// returnPage open its preview instead of the forum's topic list.
	    			topic = wrapper.getTopic();
	    			nextPage = this.returnPage();
	            }
			} catch (Throwable t) {
				// Any Throwable, including one from the attachment or audit steps, reverts the
				// editing context and shows the generic error page, which links to returnPage.
				logger.error(t, t);
				super.defaultEditingContext().revert();
				nextPage = super.genericErrorPage(this.returnPage());
			}
		}
		
		return nextPage;
	}
	
	public WOComponent closeTopicAction() {
		WOComponent nextPage = null;
		
		try {
			// Returning null keeps the user on this page; on a database error, changes are
			// reverted and the error page is shown.
			TopicServices.closeTopic(this.topic, true);
		} catch (CVDatabaseException cvde) {
			logger.error(cvde, cvde);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(this.returnPage());
		}
		return nextPage;
	}
	
	public WOComponent openTopicAction() {
		WOComponent nextPage = null;
		
		try {
			TopicServices.openTopic(this.topic, true);
		} catch (CVDatabaseException cvde) {
			logger.error(cvde, cvde);
			super.defaultEditingContext().revert();
			nextPage = super.genericErrorPage(this.returnPage());
		}
		return nextPage;
	}
	
	@Override
	protected File getFile(String filename) {
		File actualFile = null;
		// A freshly uploaded file (the first one from the iterator) takes precedence over the
		// stored attachment, which is fetched by name only when nothing was uploaded. The method
		// returns null when the wrapper has no file names or when the fetch fails; that failure is
		// logged.
		if (wrapper.hasFileNames()) {
			if (wrapper.hasUploadedFiles()) {
				Iterator iterator = wrapper.getUploadedFiles().iterator();
				if (iterator.hasNext()) {
					File file = (File)iterator.next();
					actualFile = file;
				}
			} else {
				try {
					actualFile = CVFTPHelper.getFileDBTopic(super.cvSession(), topic, filename);
				} catch (CVFTPException e) {
					logger.error(e, e);
				}
			}
		}
		return actualFile;
	}
}
