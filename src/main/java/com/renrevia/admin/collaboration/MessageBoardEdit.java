package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.IThreadedMessage;
import com.renrevia.services.components.IThreadedMessageTree;
import com.webobjects.appserver.WOContext;

/**
 *  Component that allows an admin user to edit a message board message.
**/
public class MessageBoardEdit extends AdminBasePage implements IThreadedMessage
{
  public MessageBoardEdit(WOContext context)
  {
    super(context);
  }


  private ContentChannel _channel = null;
  private ContentText _parentContentText = null;
  private ContentText _contentTextToBeEdited = null;

  private static final String _className = "MessageBoardEdit";


  ////////////////////////////////////////////////////////////////////////
  // SET methods
  ////////////////////////////////////////////////////////////////////////
  public void setContentChannelAndParent(ContentChannel channel,
                                         ContentText parentContentText)
  {
    _channel = channel;
    _parentContentText = parentContentText;    
  }

  
	/**
	* Method to determine if the admin user can edit a message board ADMIN
	* feature
   * @return boolean
 	**/
    public boolean canModifyMessage() {
		// Checks the canModifyMessage permission of the MessageBoardEdit area for the current
		// session.
		return CVSecurityProvider.authorize(
				(CVSession)this.session(),"MessageBoardEdit","canModifyMessage");  
    }
	/**
	* Provides access to the <code>ContentChannel</code> object to edit.
 	**/
    public ContentChannel channel() {
        return _channel;
    }
  
  public void setContentChannel(ContentChannel value)
  {
    _channel = value;
  }

  public void setParentContentText(ContentText value)
  {
    _parentContentText = value;
  } 
  
	/**
	* Provides access to the parent <code>ContentText</code> object.
 	**/
    public ContentText parentContentText() {
        return _parentContentText;
    }
  
  public void setContentTextToBeEdited(ContentText value)
  {
    _contentTextToBeEdited = value;
  }
  
	/**
	* Provides access to the <code>ContentText</code> object to edit.
 	**/
    public ContentText contentTextToBeEdited() {
        return _contentTextToBeEdited;
    }
  
  /**
   * Writes the same field as setContentTextToBeEdited.
   */
  public void setContentText(ContentText contentTextToBeEdited)
  {
    _contentTextToBeEdited = contentTextToBeEdited;
  }
  
	/**
	 * Navigates to the previous page
	**/
  public IThreadedMessageTree previousPage()
  {
    // Always returns a fresh MessageBoardMessages page. No state from this page is passed to it.
    MessageBoardMessages treePage = (MessageBoardMessages)pageWithName("MessageBoardMessages");
      
    IThreadedMessageTree returnPage = treePage;
    

    return returnPage;
  }




  /**
   * Ignores its argument, so a page set here never affects previousPage.
   */
  public void setPreviousPage(IThreadedMessageTree value) {} // here to satisfy protocol


}
