/*
 * Lists the preview URLs attached to a content channel and starts actions on them. useChannel must
 * be called before the page is shown, because it loads the channel's URLs into the display group.
 * Adding and editing go to ChannelPreviewUrlEdit, deleting goes through DeleteConfirmationPage,
 * which calls back deleteAction, and cancelling returns to ContentChannelList. The lookup code is
 * passed along on every navigation so the return link keeps working.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentPreviewUrl;
import com.renrevia.model.LookupCode;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.foundation.NSArray;

public class ChannelPreviewUrl extends AdminHoverListPage implements IDeletableContentContainer {

	// Define Variables
	public ContentChannel channel = null;
	public NSArray urlList = null;
	public ContentPreviewUrl preview;
    public ContentPreviewUrl previewToDelete = null;
	/**
	 * Passed to every page this one creates, so the way back to the channel list is kept.
	 */
	private LookupCode _code;  /* Added for return link */
	
	/******************************************************************************
	 * Constructor
	 ******************************************************************************/
	
	/**
	 * Standard WOComponent Constructor
	 */
	public ChannelPreviewUrl(WOContext context) {
	    super(context);
	}
	
	/******************************************************************************
	 * Add Methods
	 ******************************************************************************/
	
	public void useChannel (ContentChannel channel){
	    this.channel = channel;
	    // A channel with no preview URLs gets an empty array instead of null, so the display group
	    // always has a list.
	    if (channel.contentPreviewUrls() != null){
	        dataDisplayGroup.setObjectArray(channel.contentPreviewUrls());
	    } else {
	        dataDisplayGroup.setObjectArray(new NSArray());
	    }
	}

	public String sectionTitle(){
	    // The heading count is taken from the displayed objects, so it follows any filtering done
	    // by the display group.
	    return super.sectionHeadingTitleWithCount("CHANNELPREVIEWURL_SECTION_LABEL", dataDisplayGroup.displayedObjects());
	}
	
	public void useLookupCode (LookupCode code) { 
	    _code = code;
	}
	
	public boolean canModify(){
	    // Permission is checked against the content channel list's modify right, not a right of
	    // its own.
	    return CVSecurityProvider.authorize((CVSession)session(), "ContentChannelList","canModifyContentChannels");
	}
	
    /******************************************************************************
     * Action Methods
     ******************************************************************************/
    
    public WOComponent confirmDeletion() {
        DeleteConfirmationPage nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
        // preview is the row currently being iterated and changes as the list renders, so the
        // chosen row is saved here for deleteAction to use later.
        previewToDelete = preview;
        nextPage.useDeletableContentPage(this);
        StringBuffer sb = new StringBuffer();
        sb.append(super.getLocalizedResource("CHANNELPREVIEWURL_DELETE_MESSAGE"));
        // The name is HTML-escaped before it is added to the confirmation message.
        sb.append(WOMessage.stringByEscapingHTMLString(preview.name()));
        nextPage.useDeleteConfirmationMessage(sb.toString());
        return nextPage;
    }
    
    public WOComponent deleteAction() {
        WOComponent nextPage = null;
        // If no row was chosen through confirmDeletion, nothing is deleted and null is returned.
        if (previewToDelete != null) {
            try {
                previewToDelete.prepareForDeletion();
                super.defaultEditingContext().deleteObject(previewToDelete);
                super.defaultEditingContext().saveChanges();      
                // A new list page is built so it reloads the channel's URLs, which no longer
                // include the deleted one.
                nextPage = pageWithName("ChannelPreviewUrl");
                ((ChannelPreviewUrl)nextPage).useChannel(channel);
                ((ChannelPreviewUrl)nextPage).useLookupCode(_code);
            } catch (Throwable e) {
                // Reverting drops the failed deletion from the shared editing context so that
                // later saves do not retry it.
                super.defaultEditingContext().revert();
                super.logException(e, "Problem deleting a Content Preview Record");
                ChannelPreviewUrl returnPage = (ChannelPreviewUrl) pageWithName("ChannelPreviewUrl");
                returnPage.useChannel(channel);
                returnPage.useLookupCode(_code);
                nextPage = super.genericErrorPage(returnPage, super.getLocalizedResource("CHANNELPREVIEWURL_ERROR_RETURN_LINK"));
            }
        }
        return nextPage;
    }
    
    /**
     * Opens the editor for a new preview URL of the channel.
     */
    public WOComponent addAction() {
        ChannelPreviewUrlEdit nextPage = (ChannelPreviewUrlEdit) pageWithName("ChannelPreviewUrlEdit");
        // A null preview tells the editor to create a new record when it saves.
        nextPage.usePreview(channel, null);
        nextPage.useLookupCode(_code);
        return nextPage;
    }
    
    /**
     * Opens the editor for the current preview URL.
     */
    public WOComponent editAction() {
        ChannelPreviewUrlEdit nextPage = (ChannelPreviewUrlEdit) pageWithName("ChannelPreviewUrlEdit");
        nextPage.usePreview(channel, preview);
        nextPage.useLookupCode(_code);
        return nextPage;
    }
    
    public WOComponent cancelAction() {
        ContentChannelList ret = (ContentChannelList) pageWithName("ContentChannelList");
        ret.useLookupCode(_code);
        return ret;
    }
}
