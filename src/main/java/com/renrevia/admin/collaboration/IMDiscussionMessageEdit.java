/*
 * Backs an admin form that creates or edits a single discussion message, with an optional file
 * attachment. `useMessage` seeds the form from an existing message, a parent message or a topic;
 * `saveAction` validates the fields, copies them into a `MessageWrapper`, saves through it, stores
 * the attachment with `CVFTPHelper` and writes a security audit entry when files were uploaded.
 * The same wrapper is returned by `getWrapper` and collects file names and uploaded files across
 * requests, which `getFile` then reads. After a save, `message` holds the saved message, so a
 * later save edits it instead of creating another.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.foundation.exceptions.CVFTPException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBMessageFile;
import com.renrevia.model.DBTopic;
import com.renrevia.model.Locale;
import com.renrevia.model.Task;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVFTPHelper;
import com.renrevia.services.discussion.AbstractDBMessageWrapper;
import com.renrevia.services.discussion.MessageWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.io.File;
import java.util.Iterator;

public class IMDiscussionMessageEdit extends IMDiscussionBoardPage implements INavigationForm {
	public DBTopic				topic				= null;
	public DBForum				forum				= null;
	public DBMessage 				message				= null;
	public DBMessage 				parentMessage		= null;

	/**
	 * Created once in the constructor and kept for the life of the page, so file names and uploads
	 * gathered across requests all reach the save.
	 */
	private MessageWrapper   wrapper = null;
	
	public Locale				selectedLocale		= null;
	public String				messageTitle		= null;
	public String				messageBody			= null;
	
	public boolean				pageError			= false;
	public boolean				titleError			= false;
	public boolean				bodyError			= false;
	public boolean				localeError			= false;
	
	public boolean				publish				= true;
	public Integer				selectedType		= null;
	public Integer				nextType			= null;
	
	public boolean				returnToInbox		= false;
	
	/**
	 * Only passed on to the preview page by `returnPage`.
	 */
	private Task				attachedTask		= null;
	
	public IMDiscussionMessageEdit(WOContext c) {
		super(c);
		wrapper = new MessageWrapper();
	}
	
	@Override
	public AbstractDBMessageWrapper getWrapper() {
		return wrapper;
	}

	/**
	 * Precedence is existing message, then parent, then topic; a parent copies its title
	 * unchanged, while a topic alone gives the reply prefix, a space and the topic title. `isNew`
	 * is changed only when a message is given.
	 */
	public void useMessage(DBMessage m, DBMessage parent, DBTopic t, DBForum f, Task task, boolean returntoInbox) {
		topic = t;
		forum = f;
		message = m;
		parentMessage = parent;
		attachedTask = task;
		returnToInbox = returntoInbox;
		
		if (message != null) {
			isNew = false;
			messageTitle = message.title();
			messageBody = message.body();
			selectedType = message.type();
			// When editing an existing message, register its first attachment's file name
			if(message.hasAttachments()){
				// Only the first attachment's file name is registered.
				wrapper.addToFileNameArray(((DBMessageFile)message.attachments().get(0)).filename());	
			}
		}
		else if (parentMessage != null) {
			messageTitle = parentMessage.title();
		}
		else if (topic != null)
			messageTitle = super.getLocalizedResource("SITE_WIDE_REPLY_PREFIX") + " " + topic.title();
		
		// The locale comes from the topic in every branch; without a topic `selectedLocale` stays
		// null.
		if (topic != null)
			selectedLocale = topic.locale();
	}
	
	public String forumName() {
		return forum.name(super.activeLocale());
	}
	
	public String categoryName() {
		if (forum.category() != null)
			return forum.category().name(super.activeLocale());
		else
			return super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
	}
	
	public NSArray typeArray() {
		return DBMessage.typeDictionary().allKeys();
	}
	
	public String typeName() {
		// `nextType` is a key of the type dictionary, whose value is a localized-resource key.
		return super.getLocalizedResource((String)DBMessage.typeDictionary().objectForKey(nextType));
	}
	
	public boolean isValid() {
		pageError = false;
		titleError = false;
		bodyError = false;
		localeError = false;
		filenameError=false;
		
		// A title or body that is only whitespace counts as missing.
		titleError =  (messageTitle == null) ||
					  (messageTitle.trim().length() == 0);
		 
		bodyError = (messageBody == null) ||
			        (messageBody.trim().length() == 0);
		
		// Validate the file attachment
		filenameError=!isValidFileAttachment();
		
		pageError = titleError || bodyError || filesizeError || filenameError;
		
		return !pageError;
	}
	
	public WOComponent returnPage() {
		// An existing message leads to its preview page; otherwise the message list for the topic
		// is shown.
		if (message != null) {
			IMDiscussionMessagePreview nextPage = (IMDiscussionMessagePreview)pageWithName("IMDiscussionMessagePreview");
			nextPage.useMessage(message, parentMessage, topic, forum, attachedTask, returnToInbox);

			return nextPage;
		}
		else {
			IMDiscussionMessageList nextPage = (IMDiscussionMessageList)pageWithName("IMDiscussionMessageList");
			nextPage.useTopic(topic);

			return nextPage;
		}		
	}
	
	public WOComponent saveAction() {
		WOComponent nextPage = null;
		// If the upload failed, show an error page
		if(wrapper.didUploadFail()){
			if(isValid()){
				nextPage = detailedErrorPage(this, super.getLocalizedResource("IMDISCUSSIONMESSAGEEDIT_BACK_LINK"), super.getLocalizedResource("IMDISCUSSIONMESSAGEEDIT_UPLOAD_ERROR_TITLE"), super.getLocalizedResource("IMDISCUSSIONMESSAGEEDIT_UPLOAD_ERROR"));	
			}
		}
		// Upload succeeded
		else{
		
		try {
			if (isValid()) {
				// Every form value is copied into the wrapper before `doSave`, which reads them
				// from there.
				wrapper.setActiveUser(super.activeUser());
				wrapper.setIpAddress(super.clientIpAddress());
				wrapper.setMessage(message);
				wrapper.setBody(messageBody);
				wrapper.setTitle(messageTitle);
				wrapper.setNew(isNew);
				wrapper.setParentMessage(parentMessage);
				wrapper.setPublish(publish);
				wrapper.setSelectedLocale(selectedLocale);
				wrapper.setTopic(topic);
				wrapper.setSelectedType(selectedType);
				wrapper.doSave(super.defaultEditingContext(), activeUser(),	mailInfo(),	activeSite(), activeLocale());
				 // Save the message attachment
				CVFTPHelper.saveDBMessageAttachment(cvSession(), wrapper);
				// Audit log for a successful file upload
				if(wrapper.hasUploadedFiles()){
					String comments = "UPLOADED FILENAME " + fileName + " FROM IMCONSOLE FORUM SUCCESSFULLY ";
					SecurityAuditLog.info(SecurityAuditLog.SecurityAction.FILE_UPLOADED_SUCCESSFULLY, cvSession().activeLocale(), cvSession().activeSite(), cvSession().activeUser(), comments, cvSession().clientIpAddress());						
				}
				 // Since a save occurred a new message may have been created.  Need to reset this to the most recent message.
	            // This will ensure that the next time 'save' is invoked a new message will not be created
				message = wrapper.getMessage();
				// For a new message `message` has just been set from the wrapper, so `returnPage`
				// goes to the preview page rather than the topic's list.
				nextPage = returnPage();
			}
		}
		catch (Exception e) {
			logger.error(e, e);
			// Unsaved changes in the editing context are discarded before the error page, which
			// links back through `returnPage`.
			super.defaultEditingContext().revert();
	  		nextPage = super.genericErrorPage(returnPage());
		}
	  }
		return nextPage;
	}
	
	 /**
     * Returns the file associated to filename: the first uploaded file if there is one,
     *   otherwise the stored attachment of the message
     */
    @Override
	protected File getFile(String filename)
    {
        File actualFile = null;

        // With no registered file names this returns null.
        if (wrapper.hasFileNames())
        {
            if (wrapper.hasUploadedFiles())
            {
                // Only the first uploaded file is returned, and `filename` is not used in this
                // branch.
                Iterator iterator = wrapper.getUploadedFiles().iterator();
                
                if (iterator.hasNext())
                {
                    File file = (File)iterator.next();
                    actualFile = file;
                }
            }

            else
            {
                // Attempt to retrieve file
                try {
                	// With no uploads the stored attachment is fetched by name; a `CVFTPException`
                	// is logged and null is returned.
                	actualFile = CVFTPHelper.getFileDBMessage(cvSession(), message, filename);
                }
                catch (CVFTPException e) {
                	logger.error(e,e);
                }		
            }
        }
        
        return actualFile;
    }
}
