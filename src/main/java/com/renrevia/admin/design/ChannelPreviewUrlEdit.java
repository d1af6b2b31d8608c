/*
 * Edits the name and URL of one channel preview URL, or creates a new one. usePreview sets the
 * record to edit, or null for a new one, and fills the fields from it. saveAction validates,
 * inserts a new record linked to the channel if needed, saves, and goes back to the
 * ChannelPreviewUrl list. processForm sends the form's action choice to save or cancel.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentPreviewUrl;
import com.renrevia.model.LookupCode;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ChannelPreviewUrlEdit extends AdminBasePage implements INavigationForm {

	// Define Variables
	public String nameToUse = null;
	public String url = null;
	public ContentChannel channel = null;
	public ContentPreviewUrl preview = null;
	/**
	 * Set only by isValid, together with the two field flags.
	 */
	public boolean pageError = false;
	public boolean nameError = false;
    public boolean urlError = false;	
    private LookupCode _code;  /* Added for return link */
	
	/******************************************************************************
	* Constructor
	******************************************************************************/

	/**
	 * Standard WOComponent Constructor
	 */
	public ChannelPreviewUrlEdit(WOContext context) {
	    super(context);
	}

    /******************************************************************************
     * Channel Methods
     ******************************************************************************/   

    public void useLookupCode (LookupCode code) {
        _code = code;
    }
    
    public void usePreview (ContentChannel channel, ContentPreviewUrl preview){
        this.channel = channel;
        this.preview = preview;
        // For a new record the fields keep whatever values they already have.
        if (this.preview != null){
            this.nameToUse = this.preview.name();
            this.url = this.preview.url();
        }
    }

    /******************************************************************************
     * Action Methods
     ******************************************************************************/   

    public boolean isValid(){
        pageError = false;
        nameError = false;
        urlError = false;
        
        // Name and URL are both required
        nameError = (nameToUse==null || nameToUse.trim().equals(""));
        urlError = (url==null || url.trim().equals(""));
        
        pageError = (nameError || urlError);
        
        return !pageError;
    }
    
    public WOComponent saveAction(){
        WOComponent nextPage = null;
        if (this.isValid()){
            try{
                // save changes
                if (preview == null){
                    preview = new ContentPreviewUrl();
                    super.defaultEditingContext().insertObject(preview);
                    // Setting the relationship on both sides also adds the new record to the
                    // channel's list of preview URLs.
                    preview.addObjectToBothSidesOfRelationshipWithKey(channel, ContentPreviewUrl.contentChannelKey());
                }
               preview.setName(nameToUse);
               preview.setUrl(url);
               super.defaultEditingContext().saveChanges();
               nextPage = pageWithName("ChannelPreviewUrl");
               ((ChannelPreviewUrl)nextPage).useChannel(channel);
               ((ChannelPreviewUrl)nextPage).useLookupCode(_code);  /* Needed for return link */
            } catch (Throwable e) {
                // Reverting undoes the insert or the field changes in the shared editing context,
                // so they are not saved later by accident.
                super.defaultEditingContext().revert();
                super.logException(e,"Error saving a content preview record");
                ChannelPreviewUrl returnPage = (ChannelPreviewUrl) pageWithName("ChannelPreviewUrl");
                returnPage.useChannel(channel);
                returnPage.useLookupCode(_code);
                nextPage = super.genericErrorPage(returnPage, super.getLocalizedResource("CHANNELPREVIEWURL_ERROR_RETURN_LINK"));
            }
        }
        return nextPage;
    }
    
    public WOComponent cancelAction(){
        ChannelPreviewUrl nextPage = (ChannelPreviewUrl) pageWithName("ChannelPreviewUrl");
        nextPage.useChannel(channel);
        nextPage.useLookupCode(_code);
        return nextPage;
    }
    
    public WOComponent processForm(String actionChoice){
        WOComponent nextPage = null;
        
        if (actionChoice!=null){
            // Matching ignores case and surrounding spaces. Unknown or null choices return null.
            if (actionChoice.trim().equalsIgnoreCase("saveAction")){
                nextPage = this.saveAction();
            } else if (actionChoice.trim().equalsIgnoreCase("cancelAction")){
                nextPage = this.cancelAction();
            }
        }
        return nextPage;
    }

}
